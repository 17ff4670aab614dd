/*
 * Callback that receives a position update from a move animation.
 */
package com.elvenia.mobileapp.lib.ui;

public interface MoveAnimationListener {

    public void onMove(float x, float y);

}
