/*
 * Receives the firmware version for correctForFirmware in LensCameraBase. The string goes into
 * slot 0 of the caller's one-element array, and the shared latch is released so the waiting thread
 * resumes.
 */
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import dji.common.error.DJIError;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

class FirmwareVersionCallback implements AbstractHardwareComponent.ResultCallback {
    final LensCameraBase camera;
    final String[] versionHolder;

    FirmwareVersionCallback(LensCameraBase lensCameraBase, String[] strArr) {
        this.camera = lensCameraBase;
        this.versionHolder = strArr;
    }

    /**
     * Failure leaves the slot null and does not count the latch down, so the caller waits until
     * waitForLatch times out and then keeps the mode unchanged.
     */
    @Override
    public void onFails(DJIError djiError) {
    }

    @Override
    public void onSuccess(Object obj) {
        this.versionHolder[0] = (String) obj;
        this.camera.latchHelper.countDownLatch();
    }
}
