/*
 * Defines the camera component's public API and its default behaviour. Capability queries answer
 * false, with photo quick view the one exception, and each setting, action and thermal call
 * reports DJICameraError.COMMON_UNSUPPORTED through ProductChangeNotifier.notifyError. The
 * state-callback registrations keep nothing. The one working path is raw video:
 * setDJICameraReceivedVideoDataCallback stores the caller's callback in a static field and
 * attaches one static listener to the DJIVideoDataRecver singleton, which then pushes each frame
 * through it. That field and listener are static, so every instance shares a single video
 * callback. No method is final, so a subclass can replace any default.
 */
package dji.sdk.camera;

import android.graphics.Bitmap;
import android.graphics.RectF;

import dji.common.camera.CameraLensState;
import dji.common.camera.CameraSDCardState;
import dji.common.camera.CameraSSDState;
import dji.common.camera.CameraSystemState;
import dji.common.camera.DJICameraExposureParameters;
import dji.common.camera.DJICameraSettingsDef.CameraAntiFlicker;
import dji.common.camera.DJICameraSettingsDef.CameraAperture;
import dji.common.camera.DJICameraSettingsDef.CameraContrast;
import dji.common.camera.DJICameraSettingsDef.CameraCustomSettings;
import dji.common.camera.DJICameraSettingsDef.CameraDigitalFilter;
import dji.common.camera.DJICameraSettingsDef.CameraExposureCompensation;
import dji.common.camera.DJICameraSettingsDef.CameraExposureMode;
import dji.common.camera.DJICameraSettingsDef.CameraFileIndexMode;
import dji.common.camera.DJICameraSettingsDef.CameraISO;
import dji.common.camera.DJICameraSettingsDef.CameraLensFocusMode;
import dji.common.camera.DJICameraSettingsDef.CameraMeteringMode;
import dji.common.camera.DJICameraSettingsDef.CameraMode;
import dji.common.camera.DJICameraSettingsDef.CameraOpticalZoomSpec;
import dji.common.camera.DJICameraSettingsDef.CameraOrientation;
import dji.common.camera.DJICameraSettingsDef.CameraPhotoAEBParam;
import dji.common.camera.DJICameraSettingsDef.CameraPhotoAspectRatio;
import dji.common.camera.DJICameraSettingsDef.CameraPhotoBurstCount;
import dji.common.camera.DJICameraSettingsDef.CameraPhotoFileFormat;
import dji.common.camera.DJICameraSettingsDef.CameraPhotoIntervalParam;
import dji.common.camera.DJICameraSettingsDef.CameraPhotoQuality;
import dji.common.camera.DJICameraSettingsDef.CameraPhotoTimeLapseFileFormat;
import dji.common.camera.DJICameraSettingsDef.CameraSharpness;
import dji.common.camera.DJICameraSettingsDef.CameraShootPhotoMode;
import dji.common.camera.DJICameraSettingsDef.CameraShutterSpeed;
import dji.common.camera.DJICameraSettingsDef.CameraThermalDigitalZoomScale;
import dji.common.camera.DJICameraSettingsDef.CameraThermalExternalParamProfile;
import dji.common.camera.DJICameraSettingsDef.CameraThermalFFCMode;
import dji.common.camera.DJICameraSettingsDef.CameraThermalGainMode;
import dji.common.camera.DJICameraSettingsDef.CameraThermalIsothermUnit;
import dji.common.camera.DJICameraSettingsDef.CameraThermalPalette;
import dji.common.camera.DJICameraSettingsDef.CameraThermalProfile;
import dji.common.camera.DJICameraSettingsDef.CameraThermalROI;
import dji.common.camera.DJICameraSettingsDef.CameraThermalScene;
import dji.common.camera.DJICameraSettingsDef.CameraVideoFileFormat;
import dji.common.camera.DJICameraSettingsDef.CameraVideoFrameRate;
import dji.common.camera.DJICameraSettingsDef.CameraVideoResolution;
import dji.common.camera.DJICameraSettingsDef.CameraVideoStandard;
import dji.common.camera.DJICameraSettingsDef.CameraWhiteBalance;
import dji.common.camera.DJICameraSettingsDef.OpticalZoomDirection;
import dji.common.camera.DJICameraSettingsDef.OpticalZoomSpeed;
import dji.common.camera.DJICameraThermalMeasurementMode;
import dji.common.camera.ThermalAreaTemperatureAggregations;
import dji.common.camera.ThermalExternalSceneSettings;
import dji.common.camera.ThermalSpotMeteringTargetPoint;
import dji.common.error.DJICameraError;
import dji.common.util.DJICommonCallbacks.DJICompletionCallback;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWith;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWithThreeParam;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWithTwoParam;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.midware.media.DJIVideoDataRecver;
import dji.midware.product.ProductTypeManager;
import dji.sdk.base.DJIBaseComponent;

