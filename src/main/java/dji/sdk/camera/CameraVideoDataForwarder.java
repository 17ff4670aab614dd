/*
 * Forwards each raw video frame to the static DJICamera.mCameraReceivedVideoDataCallback, skipping
 * null buffers and non-positive sizes and dropping any exception the callback throws.
 */
package dji.sdk.camera;

import dji.midware.media.DJIVideoDataRecver;

final class CameraVideoDataForwarder implements DJIVideoDataRecver.VideoDataListener {
    CameraVideoDataForwarder() {
    }

    @Override
    public final void onVideoRecv(byte[] videoBuffer, int size) {
        try {
            if (DJICamera.mCameraReceivedVideoDataCallback != null && videoBuffer != null && size > 0) {
                DJICamera.mCameraReceivedVideoDataCallback.onResult(videoBuffer, size);
            }
        } catch (Exception e) {
        }
    }
}
