/*
 * Receives each step's offset from FlingAnimation, plus a completion call when movement stops.
 */
package com.elvenia.mobileapp.lib.ui;

public interface FlingAnimationListener {

    public void onMove(float x, float y);

    public void onComplete();
}
