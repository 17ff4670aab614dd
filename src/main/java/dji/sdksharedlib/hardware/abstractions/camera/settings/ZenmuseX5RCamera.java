/*
 * Zenmuse X5R model: the base lens camera with raw parameters on, which makes LensCameraBase
 * publish SSD state from raw-parameter pushes. Firmware-version reads, zoom info, push shot info
 * and live view are also enabled.
 */
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import dji.sdksharedlib.model.CameraModel;

public class ZenmuseX5RCamera extends LensCameraBase {
    @Override
    protected boolean supportsPushShotInfo() {
        return true;
    }

    @Override
    protected boolean supportsZoomInfo() {
        return true;
    }

    @Override
    protected boolean supportsLiveView() {
        return true;
    }

    @Override
    protected String getModelName() {
        return "Zenmuse X5R";
    }

    @Override
    protected boolean supportsFirmwareVersion() {
        return true;
    }

    @Override
    protected void registerModelClass() {
        this.registerKeyClass(CameraModel.class, this.getClass());
    }

    @Override
    protected boolean supportsRawParams() {
        return true;
    }
}
