/*
 * Shared camera behavior for interchangeable-lens models. Aperture requests are mapped to short
 * codes and sent only when they lie inside the limits last pushed in shot info. Lens names come
 * from shot info and fall back to per-mount tables, which are built on first use and cached in
 * lensNamesByMount. correctForFirmware blocks on latchHelper until FirmwareVersionCallback fills
 * in the version, and may invert a mode value for older firmware. Between connect and disconnect
 * the instance is registered with EventBus, and raw-parameter pushes become SSD value changes;
 * subclasses switch features through the supports overrides.
 */
package dji.sdksharedlib.hardware.abstractions.camera.settings;

import android.util.SparseArray;

import dji.common.camera.CameraSSDCapacity;
import dji.common.camera.CameraSSDOperationState;
import dji.common.camera.CameraSSDRawVideoResolutionAndFrameRate;
import dji.common.camera.CameraUtils;
import dji.common.camera.DJICameraSettingsDef;
import dji.common.error.DJICameraError;
import dji.common.util.LatchHelper;
import dji.midware.data.model.P3.DataCameraGetPushRawParams;
import dji.midware.data.model.P3.DataCameraGetPushShotInfo;
import dji.midware.data.model.P3.DataCameraGetShotInfo;
import dji.midware.data.model.P3.DataCameraSetAperture;
import dji.sdksharedlib.component.ComponentInfo;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;
import dji.sdksharedlib.hardware.abstractions.KeyGetter;
import dji.sdksharedlib.hardware.abstractions.KeySetter;
import dji.sdksharedlib.hardware.abstractions.camera.CameraBase;
import dji.thirdparty.eventbus.EventBus;

import java.util.EnumMap;
import java.util.HashMap;

public class LensCameraBase extends CameraBase {
    /**
     * Builds the code-to-aperture lookup, where each code is the f-number times 100, so 280 maps
     * to F_2p8 and 1000 to F_10p0. It holds the same 24 pairs as buildApertureCodeMap, in reverse.
     */
    static HashMap<Integer, DJICameraSettingsDef.CameraAperture> buildApertureByCodeMap() {
        HashMap hashMap = new HashMap();
        hashMap.put(Integer.valueOf(1000), DJICameraSettingsDef.CameraAperture.F_10p0);
        hashMap.put(Integer.valueOf(1100), DJICameraSettingsDef.CameraAperture.F_11p0);
        hashMap.put(Integer.valueOf(1300), DJICameraSettingsDef.CameraAperture.F_13p0);
        hashMap.put(Integer.valueOf(1400), DJICameraSettingsDef.CameraAperture.F_14p0);
        hashMap.put(Integer.valueOf(1600), DJICameraSettingsDef.CameraAperture.F_16p0);
        hashMap.put(Integer.valueOf(1800), DJICameraSettingsDef.CameraAperture.F_18p0);
        hashMap.put(Integer.valueOf(170), DJICameraSettingsDef.CameraAperture.F_1p7);
        hashMap.put(Integer.valueOf(180), DJICameraSettingsDef.CameraAperture.F_1p8);
        hashMap.put(Integer.valueOf(2000), DJICameraSettingsDef.CameraAperture.F_20p0);
        hashMap.put(Integer.valueOf(2200), DJICameraSettingsDef.CameraAperture.F_22p0);
        hashMap.put(Integer.valueOf(200), DJICameraSettingsDef.CameraAperture.F_2p0);
        hashMap.put(Integer.valueOf(220), DJICameraSettingsDef.CameraAperture.F_2p2);
        hashMap.put(Integer.valueOf(250), DJICameraSettingsDef.CameraAperture.F_2p5);
        hashMap.put(Integer.valueOf(280), DJICameraSettingsDef.CameraAperture.F_2p8);
        hashMap.put(Integer.valueOf(320), DJICameraSettingsDef.CameraAperture.F_3p2);
        hashMap.put(Integer.valueOf(350), DJICameraSettingsDef.CameraAperture.F_3p5);
        hashMap.put(Integer.valueOf(400), DJICameraSettingsDef.CameraAperture.F_4p0);
        hashMap.put(Integer.valueOf(450), DJICameraSettingsDef.CameraAperture.F_4p5);
        hashMap.put(Integer.valueOf(500), DJICameraSettingsDef.CameraAperture.F_5p0);
        hashMap.put(Integer.valueOf(560), DJICameraSettingsDef.CameraAperture.F_5p6);
        hashMap.put(Integer.valueOf(630), DJICameraSettingsDef.CameraAperture.F_6p3);
        hashMap.put(Integer.valueOf(710), DJICameraSettingsDef.CameraAperture.F_7p1);
        hashMap.put(Integer.valueOf(800), DJICameraSettingsDef.CameraAperture.F_8p0);
        hashMap.put(Integer.valueOf(900), DJICameraSettingsDef.CameraAperture.F_9p0);
        return hashMap;
    }

