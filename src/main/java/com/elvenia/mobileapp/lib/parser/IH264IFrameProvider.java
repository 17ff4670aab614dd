/*
 * Returns a default key frame's bytes for a given picture width and height.
 */
package com.elvenia.mobileapp.lib.parser;

public interface IH264IFrameProvider {
    byte[] getDefaultKeyFrame(int aWidth, int aHeight);
}