/**
 * Extends DJIBaseComponent and overrides its connection check, destroy hook and both serial-number
 * getters with the defaults below.
 */
public class DJICamera extends DJIBaseComponent {
    /**
     * These are display-name strings for known camera models; getDisplayName in this class returns
     * null rather than any of them.
     */
    public static final String DJICameraDisplayNameMavicPro = "Mavic Pro Camera";
    public static final String DJICameraDisplayNamePhantom34KCamera = "Phantom 3 4K Camera";
    public static final String DJICameraDisplayNamePhantom3AdvancedCamera = "Phantom 3 Advanced Camera";
    public static final String DJICameraDisplayNamePhantom3ProfessionalCamera = "Phantom 3 Professional Camera";
    public static final String DJICameraDisplayNamePhantom3StandardCamera = "Phantom 3 Standard Camera";
    public static final String DJICameraDisplayNamePhantom4Camera = "Phantom 4 Camera";
    public static final String DJICameraDisplayNameX3 = "Zenmuse X3";
    public static final String DJICameraDisplayNameX5 = "Zenmuse X5";
    public static final String DJICameraDisplayNameX5Raw = "Zenmuse X5R";
    public static final String DJICameraDisplayNameXT = "Zenmuse XT";
    public static final String DJICameraDisplayNameZ3 = "Zenmuse Z3";
    private static final String TAG = "DJICamera";
    /**
     * Shared by every DJICamera instance and read by both the static listener and
     * CameraVideoDataForwarder on each frame, so replacing or clearing it takes effect from the
     * next frame on.
     */
    static CameraReceivedVideoDataCallback mCameraReceivedVideoDataCallback;
    /**
     * Created once in the static initializer and reused on every attach, so the receiver is always
     * handed the same listener object.
     */
    private static DJIVideoDataRecver.VideoDataListener mVideoDataListener;
    /**
     * getMediaManager and getPlayback in this class do not read these fields; both return null.
     */
    protected DJIMediaManager mediaManager;
    protected DJIPlaybackManager playback;

    /**
     * Delivers a newly created DJIMedia; its registration method here keeps no reference, so
     * nothing in this class invokes it.
     */
    public interface CameraGeneratedNewMediaFileCallback {
        void onResult(DJIMedia media);
    }

    /**
     * Delivers a time-lapse preview Bitmap; like the other state callbacks, it has an empty
     * registration method at this level.
     */
    public interface CameraGeneratedTimeLapsePreviewCallback {
        void onResult(Bitmap bitmap);
    }

    /**
     * This is the one callback type this class actually delivers. Buffer and size come straight
     * from DJIVideoDataRecver and are filtered only for a non-null buffer and a size above zero.
     */
    public interface CameraReceivedVideoDataCallback {
        void onResult(byte[] videoBuffer, int size);
    }

    /**
     * The exposure, lens, SD card, SSD and system-state callbacks below are all registered through
     * methods whose bodies are empty in this class.
     */
    public interface CameraUpdatedCurrentExposureValuesCallback {
        void onResult(DJICameraExposureParameters exposureParameters);
    }

    public interface CameraUpdatedLensStateCallback {
        void onResult(CameraLensState cameraLensState);
    }

    public interface CameraUpdatedSDCardStateCallback {
        void onResult(CameraSDCardState cameraSDCardState);
    }

    public interface CameraUpdatedSSDStateCallback {
        void onResult(CameraSSDState cameraSSDState);
    }