    /**
     * Builds the aperture-to-code lookup on the same f-number times 100 scale; every code fits in
     * a short, the largest being 2200 for F_22p0.
     */
    static EnumMap<DJICameraSettingsDef.CameraAperture, Short> buildApertureCodeMap() {
        EnumMap<DJICameraSettingsDef.CameraAperture,Short> enumMap = new EnumMap(DJICameraSettingsDef.CameraAperture.class);
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_10p0, Short.valueOf((short) (1000)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_11p0, Short.valueOf((short) (1100)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_13p0, Short.valueOf((short) (1300)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_14p0, Short.valueOf((short) (1400)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_16p0, Short.valueOf((short) (1600)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_18p0, Short.valueOf((short) (1800)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_1p7, Short.valueOf((short) (170)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_1p8, Short.valueOf((short) (180)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_20p0, Short.valueOf((short) (2000)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_22p0, Short.valueOf((short) (2200)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_2p0, Short.valueOf((short) (200)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_2p2, Short.valueOf((short) (220)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_2p5, Short.valueOf((short) (250)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_2p8, Short.valueOf((short) (280)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_3p2, Short.valueOf((short) (320)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_3p5, Short.valueOf((short) (350)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_4p0, Short.valueOf((short) (400)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_4p5, Short.valueOf((short) (450)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_5p0, Short.valueOf((short) (500)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_5p6, Short.valueOf((short) (560)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_6p3, Short.valueOf((short) (630)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_7p1, Short.valueOf((short) (710)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_8p0, Short.valueOf((short) (800)));
        enumMap.put(DJICameraSettingsDef.CameraAperture.F_9p0, Short.valueOf((short) (900)));
        return enumMap;
    }

    /**
     * Each table builder fills one mount's table and registers it in lensNamesByMount under that
     * mount's id, so lookupLensName builds each table at most once.
     */
    private static SparseArray<String> buildOlympusLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        // Every Olympus entry uses hardware version 0, so only the model id tells these lenses
        // apart.
        sparseArray.put(makeLensKey(4097, 0), "M.ZUIKO DIGITAL ED 14-42mm F3.5-5.6");
        sparseArray.put(makeLensKey(4103, 0), "M.ZUIKO DIGITAL ED 12mm F2.0");
        sparseArray.put(makeLensKey(4113, 0), "M.ZUIKO DIGITAL 45mm F1.8");
        sparseArray.put(makeLensKey(4118, 0), "M.ZUIKO DIGITAL 17mm F1.8");
        sparseArray.put(makeLensKey(4129, 0), "M.ZUIKO DIGITAL ED 14-42mm F3.5-5.6 EZ");
        sparseArray.put(makeLensKey(4130, 0), "M.ZUIKO DIGITAL 25mm F1.8");
        sparseArray.put(makeLensKey(4131, 0), "M.ZUIKO DIGITAL ED 7-14mm F2.8 PRO");
        sparseArray.put(makeLensKey(4133, 0), "M.ZUIKO DIGITAL ED 8mm F1.8 Fisheye");
        lensNamesByMount.put(OLYMPUS_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    private static SparseArray<String> buildSigmaLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        sparseArray.put(makeLensKey(4099, 0), "SIGMA 30mm F2.8 DN");
        sparseArray.put(makeLensKey(4100, 0), "SIGMA 19mm F2.8 DN");
        sparseArray.put(makeLensKey(4101, 0), "SIGMA 60mm F2.8 DN");
        lensNamesByMount.put(SIGMA_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    private static SparseArray<String> buildLumixLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        // Model id 4101 appears twice with different hardware versions, so the version part of the
        // key separates the two lenses. Sigma also uses 4101, but it lives in a separate mount
        // table.
        sparseArray.put(makeLensKey(4101, 4096), "LUMIX G 20mm F1.7");
        sparseArray.put(makeLensKey(4101, 4352), "LUMIX G 20mm F1.7 II");
        sparseArray.put(makeLensKey(4116, 4096), "LUMIX G VARIO PZ 14-42mm/F3.5-5.6");
        sparseArray.put(makeLensKey(4131, 4096), "LUMIX G VARIO 35-100mm/F4.0-5.6");
        sparseArray.put(makeLensKey(4132, 4096), "LUMIX G MACRO 30mm/F2.8");
        sparseArray.put(makeLensKey(4133, 4096), "LUMIX G 42.5mm/F1.7");
        sparseArray.put(makeLensKey(4134, 4096), "LUMIX G 25mm/F1.7");
        lensNamesByMount.put(LUMIX_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    private static SparseArray<String> buildLeicaLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        sparseArray.put(makeLensKey(2, 4096), "LEICA D SUMMILUX 25mm F1.4 ASPH");
        lensNamesByMount.put(LEICA_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    private static SparseArray<String> buildZoomLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        // Two model ids map to the same name, so either reported id resolves to this lens.
        sparseArray.put(makeLensKey(4097, 1), "14-150mm F/3.5-5.8 Di IIII C 001");
        sparseArray.put(makeLensKey(4098, 1), "14-150mm F/3.5-5.8 Di IIII C 001");
        lensNamesByMount.put(ZOOM_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    private static SparseArray<String> buildReflexLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        sparseArray.put(makeLensKey(4097, 0), "Reflex 300mm F6.3 MF Macro");
        lensNamesByMount.put(REFLEX_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    private static SparseArray<String> buildPixproLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        sparseArray.put(makeLensKey(4097, 4096), "PIXPRO SZ 12-45/F3.5-6.3 AF");
        sparseArray.put(makeLensKey(4098, 4096), "PIXPRO SZ 42.5-160/F3.9-5.9 AF");
        lensNamesByMount.put(PIXPRO_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    private static SparseArray<String> buildMftLensNames() {
        SparseArray<String> sparseArray = new SparseArray();
        sparseArray.put(makeLensKey(4097, 0), "Acme MFT 15mm F1.7 ASPH");
        lensNamesByMount.put(MFT_MOUNT_ID, sparseArray);
        return sparseArray;
    }

    // model id in the upper 16 bits, hardware version in the lower bits
    private static int makeLensKey(int modelId, int hardVersion) {
        // For example, model 4101 with version 4096 gives 4101 × 65536 + 4096 = 268767232. A
        // version above 65535 would overlap the model bits and could collide with another key.
        return modelId << 16 | hardVersion;
    }

    /**
     * Resolves a lens name from the mount id and the lens's model id and hardware version. The
     * first lookup for a known mount builds and caches its table. An unknown mount id, or a key
     * absent from the table, yields UNKNOWN_LENS_NAME, so the result is never null. For example,
     * mount 2 with model 4133 and version 4096 returns LUMIX G 42.5mm/F1.7, while the same model
     * with version 0 returns Unknown.
     */
    static String lookupLensName(int memberId, int modelId, int hardVersion) {
        SparseArray<String> sparseArray = lensNamesByMount.get(memberId);
        // Consulted only on a cache miss; each builder stores its own table into lensNamesByMount,
        // so the next call for that mount skips this chain.
        if (sparseArray == null) {
            if (MFT_MOUNT_ID == memberId) {
                sparseArray = buildMftLensNames();
            } else if (PIXPRO_MOUNT_ID == memberId) {
                sparseArray = buildPixproLensNames();
            } else if (REFLEX_MOUNT_ID == memberId) {
                sparseArray = buildReflexLensNames();
            } else if (ZOOM_MOUNT_ID == memberId) {
                sparseArray = buildZoomLensNames();
            } else if (LEICA_MOUNT_ID == memberId) {
                sparseArray = buildLeicaLensNames();
            } else if (LUMIX_MOUNT_ID == memberId) {
                sparseArray = buildLumixLensNames();
            } else if (SIGMA_MOUNT_ID == memberId) {
                sparseArray = buildSigmaLensNames();
            } else if (memberId == OLYMPUS_MOUNT_ID) {
                sparseArray = buildOlympusLensNames();
            }
        }

        if (sparseArray != null) return sparseArray.get(makeLensKey(modelId, hardVersion), UNKNOWN_LENS_NAME);
        return UNKNOWN_LENS_NAME;
    }

    private static final String UNKNOWN_LENS_NAME = "Unknown";
    private static final String UNKNOWN_VALUE = "Unknown";
    /**
     * Mount ids compared against the member id from shot info; id 4 has no branch, so it always
     * resolves to Unknown.
     */
    private static final int MFT_MOUNT_ID = 8;
    private static final int PIXPRO_MOUNT_ID = 7;
    private static final int REFLEX_MOUNT_ID = 6;
    private static final int ZOOM_MOUNT_ID = 5;
    private static final int LEICA_MOUNT_ID = 3;
    private static final int LUMIX_MOUNT_ID = 2;
    private static final int SIGMA_MOUNT_ID = 1;
    private static final int OLYMPUS_MOUNT_ID = 0;

    @Override
    protected boolean supportsLensName() {
        return true;
    }
    /**
     * Cache of per-mount name tables keyed by mount id, filled lazily by the builders and shared
     * by all instances because it is static.
     */
    private static final SparseArray<SparseArray<String>> lensNamesByMount = new SparseArray();
    /**
     * These are static, so the limits are shared by every instance. -1 means not read yet. Each
     * setAperture reads them again from the latest shot info, so they follow the mounted lens.
     */
    protected static int minAperture = -1;
    protected static int maxAperture = -1;
    /**
     * Per-instance aperture-to-code table that setAperture uses both for the range check and for
     * the code it sends.
     */
    protected EnumMap<DJICameraSettingsDef.CameraAperture, Short> apertureCodes = CameraUtils.buildApertureMap();

    protected HashMap<Integer, DJICameraSettingsDef.CameraAperture> apertureByCode = CameraUtils.buildApertureMapRevert();
    /**
     * Latch that correctForFirmware uses to wait for the asynchronous firmware version reply;
     * FirmwareVersionCallback counts it down.
     */
    protected LatchHelper latchHelper = LatchHelper.getInstance();

    /**
     * Requests fresh shot info and answers through LensNameCallback; with a null callback no
     * request is sent at all.
     */
    @KeyGetter(key = "LensInformation")
    public void getLensInformation(AbstractHardwareComponent.ResultCallback resultCallback) {
        if (resultCallback != null) {
            DataCameraGetShotInfo temp = DataCameraGetShotInfo.getInstance();
            temp.start(new LensNameCallback(this, temp, resultCallback));
        }
    }

    /**
     * When the model needs it, converts a mode value for firmware at or below the listed version:
     * mode 3 becomes 11 − 3 = 8, and mode 8 becomes 3. The calling thread blocks while the version
     * is fetched.
     */
    @Override
    protected int correctForFirmware(int mode) {
        // With the base class default of false, this returns at once without any firmware query.
        if (!this.needsFirmwareCheck()) {
            return mode;
        }
        // The one-element array lets the callback hand the version back to this method.
        String[] arrstring = new String[1];
        // The latch is armed before the request starts, so a reply that arrives quickly still
        // finds a latch to count down.
        this.latchHelper.setUpLatch(1);
        this.getFirmwareVersion(new FirmwareVersionCallback(this, arrstring));
        // If the version never arrives, the wait ends at the timeout and the slot stays null.
        this.latchHelper.waitForLatch(5L);

        if (arrstring[0] != null && arrstring[0].compareTo("01.27.51.34") <= 0) {
            return 11 - mode;
        }

        return mode;
    }

    /**
     * The base default applies no firmware-dependent correction; ZenmuseX5Camera returns true.
     */
    @Override
    protected boolean needsFirmwareCheck() {
        return false;
    }

    /**
     * Checks the requested aperture against the lens limits from the latest pushed shot info, and
     * only then sends DataCameraSetAperture; the reply reaches the caller through
     * ApertureSetCallback. For example, with limits 170 and 1600, F_2p8 (code 280) is sent, while
     * F_22p0 (code 2200) fails with COMMON_PARAM_ILLEGAL and no command goes out.
     */
    @KeySetter(key = "Aperture")
    public void setAperture(DJICameraSettingsDef.CameraAperture cameraAperture, AbstractHardwareComponent.ResultCallback resultCallback) {
        minAperture = DataCameraGetPushShotInfo.getInstance().getMinAperture();
        maxAperture = DataCameraGetPushShotInfo.getInstance().getMaxAperture();
        // Both bounds are inclusive, so a code equal to minAperture or maxAperture is accepted.
        if (this.apertureCodes.get(cameraAperture).shortValue() < minAperture || this.apertureCodes.get(cameraAperture).shortValue() > maxAperture) {
            if (resultCallback != null) {
                resultCallback.onFails(DJICameraError.COMMON_PARAM_ILLEGAL);
            }
        } else {
            short apertureCode = this.apertureCodes.get(cameraAperture).shortValue();
            new DataCameraSetAperture().setAperture(apertureCode).start(new ApertureSetCallback(this, resultCallback));
        }
    }

    /**
     * After the base connect, registers with EventBus; the isRegistered check keeps repeated
     * connects from registering twice. It then replays the current push data.
     */
    @Override
    public void connect(String instanceTag, int index, ComponentInfo componentInfo, AbstractHardwareComponent.ConnectCallback connectCallback) {
        super.connect(instanceTag, index, componentInfo, connectCallback);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Feeds the current push messages through the handlers so values are published right away
        // instead of only on the next push.
        this.publishPushStatus();
    }

    @Override
    protected void publishPushStatus() {
        super.publishPushStatus();
        // Passes the shared DataCameraGetPushRawParams and DataCameraGetPushShotInfo instances
        // straight to the handlers, as if they had just been posted.
        this.onEventBackgroundThread(DataCameraGetPushRawParams.getInstance());
        this.onEventBackgroundThread(DataCameraGetPushShotInfo.getInstance());
    }

    /**
     * Unregisters from EventBus after the base disconnect so pushes stop reaching this instance;
     * the check means a disconnect without an earlier connect does nothing extra.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Turns a raw-parameter push into SSD state notifications, but only for models whose
     * supportsRawParams returns true, such as ZenmuseX5RCamera; a null event is ignored. It is
     * reached both as the EventBus handler and from publishPushStatus.
     */
    public void onEventBackgroundThread(DataCameraGetPushRawParams event) {
        if (this.supportsRawParams() && event != null) {
            CameraSSDOperationState operationState = CameraSSDOperationState.find(event.getDiskStatusValue());
            boolean isConnected = event.isDiskConnected();
            CameraSSDCapacity capacity = CameraSSDCapacity.find(event.getDiskCapacity());
            int availableTime = event.getDiskAvailableTime();
            long remainingSpace = event.getAvailableCapacity();

            // Both values default to Unknown, so a resolution or frame-rate code not listed below
            // is still published, as Unknown.
            DJICameraSettingsDef.CameraVideoResolution resolution = DJICameraSettingsDef.CameraVideoResolution.Unknown;
            DJICameraSettingsDef.CameraVideoFrameRate frameRate = DJICameraSettingsDef.CameraVideoFrameRate.Unknown;

            int res = event.getResolution();
            int fps = event.getFps();

            // Resolution codes are not in size order: 16 is 3840x2160 and 22 is 4096x2160. For
            // example, res 10 with fps 3 yields 1920x1080 at 30 fps.
            switch (res) {
                case 4: {
                    resolution = DJICameraSettingsDef.CameraVideoResolution.Resolution_1280x720;
                    break;
                }
                case 10: {
                    resolution = DJICameraSettingsDef.CameraVideoResolution.Resolution_1920x1080;
                    break;
                }
                case 24: {
                    resolution = DJICameraSettingsDef.CameraVideoResolution.Resolution_2704X1520;
                    break;
                }
                case 22: {
                    resolution = DJICameraSettingsDef.CameraVideoResolution.Resolution_4096x2160;
                    break;
                }
                case 16: {
                    resolution = DJICameraSettingsDef.CameraVideoResolution.Resolution_3840x2160;
                    break;
                }
            }

            // Frame-rate codes 1 to 7 run in ascending rate from 24 to 120 fps; 0 and any code
            // above 7 stay Unknown.
            switch (fps) {
                case 1: {
                    frameRate = DJICameraSettingsDef.CameraVideoFrameRate.FrameRate_24fps;
                    break;
                }
                case 2: {
                    frameRate = DJICameraSettingsDef.CameraVideoFrameRate.FrameRate_25fps;
                    break;
                }
                case 3: {
                    frameRate = DJICameraSettingsDef.CameraVideoFrameRate.FrameRate_30fps;
                    break;
                }
                case 4: {
                    frameRate = DJICameraSettingsDef.CameraVideoFrameRate.FrameRate_48fps;
                    break;
                }
                case 5: {
                    frameRate = DJICameraSettingsDef.CameraVideoFrameRate.FrameRate_50fps;
                    break;
                }
                case 6: {
                    frameRate = DJICameraSettingsDef.CameraVideoFrameRate.FrameRate_60fps;
                    break;
                }
                case 7: {
                    frameRate = DJICameraSettingsDef.CameraVideoFrameRate.FrameRate_120fps;
                    break;
                }
            }

            CameraSSDRawVideoResolutionAndFrameRate rawData = new CameraSSDRawVideoResolutionAndFrameRate();
            rawData.setResolution(resolution);
            rawData.setFrameRate(frameRate);

            // Six values go out per push, each under its own key path; resolution and frame rate
            // travel together in one CameraSSDRawVideoResolutionAndFrameRate.
            this.notifyValueChange(operationState, this.createKeyPath("SSDOperationState"));
            this.notifyValueChange(Boolean.valueOf(isConnected), this.createKeyPath("SSDIsConnected"));
            this.notifyValueChange(capacity, this.createKeyPath("SSDTotalSpace"));
            this.notifyValueChange(Integer.valueOf(availableTime), this.createKeyPath("SSDAvailableRecordingTimeInSeconds"));
            this.notifyValueChange(Long.valueOf(remainingSpace), this.createKeyPath("SSDRemainingSpaceInMB"));
            this.notifyValueChange(rawData, this.createKeyPath("SSDRawVideoResolutionAndFrameRate"));
        }
    }

    @Override
    protected boolean supportsAdvancedSettings() {
        return true;
    }

    @Override
    protected boolean supportsPushParams() {
        return true;
    }

    @Override
    protected boolean supportsLensInfo() {
        return true;
    }

}
