/*
 * Reports the same query outcome as CameraStateCallback, but builds the success string with
 * DJICamera.formatSerialNumber instead of formatSerialNumberForState. It keeps no state of its
 * own: callback, camera and state are all read from the wrapped owner, so the owner must not be
 * null.
 */
package dji.sdk.camera;

import dji.common.error.DJIError;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.model.P3.DataCameraActiveStatus;

class CameraStateFallbackCallback implements DataCallback {
    final CameraStateCallback owner;

    CameraStateFallbackCallback(CameraStateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {
        ProductChangeNotifier.notifySuccess(this.owner.callback, DJICamera.formatSerialNumber(this.owner.camera, DataCameraActiveStatus.getInstance().getSN(), this.owner.state));
    }

    @Override
    public void onFailure(DataException ex) {
        ProductChangeNotifier.notifyError(this.owner.callback, DJIError.getDJIError(ex));
    }
}
