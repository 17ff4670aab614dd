/*
 * Turns a low-level DataCallback result into an SDK completion callback for a serial-number query.
 * On success it reads the SN held by the DataCameraActiveStatus singleton, formats it with the
 * stored camera and state through DJICamera.formatSerialNumberForState, and reports that string.
 * On failure it converts the DataException into a DJIError.
 */
package dji.sdk.camera;

import dji.common.error.DJIError;
import dji.common.util.DJICommonCallbacks;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.model.P3.DataCameraActiveStatus;

class CameraStateCallback implements DataCallback {
    final DJICamera camera;
    final DJICommonCallbacks.DJICompletionCallbackWith callback;
    final int state;

    CameraStateCallback(DJICamera camera, int state, DJICommonCallbacks.DJICompletionCallbackWith completionCallbackWith) {
        this.camera = camera;
        this.state = state;
        this.callback = completionCallbackWith;
    }

    @Override
    public void onSuccess(Object result) {
        // The SN comes from the singleton at the moment this runs; the result argument is ignored.
        ProductChangeNotifier.notifySuccess(this.callback, DJICamera.formatSerialNumberForState(this.camera, DataCameraActiveStatus.getInstance().getSN(), this.state));
    }

    @Override
    public void onFailure(DataException ex) {
        ProductChangeNotifier.notifyError(this.callback, DJIError.getDJIError(ex));
    }
}
