/*
 * Turns a shot-info reply into a lens name for getLensInformation. A non-blank name from the
 * camera wins; otherwise the mount, model and hardware version are looked up in the LensCameraBase
 * tables.
 */
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import dji.common.error.DJICameraError;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.model.P3.DataCameraGetShotInfo;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

class LensNameCallback implements DataCallback {
    final DataCameraGetShotInfo info;
    final LensCameraBase camera;
    final AbstractHardwareComponent.ResultCallback callback;

    LensNameCallback(LensCameraBase lensCameraBase, DataCameraGetShotInfo dataCameraGetShotInfo, AbstractHardwareComponent.ResultCallback resultCallback) {
        this.camera = lensCameraBase;
        this.info = dataCameraGetShotInfo;
        this.callback = resultCallback;
    }

    @Override
    public void onFailure(DataException dataException) {
        // No null check is made here, because getLensInformation only creates this callback with a
        // non-null result callback. Any transport error becomes COMMON_UNKNOWN rather than a
        // mapped error.
        callback.onFails(DJICameraError.COMMON_UNKNOWN);
    }

    @Override
    public void onSuccess(Object obj) {
        String name = info.getName();
        // A name made only of whitespace counts as missing, so the table lookup is used instead;
        // an unmatched lens yields the text Unknown as a successful result.
        if (name == null || name.trim().length() == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(LensCameraBase.lookupLensName(info.getMemberId(), info.getModelId(), info.getHardVersion()));

            if (sb.length() != 0)
                callback.onSuccess(sb.toString());
            else
                callback.onFails(DJICameraError.COMMON_UNKNOWN);
        } else {
            callback.onSuccess(name);
        }
    }
}
