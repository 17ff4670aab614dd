/*
 * Runs a decelerating fling. Each update moves by velocity times elapsed seconds, sends that
 * offset to the listener, and then scales both velocities by factor.
 */
package com.elvenia.mobileapp.lib.ui;

public class FlingAnimation implements Animation {

    private float velocityX, velocityY;
    private float factor = 0.85f;
    private float threshold = 10f;
    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long timeDelta) {
        // Example: at 1000 px/s with timeDelta 16, the offset is 16 px and the velocity afterwards
        // is 850.
        float seconds = (float)timeDelta / 1000;

        float xOffset = velocityX * seconds;
        float yOffset = velocityY * seconds;

        velocityX *= factor;
        velocityY *= factor;

        // Both axes must stay above threshold. A mostly horizontal fling therefore stops once its
        // vertical speed drops to 10.
        boolean moving = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(xOffset, yOffset);
            if (!moving) {
                listener.onComplete();
            }
        }

        return moving;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
