/*
 * Relays the reply to a zoom command started by ZenmuseX5Camera.setZoom: success is reported with
 * a null value, and a DataException is turned into a camera error.
 */
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import dji.common.error.DJICameraError;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

class ZoomCallback implements DataCallback {
    final ZenmuseX5Camera camera;
    final AbstractHardwareComponent.ResultCallback callback;

    ZoomCallback(ZenmuseX5Camera zenmuseX5Camera, AbstractHardwareComponent.ResultCallback resultCallback) {
        this.camera = zenmuseX5Camera;
        this.callback = resultCallback;
    }

    @Override
    public void onFailure(DataException dataException) {
        // A null result callback is allowed; the reply is then dropped.
        if (this.callback != null) {
            this.callback.onFails(DJICameraError.getDJIError(dataException));
        }
    }

    @Override
    public void onSuccess(Object obj) {
        if (this.callback != null) {
            this.callback.onSuccess(null);
        }
    }
}
