/*
 * Contract for one frame of an animation; update returns whether the animation should keep
 * running.
 */
package com.elvenia.mobileapp.lib.ui;

public interface Animation {
    boolean update(GestureImageView view, long timeDelta);
}