    public interface CameraUpdatedSystemStateCallback {
        void onResult(CameraSystemState cameraSystemState);
    }

    /**
     * The two thermal aggregation and scene-settings callbacks have the same empty registration at
     * this level.
     */
    public interface ThermalCameraAreaTemperatureAggregationsUpdatedCallback {
        void onResult(ThermalAreaTemperatureAggregations thermalAreaTemperatureAggregations);
    }

    public interface ThermalCameraExternalSceneSettingsUpdatedCallback {
        void onResult(ThermalExternalSceneSettings thermalExternalSceneSettings);
    }

    /**
     * Takes a primitive float, so a reading can't arrive as null; its registration method also
     * stores nothing here.
     */
    public interface ThermalCameraUpdateTemperatureDataCallback {
        void onResult(float temperature);
    }

    static {
        // Built once when the class loads. It reads the callback from the static field on every
        // call, so it never has to be rebuilt when the callback changes.
        mVideoDataListener = new DJIVideoDataRecver.VideoDataListener() {
            @Override
            public final void onVideoRecv(byte[] videoBuffer, int size) {
                // Any Exception thrown by the user's callback is caught and dropped here, so it
                // doesn't escape into the caller of onVideoRecv.
                try {
                    // A frame is dropped when no callback is set, when the buffer is null, or when
                    // size is zero or negative. For example, onVideoRecv(buf, 0) does nothing,
                    // while onVideoRecv(buf, 1024) passes both values through unchanged.
                    if (DJICamera.mCameraReceivedVideoDataCallback != null && videoBuffer != null && size > 0) {
                        DJICamera.mCameraReceivedVideoDataCallback.onResult(videoBuffer, size);
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * The answer depends on the global product type alone, not on this camera. ProductType.None
     * gives false, and any other type gives true.
     */
    @Override
    public boolean isConnected() {
        return ProductTypeManager.getInstance().getProductType() != ProductTypeManager.ProductType.None;
    }

    /**
     * Empty, so destroying a camera leaves the static video callback and the listener attachment
     * in place; setDJICameraReceivedVideoDataCallback(null) is what clears them.
     */
    @Override
    protected void destroy() {
    }

    /**
     * Capability flags answer false at this level except isPhotoQuickViewSupported. None of the
     * setters here consults them; each setter reports COMMON_UNSUPPORTED whatever the flag says.
     */
    public boolean isAdjustableApertureSupported() {
        return false;
    }

    public boolean isAdjustableFocalPointSupported() {
        return false;
    }

    public boolean isChangeableLensSupported() {
        return false;
    }

    /**
     * False, which matches getMediaManager returning null here.
     */
    public boolean isMediaDownloadModeSupported() {
        return false;
    }

    /**
     * False, which matches getPlayback returning null here.
     */
    public boolean isPlaybackSupported() {
        return false;
    }

    public boolean isTimeLapseSupported() {
        return false;
    }

    public boolean isSlowMotionSupported() {
        return false;
    }

    /**
     * False; the continuous-zoom and focal-length methods below report COMMON_UNSUPPORTED on their
     * own, not because of this flag.
     */
    public boolean isOpticalZoomSupported() {
        return false;
    }

    public boolean isAudioRecordSupported() {
        return false;
    }

    public boolean isDigitalZoomScaleSupported() {
        return false;
    }

    public boolean isSSDSupported() {
        return false;
    }

    /**
     * This is the only flag that answers true here. Even so, setPhotoQuickViewDuration and
     * getPhotoQuickViewDuration still report COMMON_UNSUPPORTED at this level.
     */
    public boolean isPhotoQuickViewSupported() {
        return true;
    }

    /**
     * False here; the thermal methods further down report COMMON_UNSUPPORTED at this level
     * independently of this flag.
     */
    public boolean isThermalImagingCamera() {
        return false;
    }

    @Override
    public void getSerialNumber(DJICompletionCallbackWith<String> callback) {
    }

    @Override
    public void getLegacySerialNumber(DJICompletionCallbackWith<String> callback) {
    }

    /**
     * Returns null, so callers must null-check before displaying the name or comparing it with the
     * display-name constants.
     */
    public String getDisplayName() {
        return null;
    }

    /**
     * Returns null rather than the protected mediaManager field; callers must handle null.
     */
    public DJIMediaManager getMediaManager() {
        return null;
    }

    /**
     * Returns null rather than the protected playback field.
     */
    public DJIPlaybackManager getPlayback() {
        return null;
    }

    /**
     * Each setting getter and setter from here on follows one pattern at this level. The arguments
     * are ignored, nothing is sent to the camera, and the callback is handed COMMON_UNSUPPORTED
     * through ProductChangeNotifier.notifyError. Because nothing is validated first, an invalid
     * argument gets the same error as a valid one.
     */
    public void setDigitalFilter(CameraDigitalFilter filter, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Getters in this pattern pass only the error to the callback; no CameraDigitalFilter value is
     * produced.
     */
    public void getDigitalFilter(DJICompletionCallbackWith<CameraDigitalFilter> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setAntiFlicker(CameraAntiFlicker antiFlicker, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getAntiFlicker(DJICompletionCallbackWith<CameraAntiFlicker> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The boolean is ignored, so locking and unlocking give the same COMMON_UNSUPPORTED result.
     */
    public void setAELock(boolean aeLock, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getAELock(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * audioGain is not range-checked, so 0, 50 and -1 all yield COMMON_UNSUPPORTED. The
     * isAudioRecordSupported flag doesn't short-circuit this; the body itself reports the error.
     */
    public void setAudioGain(int audioGain, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getAudioGain(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setAudioRecordEnabled(boolean audioRecordEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getAudioRecordEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No mode switch is attempted, so a later getCameraMode reports COMMON_UNSUPPORTED rather than
     * the mode requested here.
     */
    public void setCameraMode(CameraMode cameraMode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getCameraMode(DJICompletionCallbackWith<CameraMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The video standard is neither sent nor remembered.
     */
    public void setVideoStandard(CameraVideoStandard videoStandard, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getVideoStandard(DJICompletionCallbackWith<CameraVideoStandard> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setPhotoRatio(CameraPhotoAspectRatio photoAspectRatio, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getPhotoRatio(DJICompletionCallbackWith<CameraPhotoAspectRatio> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Nothing is stored, so setting the LED flag and then reading it gives two errors, not the
     * value written.
     */
    public void setAutoTurnOffLEDEnabled(boolean autoTurnOffLEDEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getAutoTurnOffLEDEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Integer image settings pass through unchecked: setSaturation(1000, cb) gets the same
     * COMMON_UNSUPPORTED as setSaturation(0, cb), and setHue behaves the same way.
     */
    public void setSaturation(int saturation, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getSaturation(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setSharpness(CameraSharpness sharpness, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getSharpness(DJICompletionCallbackWith<CameraSharpness> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setContrast(CameraContrast contrast, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getContrast(DJICompletionCallbackWith<CameraContrast> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setHue(int hue, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getHue(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The burst count is ignored, and starting a burst through startShootPhoto also reports
     * COMMON_UNSUPPORTED here.
     */
    public void setPhotoBurstCount(CameraPhotoBurstCount photoBurstCount, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getPhotoBurstCount(DJICompletionCallbackWith<CameraPhotoBurstCount> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * This flag doesn't touch the raw video path set up by setDJICameraReceivedVideoDataCallback,
     * which keeps running independently of it.
     */
    public void setHighDefinitionLiveViewEnabled(boolean highDefinitionLiveViewEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getHighDefinitionLiveViewEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The value is not checked against getLensFocusRingValueUpperBound, which itself yields only
     * an error here.
     */
    public void setLensFocusRingValue(int focusRingValue, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getLensFocusRingValue(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No upper bound is available at this level, so callers can't use it to clamp a focus ring
     * value; they receive COMMON_UNSUPPORTED instead.
     */
    public void getLensFocusRingValueUpperBound(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * x and y are not range-checked; even NaN coordinates get only the COMMON_UNSUPPORTED report.
     */
    public void setLensFocusTarget(float x, float y, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The two-parameter callback is passed straight to notifyError, so neither coordinate is
     * produced.
     */
    public void getLensFocusTarget(DJICompletionCallbackWithTwoParam<Float, Float> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Both flags are ignored together; neither one is applied on its own.
     */
    public void setLensFocusAssistantEnabled(boolean lensFocusAssistantEnabled, boolean zoomOnDisplayEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getLensFocusAssistantEnabled(DJICompletionCallbackWithTwoParam<Boolean, Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setLensFocusMode(CameraLensFocusMode lensFocusMode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getLensFocusMode(DJICompletionCallbackWith<CameraLensFocusMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No lens information string is produced; the String callback gets the error.
     */
    public void getLensInformation(DJICompletionCallbackWith<String> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No shot is started, so stopShootPhoto doesn't depend on a prior start; the two calls fail
     * the same way in either order.
     */
    public void startShootPhoto(CameraShootPhotoMode mode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The white balance and colour temperature are rejected together; colorTemperature is not
     * range-checked.
     */
    public void setWhiteBalanceAndColorTemperature(CameraWhiteBalance whiteBalance, int colorTemperature, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The two-parameter callback receives the error in place of both the white balance and the
     * temperature.
     */
    public void getWhiteBalanceAndColorTemperature(DJICompletionCallbackWithTwoParam<CameraWhiteBalance, Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The interval, duration and format are rejected together, and no check is made that the
     * duration covers at least one interval.
     */
    public void setPhotoTimeLapseIntervalDurationAndFileFormat(int photoTimeLapseInterval, int photoTimeLapseDuration, CameraPhotoTimeLapseFileFormat photoTimeLapseFileFormat, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The three-parameter callback gets the error in place of all three values.
     */
    public void getPhotoTimeLapseIntervalDurationAndFileFormat(DJICompletionCallbackWithThreeParam<Integer, Integer, CameraPhotoTimeLapseFileFormat> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setPhotoAEBParam(CameraPhotoAEBParam photoAEBParam, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getPhotoAEBParam(DJICompletionCallbackWith<CameraPhotoAEBParam> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The interval parameter object is never read, so a null one gets the same error as a
     * filled-in one.
     */
    public void setPhotoIntervalParam(CameraPhotoIntervalParam intervalParam, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getPhotoIntervalParam(DJICompletionCallbackWith<CameraPhotoIntervalParam> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * This succeeds or fails independently of startShootPhoto; both report COMMON_UNSUPPORTED.
     */
    public void stopShootPhoto(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The duration is not checked for zero or negative values before the error is reported.
     */
    public void setPhotoQuickViewDuration(int photoQuickViewDuration, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getPhotoQuickViewDuration(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setVideoCaptionEnabled(boolean videoCaptionEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getVideoCaptionEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setVideoFileFormat(CameraVideoFileFormat videoFileFormat, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getVideoFileFormat(DJICompletionCallbackWith<CameraVideoFileFormat> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Resolution and frame rate are rejected as a pair, and no check is made on whether the
     * combination is valid.
     */
    public void setVideoResolutionAndFrameRate(CameraVideoResolution resolution, CameraVideoFrameRate frameRate, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getVideoResolutionAndFrameRate(DJICompletionCallbackWithTwoParam<CameraVideoResolution, CameraVideoFrameRate> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setPhotoFileFormat(CameraPhotoFileFormat photoFileFormat, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getPhotoFileFormat(DJICompletionCallbackWith<CameraPhotoFileFormat> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setPhotoQuality(CameraPhotoQuality photoQuality, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getPhotoQuality(DJICompletionCallbackWith<CameraPhotoQuality> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The exposure mode is not stored, so the ISO, aperture and shutter setters below never see
     * it; each reports COMMON_UNSUPPORTED on its own.
     */
    public void setExposureMode(CameraExposureMode exposureMode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getExposureMode(DJICompletionCallbackWith<CameraExposureMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setExposureCompensation(CameraExposureCompensation exposureCompensation, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getExposureCompensation(DJICompletionCallbackWith<CameraExposureCompensation> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setISO(CameraISO iso, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getISO(DJICompletionCallbackWith<CameraISO> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * isAdjustableApertureSupported answers false, and this setter likewise reports
     * COMMON_UNSUPPORTED.
     */
    public void setAperture(CameraAperture aperture, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getAperture(DJICompletionCallbackWith<CameraAperture> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setShutterSpeed(CameraShutterSpeed shutterSpeed, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getShutterSpeed(DJICompletionCallbackWith<CameraShutterSpeed> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No recording starts, so stopRecordVideo doesn't require a prior start; both report the same
     * error.
     */
    public void startRecordVideo(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void stopRecordVideo(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * isSlowMotionSupported answers false, and this setter likewise reports COMMON_UNSUPPORTED.
     */
    public void setVideoSlowMotionEnabled(boolean videoSlowMotionEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getVideoSlowMotionEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * digitalZoomScale is not range-checked; 0.5f and 10f both get COMMON_UNSUPPORTED.
     */
    public void setDigitalZoomScale(float digitalZoomScale, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getDigitalZoomScale(DJICompletionCallbackWith<Float> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Direction and speed are ignored and no zoom is started, so stopContinuousOpticalZoom has no
     * running zoom to halt.
     */
    public void startContinuousOpticalZoom(OpticalZoomDirection direction, OpticalZoomSpeed speed, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void stopContinuousOpticalZoom(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The focal length is an unchecked int; negative values get the same error.
     */
    public void setOpticalZoomFocalLength(int length, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getOpticalZoomFocalLength(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setMeteringMode(CameraMeteringMode meteringMode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getMeteringMode(DJICompletionCallbackWith<CameraMeteringMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No zoom spec is produced, so callers have no bounds from this class for
     * setOpticalZoomFocalLength.
     */
    public void getOpticalZoomSpec(DJICompletionCallbackWith<CameraOpticalZoomSpec> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Custom settings slots are neither loaded nor saved, so the camera's settings stay as they
     * were.
     */
    public void loadSettingsFrom(CameraCustomSettings customSettings, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void saveSettingsTo(CameraCustomSettings customSettings, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No reset is sent, so the settings stay as they were.
     */
    public void loadFactorySettings(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No card is touched; the call reports COMMON_UNSUPPORTED without formatting anything.
     */
    public void formatSDCard(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * isSSDSupported answers false here; the SSD resolution and frame-rate pair is rejected as a
     * whole.
     */
    public void setSSDRawVideoResolutionAndFrameRate(CameraVideoResolution resolution, CameraVideoFrameRate frameRate, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getSSDRawVideoResolutionAndFrameRate(DJICompletionCallbackWithTwoParam<CameraVideoResolution, CameraVideoFrameRate> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No SSD is formatted; only the error is reported.
     */
    public void formatSSD(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setFileIndexMode(CameraFileIndexMode mode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getFileIndexMode(DJICompletionCallbackWith<CameraFileIndexMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setTurnOffFanWhenPossible(boolean isTurnOffFanWhenPossible, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getTurnOffFanWhenPossible(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The orientation is not applied or stored.
     */
    public void setOrientation(CameraOrientation orientation, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getOrientation(DJICompletionCallbackWith<CameraOrientation> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The field is static, so calling this on any camera instance replaces the callback for all of
     * them. Passing null from one instance also stops delivery of a callback that was set through
     * another instance.
     */
    public void setDJICameraReceivedVideoDataCallback(CameraReceivedVideoDataCallback callback) {
        // The callback is stored before the listener is attached, so the first frame after
        // attaching already sees the new callback.
        mCameraReceivedVideoDataCallback = callback;
        if (callback != null) {
            // A non-null callback first enables raw video data and then attaches the shared static
            // listener.
            DJIVideoDataRecver.getInstance().setNeedRawVideoData(true);
            DJIVideoDataRecver.getInstance().setVideoDataListener(true, mVideoDataListener);
            // Returns here so the detach steps below don't immediately undo the attach.
            return;
        }
        // On this clearing path the field is already null, so any frame still arriving is dropped
        // by the listener's null check before raw data is switched off and the listener slot is
        // set to null.
        DJIVideoDataRecver.getInstance().setNeedRawVideoData(false);
        DJIVideoDataRecver.getInstance().setVideoDataListener(true, null);
    }

    /**
     * The state-callback registrations from here down to setDJICameraGeneratedNewMediaFileCallback
     * keep no reference. No update reaches the given callback from this class, and passing null
     * has nothing to clear.
     */
    public void setDJIThermalCameraTemperatureDataCallback(ThermalCameraUpdateTemperatureDataCallback callback) {
    }

    public void setDJIUpdateCameraSDCardStateCallBack(CameraUpdatedSDCardStateCallback callback) {
    }

    public void setDJIUpdateCameraSSDStateCallBack(CameraUpdatedSSDStateCallback callback) {
    }

    public void setDJIUpdateCameraLensStateCallBack(CameraUpdatedLensStateCallback callback) {
    }

    /**
     * The exposure-values callback is also not stored, so getters such as getISO remain the only
     * calls here and they report errors.
     */
    public void setCameraUpdatedCurrentExposureValuesCallback(CameraUpdatedCurrentExposureValuesCallback callback) {
    }

    public void setDJICameraUpdatedSystemStateCallback(CameraUpdatedSystemStateCallback callback) {
    }

    public void setDJICameraGeneratedTimeLapsePreviewCallback(CameraGeneratedTimeLapsePreviewCallback callback) {
    }

    public void setDJICameraGeneratedNewMediaFileCallback(CameraGeneratedNewMediaFileCallback callback) {
    }

    /**
     * The thermal settings start here. isThermalImagingCamera is false at this level, and each
     * thermal getter and setter reports COMMON_UNSUPPORTED.
     */
    public void setThermalBrightness(int brightness, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalBrightness(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalContrast(int contrast, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalContrast(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The DDE, ACE and SSO setters take raw ints with no range check, and each is rejected the
     * same way.
     */
    public void setThermalDDE(int dde, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalDDE(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalACE(int ace, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalACE(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalSSO(int sso, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalSSO(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The palette enum is ignored; getThermalPalette has no stored value to return.
     */
    public void setThermalPalette(CameraThermalPalette palette, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalPalette(DJICompletionCallbackWith<CameraThermalPalette> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * This takes a boxed Boolean, but the argument is never unboxed, so null doesn't throw and
     * gets the same COMMON_UNSUPPORTED.
     */
    public void setThermalTemperatureDataEnabled(Boolean isEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalTemperatureDataEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No temperature reading is produced, and the ThermalCameraUpdateTemperatureDataCallback
     * registration keeps nothing either.
     */
    public void getThermalTemperatureData(DJICompletionCallbackWith<Float> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalIsothermEnabled(boolean isThermalIsothermEnabled, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalIsothermEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The measurement mode is not stored, so the spot-metering and area methods below don't depend
     * on it.
     */
    public void setThermalMeasurementMode(DJICameraThermalMeasurementMode mode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalMeasurementMode(DJICompletionCallbackWith<DJICameraThermalMeasurementMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Nothing is sent; the callback receives COMMON_UNSUPPORTED.
     */
    public void triggerFFC(DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The scene parameters from emissivity down to window reflection take shorts with no range
     * check. None has its own getter, and getThermalExternalSceneSettings below also reports
     * COMMON_UNSUPPORTED.
     */
    public void setThermalSceneEmissivity(short emissivity, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalAtmosphericTemperature(short temperature, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalWindowTemperature(short temperature, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalWindowReflectedTemperature(short temperature, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalBackgroundTemperature(short temperature, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The transmission coefficients are unchecked shorts; negative values reach the same error.
     */
    public void setThermalAtmosphericTransmissionCoefficient(short coefficient, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalWindowTransmissionCoefficient(short coefficient, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalWindowReflection(short reflection, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The FFC mode is ignored; getThermalFFCMode produces only the error.
     */
    public void setThermalFFCMode(CameraThermalFFCMode mode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalFFCMode(DJICompletionCallbackWith<CameraThermalFFCMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No ThermalExternalSceneSettings is produced to reflect the scene setters above.
     */
    public void getThermalExternalSceneSettings(DJICompletionCallbackWith<ThermalExternalSceneSettings> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The registration keeps no reference, so changes made through the scene setters produce no
     * update through this callback.
     */
    public void setThermalCameraExternalSceneSettingsUpdatedCallback(ThermalCameraExternalSceneSettingsUpdatedCallback thermalCameraExternalSceneSettingsUpdatedCallback) {
    }

    /**
     * Like the scene-settings registration, this keeps no reference, so no aggregation updates are
     * delivered.
     */
    public void setThermalCameraAreaTemperatureAggregationsUpdatedCallback(ThermalCameraAreaTemperatureAggregationsUpdatedCallback thermalCameraAreaTemperatureAggregationsUpdatedCallback) {
    }

    public void setThermalScene(CameraThermalScene scene, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The zoom scale enum is ignored, independently of the non-thermal setDigitalZoomScale.
     */
    public void setThermalDigitalZoomScale(CameraThermalDigitalZoomScale scale, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalDigitalZoomScale(DJICompletionCallbackWith<CameraThermalDigitalZoomScale> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No RectF is produced; the callback gets the error instead.
     */
    public void getThermalSpotMeteringArea(DJICompletionCallbackWith<RectF> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * area is never read, so a null or inverted RectF gets the same error as a valid one.
     */
    public void setThermalSpotMeteringArea(RectF area, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalScene(DJICompletionCallbackWith<CameraThermalScene> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalSpotMeteringTargetPoint(DJICompletionCallbackWith<ThermalSpotMeteringTargetPoint> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The target point is not read or validated before the error is reported.
     */
    public void setThermalSpotMeteringTargetPoint(ThermalSpotMeteringTargetPoint target, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No aggregation values are produced for the spot-metering area.
     */
    public void getThermalSpotMeteringAreaTemperatureAggregations(DJICompletionCallbackWith<ThermalAreaTemperatureAggregations> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalCustomExternalSceneSettingsProfile(DJICompletionCallbackWith<CameraThermalExternalParamProfile> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The profile enum is ignored; the matching getter produces only the error.
     */
    public void setThermalCustomExternalSceneSettingsProfile(CameraThermalExternalParamProfile cameraThermalExternalParamProfile, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The two-parameter callback gets the error in place of both indices.
     */
    public void getSpotMeteringAreaRowIndexAndColIndex(DJICompletionCallbackWithTwoParam<Integer, Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * Indices are not bounds-checked; setSpotMeteringAreaRowIndexAndColIndex(-1, 99, cb) reports
     * COMMON_UNSUPPORTED just like a valid pair.
     */
    public void setSpotMeteringAreaRowIndexAndColIndex(int rowIndex, int colIndex, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalROI(DJICompletionCallbackWith<CameraThermalROI> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The ROI is ignored, so getThermalROI can't return it.
     */
    public void setThermalROI(CameraThermalROI roi, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No lower <= middle <= upper ordering check is made across the isotherm setters; each value
     * is rejected on its own.
     */
    public void setThermalIsothermMiddleValue(int middleValue, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalIsothermUpperValue(int upperValue, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void setThermalIsothermLowerValue(int lowerValue, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The isotherm unit is not stored, so it can't affect how the isotherm values above would be
     * read.
     */
    public void setThermalIsothermUnit(CameraThermalIsothermUnit unit, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The isotherm getters return only the error; none of the values passed to the setters is
     * kept.
     */
    public void getThermalIsothermLowerValue(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalIsothermMiddleValue(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalIsothermUnit(DJICompletionCallbackWith<CameraThermalIsothermUnit> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalIsothermUpperValue(DJICompletionCallbackWith<Integer> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * The gain mode is ignored, and getThermalGainMode reports the same error.
     */
    public void setThermalGainMode(CameraThermalGainMode gainMode, DJICompletionCallback callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    public void getThermalGainMode(DJICompletionCallbackWith<CameraThermalGainMode> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }

    /**
     * No thermal profile is produced at this level; the callback receives COMMON_UNSUPPORTED.
     */
    public void getThermalProfile(DJICompletionCallbackWith<CameraThermalProfile> callback) {
        ProductChangeNotifier.notifyError(callback, DJICameraError.COMMON_UNSUPPORTED);
    }
}
