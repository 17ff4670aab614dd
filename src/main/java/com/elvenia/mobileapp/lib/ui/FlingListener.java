/*
 * Classifies each fling as next, previous or neither, and keeps its velocities so they can be read
 * afterwards.
 */
package com.elvenia.mobileapp.lib.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * The distances are in pixels and the velocity is in pixels per second, as reported by the
     * MotionEvents.
     */
    private static final int SWIPE_MIN_DISTANCE = 150;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    private static final int SWIPE_MAX_OFF_PATH = 100;

    private boolean moveNext;
    private boolean movePrevious;
    private float velocityX;
    private float velocityY;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        // Both flags are reset first, so a fling that fails the tests clears the previous result.
        this.moveNext = false;
        this.movePrevious = false;

        float dX = e2.getX() - e1.getX();
        // Example: dX 200, vertical drift 50 and velocityX 300 pass all three tests.
        if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH
                && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY
                && Math.abs(dX) >= SWIPE_MIN_DISTANCE) {

            // left to right
            if (dX > 0) {
                // A rightward movement (positive dX) counts as next.
                moveNext = true;
            } else {
                movePrevious = true;
            }
        }
        // Every fling is consumed, whether or not it was classified.
        return true;
    }

    public boolean isMoveNext() {
        return moveNext;
    }

    public boolean isMovePrevious() {
        return movePrevious;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }
}
