/*
 * Declares an empty public class with no fields or methods.
 */
package com.elvenia.mobileapp.wirelesscam.common;

public class CameraRecordStateManager {
}
