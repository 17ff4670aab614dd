/*
 * Relays the result of a set-aperture command to the caller: setAperture in LensCameraBase starts
 * DataCameraSetAperture with this object. Success is reported with a null value, and a
 * DataException is turned into a camera error.
 */
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import dji.common.error.DJICameraError;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

class ApertureSetCallback implements DataCallback {
    final LensCameraBase camera;
    final AbstractHardwareComponent.ResultCallback callback;

    ApertureSetCallback(LensCameraBase lensCameraBase, AbstractHardwareComponent.ResultCallback resultCallback) {
        this.camera = lensCameraBase;
        this.callback = resultCallback;
    }

    /**
     * A null result callback is allowed, so setAperture may pass one; the reply is then dropped.
     */
    public void onFailure(DataException dataException) {
        if (this.callback != null) {
            this.callback.onFails(DJICameraError.getDJIError(dataException));
        }
    }

    public void onSuccess(Object obj) {
        if (this.callback != null) {
            this.callback.onSuccess(null);
        }
    }
}
