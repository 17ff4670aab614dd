/*
 * Callbacks for position, scale and touch changes reported by a gesture image view.
 */
package com.elvenia.mobileapp.lib.ui;

public interface GestureImageViewListener {

    public void onPosition(float x, float y);

    public void onScale(float scale);
    
    public void onTouch(float x, float y);
    
}
