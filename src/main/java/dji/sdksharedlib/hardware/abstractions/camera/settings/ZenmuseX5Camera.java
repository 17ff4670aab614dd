/*
 * Zenmuse X5 model: the lens-camera behavior with aperture, SSD, shot info and firmware-version
 * reads switched off, and zoom info, push shot info and live view on. It opts into the firmware
 * check in correctForFirmware. Zoom requests go out as a SETZOOM command at a fixed medium speed
 * and report back through ZoomCallback.
 */
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import android.os.Handler;
import android.os.Looper;

import dji.midware.data.model.P3.DataCameraSetZoom;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;
import dji.sdksharedlib.model.CameraModel;

import java.nio.ByteBuffer;

public class ZenmuseX5Camera extends LensCameraBase {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DataCameraSetZoom.ZoomSpeed zoomSpeed = null;

    @Override
    protected boolean supportsSsdInfo() {
        return false;
    }

    @Override
    protected boolean supportsPushShotInfo() {
        return true;
    }

    @Override
    protected boolean supportsAperture() {
        return false;
    }

    @Override
    protected boolean supportsAdvancedSettings() {
        return true;
    }

    @Override
    protected boolean supportsShotInfo() {
        return false;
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
        return "Zenmuse X5";
    }

    @Override
    protected boolean supportsFirmwareVersion() {
        return false;
    }

    @Override
    protected void registerModelClass() {
        this.registerKeyClass(CameraModel.class, this.getClass());
    }

    @Override
    protected boolean needsFirmwareCheck() {
        return true;
    }

    @Override
    protected void setZoom(int mode, AbstractHardwareComponent.ResultCallback resultCallback) {
        // The mode is written big-endian into four bytes, so index 3 is the low byte and index 2
        // the next one; for example, mode 300 (0x012C) gives 44 and 1. The upper two bytes are
        // dropped, and a byte of 128 or more is passed on as a negative int by intValue.
        byte[] modeBytes = ByteBuffer.allocate(4).putInt(mode).array();
        Byte reserved0 = new Byte(modeBytes[3]);
        Byte reserved1 = new Byte(modeBytes[2]);
        new DataCameraSetZoom().setCommand(DataCameraSetZoom.ZoomCommandType.SETZOOM, DataCameraSetZoom.ZoomSpeed.MID, reserved0.intValue(), reserved1.intValue()).start(new ZoomCallback(this, resultCallback));
    }
}
