package com.elvenia.mobileapp.lib.ui;

/**
 * Callback for zoom updates, given as factor and pivot, plus a completion notice.
 */
public interface ZoomAnimationListener {
    public void onZoom(float zoomFactor, float pivotX, float pivotY);
    public void onComplete();
}
