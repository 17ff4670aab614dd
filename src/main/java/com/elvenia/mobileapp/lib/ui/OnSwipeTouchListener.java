/*
 * Sorts fling gestures into a direction code that a caller reads after feeding touch events to a
 * GestureDetector: 0 right, 1 left, 2 down, 3 up, and -1 for no swipe. Each other callback resets
 * the code to -1, so a direction from an earlier fling does not outlive the next touch.
 */
package com.elvenia.mobileapp.lib.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnSwipeTouchListener extends GestureDetector.SimpleOnGestureListener implements
        GestureDetector.OnGestureListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private int swipeDirection = -1;

    public OnSwipeTouchListener() {
        super();
    }

    public int getSwipeDirection() {
        return swipeDirection;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true marks the down as handled, so a view that returns the detector's result
        // keeps receiving the rest of the gesture.
        swipeDirection = -1;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        swipeDirection = -1;
        try {
            // e2 is the later event, so positive differences mean movement right or down.
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            // The larger axis decides, and a tie goes to the vertical branch. Example: dx 150, dy
            // 40, velocityX 300 gives |dx| > |dy|, with both values above 100 and dx > 0, so the
            // code becomes 0; a move of exactly 100 does not count.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD &&  Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        // Swipe to right
                        swipeDirection = 0;
                    } else {
                        // Swipe to left
                        swipeDirection = 1;
                    }
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    // Swipe down
                    swipeDirection = 2;
                } else {
                    // Swipe up
                    swipeDirection = 3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false so the fling is not consumed; the result is read through
        // getSwipeDirection.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        swipeDirection = -1;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        swipeDirection = -1;

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        swipeDirection = -1;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        swipeDirection = -1;
        return false;
    }

}
