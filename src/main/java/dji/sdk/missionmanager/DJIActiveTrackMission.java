/*
 * Runs a vision-based target-tracking mission on the aircraft. It checks a normalized target
 * rectangle, then sends start, stop, pause, resume, confirm and cancel commands, each tagged with
 * a wrapping sequence number, and it reads and writes tracking settings held in the SDK parameter
 * cache. Start, stop, accept and reject block on a shared static CountDownLatch for up to 10
 * seconds, with a static error preset to timeout; a matching on*GetResult method, gated by a state
 * flag, stores the real result and releases the latch. A separate camera-preparation chain sets
 * record mode, exposure mode P, a fixed exposure compensation, no quick playback and a yaw-follow
 * gimbal. Each asynchronous step posts a message to a static Handler, which starts the next step
 * or ends the chain on failure.
 */
package dji.sdk.missionmanager;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import dji.common.error.DJIError;
import dji.common.error.DJIMissionManagerError;
import dji.common.flightcontroller.ActiveTrackMode;
import dji.common.product.Model;
import dji.common.util.DJICommonCallbacks.DJICompletionCallback;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWith;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.log.DJILogHelper;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.CameraCommands.SettingKey;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.model.P3.AeLockSetter;
import dji.midware.data.model.P3.CameraModeSetter;
import dji.midware.data.model.P3.CameraParamSetter;
import dji.midware.data.model.P3.DataCameraGetMode;
import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.midware.data.model.P3.DataEyeGetPushException.AircraftVisionStatus;
import dji.midware.data.model.P3.DataEyeGetPushException.TrackExceptionStatus;
import dji.midware.data.model.P3.DataEyeGetPushTrackStatus.TrackException;
import dji.midware.data.model.P3.DataGimbalControl;
import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.data.model.P3.DataSpecialControl;
import dji.midware.data.model.P3.ExposureModeSetter;
import dji.midware.data.model.P3.ExposureModeSetter.ExposureMode;
import dji.midware.data.model.P3.ParamSetter;
import dji.midware.data.model.P3.PicStyleSetter;
import dji.midware.data.model.P3.QuickPlayBackSetter;
import dji.midware.data.model.P3.TrackControlSetter;
import dji.midware.data.model.P3.TrackControlSetter.ControlType;
import dji.midware.data.model.P3.TrackParamSetter;
import dji.midware.data.model.P3.TrackParamSetter.TrackParamType;
import dji.midware.data.model.P3.TrackParamSetter.TrackingMode;
import dji.midware.data.model.P3.TrackStartSetter;
import dji.midware.data.model.P3.TrackStopSetter;
import dji.midware.data.model.P3.TrackStopSetter.StopType;
import dji.midware.data.model.P3.TrackTargetSetter;
import dji.midware.data.model.P3.TrackTargetSetter.TargetType;
import dji.midware.data.model.P3.WhiteBalanceSetter;
import dji.sdk.util.Util;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keys.ParamKeys;
import dji.sdksharedlib.listeners.ParamCallback;
import dji.sdksharedlib.listeners.ParamValueCallback;
import dji.sdksharedlib.params.ParamInfo;
import dji.sdksharedlib.values.ParamValue;

import java.util.concurrent.CountDownLatch;

/**
 * The coordination state below is static and shared by every instance, while each instance carries
 * only its own rectangle and options.
 */
public class DJIActiveTrackMission extends DJIMission {
    private static final long DELAY_NO_PUSH = 800;
    private static final long DELAY_SWITCH = 0;
    private static final int MSG_ID_POINT_PUSH = 256;
    /**
     * The preparation IDs form the contiguous range 768 to 775 that the handler checks before
     * dispatching. In each message, arg1 is 0 on success and 1 on failure.
     */
    private static final int MSG_ID_PREPARE_AEUNLOCK = 772;
    private static final int MSG_ID_PREPARE_AUTOMODE = 768;
    private static final int MSG_ID_PREPARE_EV = 773;
    private static final int MSG_ID_PREPARE_FILTER = 771;
    private static final int MSG_ID_PREPARE_PICSTYLE = 770;
    private static final int MSG_ID_PREPARE_QPB = 775;
    private static final int MSG_ID_PREPARE_REC = 774;
    private static final int MSG_ID_PREPARE_WBAUTO = 769;
    private static final int MSG_ID_TRACK_PUSH = 257;
    private static final String TAG = "DJIActiveTrackMission";
    /**
     * Shared by start, stop, accept and reject. Each of them creates a fresh latch with count 1
     * and waits on it up to 10000 ms, and the matching on*GetResult method counts it down.
     */
    static CountDownLatch countDownLatch;
    /**
     * Returned to the caller after the latch wait. It is preset to COMMON_TIMEOUT so an expired
     * wait reports a timeout, and it becomes null or the reported error when a result arrives.
     */
    static DJIError djiError;
    /**
     * Outcome of the last setRecommendedConfiguration run; null when preparation stored no
     * failure.
     */
    static DJIError errorForRecommandSetting;
    /**
     * Set by a failing preparation step's DataCallback before that step posts its failure message,
     * and cleared at the start of each preparation.
     */
    static DJIError mPrepareCameraError;
    /**
     * Released once: either by a failure message or when prepareGimbalMode finishes the chain.
     */
    static CountDownLatch mVisionPrepareCDL;
    /**
     * Sequence of the most recently started track. It is static so the static confirm and reject
     * calls can tag their commands; while it still holds Integer.MIN_VALUE, those commands send 0.
     */
    static int sLatestPrepared = Integer.MIN_VALUE;
    /**
     * These flags mark which operation is waiting, so only the matching on*GetResult method stores
     * a result and releases the latch. Each flag is cleared both in that method and after the
     * wait.
     */
    static boolean isInStop = false;
    static boolean isInConfirm = false;
    static boolean isInReject = false;
    // Each camera preparation step reports here; a failure ends the chain, a success starts the next step.
    private static Handler.Callback mHandlerCB = new Handler.Callback() {
        // Example: a quick-playback success (775, arg1 0) sets the change flag and moves on to
        // prepareGimbalMode. An EV failure (773, arg1 1) only releases the latch, leaving the
        // error the failing step already stored.
        public boolean handleMessage(Message msg) {
            // Only IDs in 768..775 carry a success flag; any other ID skips this check and matches
            // no case.
            if (DJIActiveTrackMission.MSG_ID_PREPARE_AUTOMODE <= msg.what &&
                    msg.what <= DJIActiveTrackMission.MSG_ID_PREPARE_QPB) {
                if (msg.arg1 != 0) {
                    Util.cdlCountDown(DJIActiveTrackMission.mVisionPrepareCDL);
                    return true;
                }
                // Any successful step means a camera setting was changed; prepareForVisual resets
                // this flag at the start of a run.
                DJIActiveTrackMission.mCameraSettingChange = true;
            }
            // Each message names the step that just finished, and its case starts the step after
            // it. Record leads to AE unlock, then exposure mode, EV, quick playback and gimbal;
            // white balance leads to picture style, filter and quick playback.
            switch (msg.what) {
                case DJIActiveTrackMission.MSG_ID_PREPARE_AUTOMODE /*768*/:
                    DJIActiveTrackMission.prepareEV();
                    break;
                case DJIActiveTrackMission.MSG_ID_PREPARE_WBAUTO /*769*/:
                    DJIActiveTrackMission.preparePicStyle();
                    break;
                case DJIActiveTrackMission.MSG_ID_PREPARE_PICSTYLE /*770*/:
                    DJIActiveTrackMission.prepareFilter();
                    break;
                case DJIActiveTrackMission.MSG_ID_PREPARE_FILTER /*771*/:
                    DJIActiveTrackMission.prepareQuickPlayBack();
                    break;
                case DJIActiveTrackMission.MSG_ID_PREPARE_AEUNLOCK /*772*/:
                    DJIActiveTrackMission.prepareAutoMode();
                    break;
                case DJIActiveTrackMission.MSG_ID_PREPARE_EV /*773*/:
                    DJIActiveTrackMission.prepareQuickPlayBack();
                    break;
                case DJIActiveTrackMission.MSG_ID_PREPARE_REC /*774*/:
                    DJIActiveTrackMission.prepareAEUnLock();
                    break;
                case DJIActiveTrackMission.MSG_ID_PREPARE_QPB /*775*/:
                    DJIActiveTrackMission.prepareGimbalMode();
                    break;
            }
            // Returning true marks every message as consumed, so the Handler's own handleMessage
            // is not called.
            return true;
        }
    };
    /**
     * Created during class initialization with no Looper argument, so it binds to the Looper of
     * the thread that first loads this class, and every chain step dispatched through it runs
     * there.
     */
    static final Handler mHandler = new Handler(mHandlerCB);
    /**
     * Written by handler messages and by prepareGimbalMode; it ends every completed chain as
     * false.
     */
    static volatile boolean mCameraSettingChange = false;
    private AircraftVisionStatus currentVisionStatus;
    private DJIActiveTrackMissionProgressStatus mActiveTrackMissionProgressStatus;
    /**
     * Set only by a successful pause, and cleared by a successful resume or start. Resume refuses
     * to run while it is false.
     */
    boolean isPaused = false;
    /**
     * Sent as the start command's mode code when gesture mode is off; it changes only through
     * setMode.
     */
    private TrackingMode trackingMode = TrackingMode.HEADLESS_FOLLOW;
    /**
     * Starts at Integer.MIN_VALUE so the first generateTrackSequence call yields 1.
     */
    private volatile int trackSequence = Integer.MIN_VALUE;
    /**
     * True only while startMissionExecution waits. onPrepareGetResult ignores results that arrive
     * outside that window.
     */
    boolean isInPreparation = false;
    /**
     * Applied at each start through setRetreatEnabled, with no callback.
     */
    public boolean isRetreatEnabled = true;
    /**
     * When true, starting enables gesture mode instead of sending a start command with the
     * rectangle.
     */
    public boolean isGestureModeEnabled = false;
    private DJICompletionCallback mProcessCallback = new DJICompletionCallback() {
        public void onResult(DJIError djiError) {
        }
    };
    /**
     * Target rectangle in normalized coordinates. uploadMission requires its center, width and
     * height to lie in [0, 1].
     */
    public RectF rect;

    /**
     * Each constant carries an integer code that find maps back to the constant; codes 3 and 4
     * have no constant and resolve to Unknown.
     */
    public enum DJIActiveTrackMissionExecutionState {
        TargetLost(0),
        Tracking(1),
        TrackingWithLowConfidence(2),
        WaitingForConfirmation(5),
        CannotContinue(6),
        Unknown(255);
        
        private int value;

        private DJIActiveTrackMissionExecutionState(int i) {
            this.value = i;
        }

        public final boolean _equals(int i) {
            return this.value == i;
        }

        public final int value() {
            return this.value;
        }

        /**
         * Linear search over values(), which builds a new array on each call. Example: find(5)
         * returns WaitingForConfirmation, and find(3) falls back to Unknown.
         */
        public static DJIActiveTrackMissionExecutionState find(int v) {
            DJIActiveTrackMissionExecutionState ret = Unknown;
            for (int i = 0; i < DJIActiveTrackMissionExecutionState.values().length; i++) {
                if (DJIActiveTrackMissionExecutionState.values()[i]._equals(v)) {
                    ret = DJIActiveTrackMissionExecutionState.values()[i];
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Progress snapshot for a tracking mission. Its setters are package-private, so callers
     * outside this package can only read it.
     */
    public static class DJIActiveTrackMissionProgressStatus extends DJIMissionProgressStatus {
        private DJIActiveTrackMissionExecutionState executionState;
        private boolean isHuman;
        private RectF trackingRect;

        public DJIActiveTrackMissionProgressStatus() {
        }

        public DJIActiveTrackMissionProgressStatus(RectF trackingRect,
                                                   DJIActiveTrackMissionExecutionState executionState, boolean isHuman) {
            this.trackingRect = trackingRect;
            this.executionState = executionState;
            this.isHuman = isHuman;
        }

        public RectF getTrackingRect() {
            return this.trackingRect;
        }

        void setActiveTrackRect(RectF rect) {
            this.trackingRect = rect;
        }

        public boolean isHuman() {
            return this.isHuman;
        }

        public DJIActiveTrackMissionExecutionState getExecutionState() {
            return this.executionState;
        }

        void setExecutingState(DJIActiveTrackMissionExecutionState state) {
            this.executionState = state;
        }

        void setHumanDetected(boolean isHuman) {
            this.isHuman = isHuman;
        }
    }

    /**
     * Leaves rect null, so uploadMission fails with COMMON_PARAM_ILLEGAL unless rect is assigned
     * first.
     */
    DJIActiveTrackMission() {
        super(DJIMissionType.ActiveTrack);
    }

    /**
     * A tapped point becomes a zero-size rectangle. It passes validation when both coordinates are
     * in [0, 1], since a width and height of 0 are in range.
     */
    public DJIActiveTrackMission(PointF point) {
        this();
        this.rect = new RectF(point.x, point.y, point.x, point.y);
    }

    public DJIActiveTrackMission(RectF rect) {
        this();
        this.rect = rect;
    }

    /**
     * Sends the retreat setting with no callback, so its success or failure reaches no caller.
     */
    private void setActiveTrackMissionParams() {
        setRetreatEnabled(this.isRetreatEnabled, null);
    }

    // Sequence numbers run from 1 to 512 and then wrap around to 1.
    private int generateTrackSequence(int trackSequence) {
        // Any non-positive value, including the Integer.MIN_VALUE start value, also resets to 1.
        // Example: 512 gives 1, and 5 gives 6. Every result fits the short that the commands send.
        if (trackSequence >= 512 || trackSequence <= 0) {
            return 1;
        }
        return trackSequence + 1;
    }

    /**
     * PROFILE, and any mode without a case, map to HEADLESS_FOLLOW; SPOTLIGHT maps to HEAD_LOCK
     * and PARALLEL to FIXED_ANGLE. A null mode throws NullPointerException at the switch.
     */
    private TrackingMode convertModeToTrackingMode(ActiveTrackMode mode) {
        TrackingMode trackingMode = TrackingMode.HEADLESS_FOLLOW;
        switch (mode) {
            case PROFILE:
                return TrackingMode.HEADLESS_FOLLOW;
            case SPOTLIGHT:
                return TrackingMode.HEAD_LOCK;
            case PARALLEL:
                return TrackingMode.FIXED_ANGLE;
            default:
                return trackingMode;
        }
    }

    // A small current sequence after a large previous one counts as newer (wrap-around).
    private int compareTrackSequence(int preSequence, int curSequence) {
        if (preSequence == curSequence) {
            return 0;
        }
        // Example: previous 510 and current 3 give 1, because current is in 1..9 and previous is
        // in 503..512. Previous 100 and current 3 give -1. Any current greater than the previous
        // gives 1.
        if (curSequence <= preSequence) {
            return (curSequence <= 0 || curSequence >= 10 || preSequence <= 502 || preSequence > 512) ? -1 : 1;
        } else {
            return 1;
        }
    }

    /**
     * Sends 1 to enable and 0 to disable, with no callback, so the outcome is not observed.
     */
    void setTerrainFollow(boolean isTerrainFollowEnable) {
        new TrackParamSetter().setQuery(false).setParamType(TrackParamType.TRACK_TERRAIN_FOLLOW)
                .setValue(isTerrainFollowEnable ? 1 : 0).start((DataCallback) null);
    }

    /**
     * Only stores the mode; it reaches the aircraft at the next start made without gesture mode.
     */
    public void setMode(ActiveTrackMode mode) {
        this.trackingMode = convertModeToTrackingMode(mode);
    }

    /**
     * The gain passes through DJIMissionManager.normalize before sending; there is no callback.
     */
    void setFollowGain(float value) {
        new TrackParamSetter().setQuery(false).setParamType(TrackParamType.TRACK_FOLLOW_GAIN)
                .setValue(DJIMissionManager.normalize(value)).start((DataCallback) null);
    }

    /**
     * Pushes a TrackingMode straight to the aircraft. This differs from the public static
     * overload, which writes an ActiveTrackMode to the parameter cache.
     */
    private void setActiveTrackMode(TrackingMode mode, DataCallback callback) {
        new TrackParamSetter().setQuery(false).setParamType(TrackParamType.TRACK_MODE).setTrackingMode(mode).start(callback);
    }

    /**
     * Writes 0.5 when enabled and 0.0 when disabled, and reports through the given callback, which
     * may be null.
     */
    static void setRetreatEnabled(boolean enabled, final DJICompletionCallback callback) {
        new TrackParamSetter().setQuery(false).setParamType(TrackParamType.TRACK_BACKWARD)
                .setFloatValue(enabled ? 0.5f : 0.0f).start(new DataCallback() {
                    public void onSuccess(Object model) {
                        ProductChangeNotifier.invokeCallback(callback, null);
                    }

                    public void onFailure(DataException ex) {
                        ProductChangeNotifier.invokeCallback(callback, DJIError.getDJIError(ex));
                    }
                });
    }

    /**
     * Retargets tracking to a new point; each coordinate is normalized before sending and is not
     * checked against [0, 1] here.
     */
    static void moveActiveTrackRect(PointF point, final DJICompletionCallback callback) {
        new TrackTargetSetter().setTargetType(TargetType.CONCERN)
                .setPoint(DJIMissionManager.normalize(point.x), DJIMissionManager.normalize(point.y))
                .start(new DataCallback() {
                    public void onSuccess(Object model) {
                        ProductChangeNotifier.invokeCallback(callback, null);
                    }

                    public void onFailure(DataException ex) {
                        ProductChangeNotifier.invokeCallback(callback, DJIError.getDJIError(ex));
                    }
                });
    }

    /**
     * Reading a mission back is reported as COMMON_UNSUPPORTED.
     */
    @Override
    void downloadMission(final DJIMissionProgressHandler progressHandler,
                         final DJICompletionCallbackWith<DJIMission> result) {
        ProductChangeNotifier.invokeFailure(result, DJIError.COMMON_UNSUPPORTED);
    }

    private void onActiveTrackStarted() {
    }

    /**
     * Sends no target. It checks the product and the rectangle, calls
     * setMissionExecutionEnable(false), then writes 1 to both obstacle-avoidance config names. The
     * result callback gets the first error from these steps, or null.
     */
    @Override
    void uploadMission(DJIMissionProgressHandler progressHandler, final DJICompletionCallback result) {
        // Only the two listed models pass. When the check fails, the manager's executing mission
        // is cleared below.
        if (Util.checkProductConnection(new Model[]{Model.Phantom_4, Model.MavicPro}, result)) {
            if (checkActiveTrackMarker(this.rect)) {
                DJIMissionManager.setMissionExecutionEnable(false, new DJICompletionCallback() {
                    public void onResult(DJIError djiError) {
                        if (djiError != null) {
                            ProductChangeNotifier.invokeCallback(result, djiError);
                        } else {
                            ParamSetter paramSetter = new ParamSetter();
                            paramSetter.setParamNames("g_config.avoid_obstacle_limit_cfg.avoid_obstacle_enable_0",
                                    "g_config.avoid_obstacle_limit_cfg.user_avoid_enable_0");
                            // Both names get 1, in the same order as setParamNames.
                            paramSetter.setValues(new Integer[]{Integer.valueOf(1), Integer.valueOf(1)});
                            paramSetter.start(new DataCallback() {
                                public void onSuccess(Object o) {
                                    ProductChangeNotifier.invokeCallback(result, null);
                                }

                                public void onFailure(DataException de) {
                                    ProductChangeNotifier.invokeCallback(result,
                                            DJIError.getDJIError(de));
                                }
                            });
                        }
                    }
                });
            } else {
                ProductChangeNotifier.invokeCallback(result, DJIError.COMMON_PARAM_ILLEGAL);
            }
            return;
        }
        DJIMissionManager.getInstance().mCurrentExecutingMission = null;
    }

    /**
     * Logs each check result, then requires center x, center y, width and height all within [0,
     * 1]. Example: RectF(0.4, 0.4, 0.6, 0.7) has center (0.5, 0.55) and size 0.2 by 0.3, so it
     * passes; a center x of 1.1 fails. A null rect returns false.
     */
    private boolean checkActiveTrackMarker(RectF rect) {
        if (rect != null) {
            DJILogHelper.getInstance()
                    .LOGD(TAG,
                            "centerx: " +
                                    checkParams(rect.centerX()) + ", centery: " +
                                    checkParams(rect.centerY()) + ", widthh: " +
                                    checkParams(rect.width()) + ", height: " +
                                    checkParams(rect.height()), true, true);
            if (checkParams(rect.centerX()) &&
                    checkParams(rect.centerY()) &&
                    checkParams(rect.width()) &&
                    checkParams(rect.height())) {
                return true;
            }
        }
        return false;
    }

    private boolean checkParams(float value) {
        if (value < 0.0f || value > 1.0f) {
            return false;
        }
        return true;
    }

    /**
     * Blocks the calling thread for up to 10 seconds, until onPrepareGetResult reports or the wait
     * times out. The result callback gets null on success, the reported error, or COMMON_TIMEOUT.
     */
    @Override
    void startMissionExecution(final DJICompletionCallback result) {
        if (Util.checkProductConnection(new Model[]{Model.Phantom_4, Model.MavicPro}, result)) {
            // Any groundOrSky value other than 2 is reported as not in the air, and nothing is
            // sent.
            if (DataOsdGetPushCommon.getInstance().groundOrSky() != 2) {
                ProductChangeNotifier.invokeCallback(result,
                        DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_NOT_IN_THE_AIR);
                return;
            }
            setActiveTrackMissionParams();
            // The flag, sequence, latch and preset error must all be in place before any start
            // command goes out, so an early result is not missed.
            this.isInPreparation = true;
            this.trackSequence = generateTrackSequence(this.trackSequence);
            // Storing the sequence statically lets confirm, reject, pause, resume and stop tag
            // their commands for this track.
            sLatestPrepared = this.trackSequence;
            countDownLatch = new CountDownLatch(1);
            djiError = DJIError.COMMON_TIMEOUT;
            // In gesture mode the aircraft is asked to enable gestures instead of being given a
            // rectangle. A failure goes to the manager's finish callback, but the wait below still
            // ends only through onPrepareGetResult or the timeout.
            if (this.isGestureModeEnabled) {
                setActiveTrackGestureModeEnabled(true, new DJICompletionCallback() {
                    public void onResult(DJIError djiError) {
                        if (djiError != null) {
                            DJIActiveTrackMission.this.onActiveTrackFinished(djiError);
                        } else {
                            DJIActiveTrackMission.this.onActiveTrackStarted();
                        }
                    }
                });
            } else {
                // Turns gesture mode off without a callback, then sends the start command with the
                // mode code, the rectangle's center and size, and the sequence cast to short.
                setActiveTrackGestureModeEnabled(false, null);
                new TrackStartSetter().setMode(this.trackingMode.code())
                        .setRect(this.rect.centerX(), this.rect.centerY(), this.rect.width(), this.rect.height())
                        .setSequence((short) this.trackSequence).start((DataCallback) null);
            }
            Util.cdlAwait(countDownLatch, 10000);
            // Cleared here too, so a result that arrives after a timeout is ignored.
            this.isInPreparation = false;
            ProductChangeNotifier.invokeCallback(result, djiError);
            // isPaused is cleared only after a successful start.
            if (djiError == null) {
                this.isPaused = false;
            }
        }
    }

    /**
     * Stops tracking and waits up to 10 seconds for onStopGetResult. When gesture mode reads as
     * enabled, a CANCEL tagged with the latest sequence, or 0, is also sent.
     */
    @Override
    void stopMissionExecution(DJICompletionCallback result) {
        isInStop = true;
        countDownLatch = new CountDownLatch(1);
        djiError = DJIError.COMMON_TIMEOUT;
        getGestureModeEnabled(new DJICompletionCallbackWith<Boolean>() {
            public void onSuccess(Boolean enable) {
                if (enable.booleanValue()) {
                    new TrackControlSetter().setControlType(ControlType.CANCEL).setSequence((short) (DJIActiveTrackMission.sLatestPrepared != Integer.MIN_VALUE ? DJIActiveTrackMission.sLatestPrepared : 0)).start((DataCallback) null);
                }
            }

            public void onFailure(DJIError djiError) {
            }
        });
        // The STOP command is sent whatever the gesture-mode query returns.
        new TrackStopSetter().setStopType(StopType.STOP).start((DataCallback) null);
        Util.cdlAwait(countDownLatch, 10000);
        // Cleared after the wait, so a late stop result is ignored.
        isInStop = false;
        ProductChangeNotifier.invokeCallback(result, djiError);
    }

    /**
     * Pause is allowed only when the manager's last status is Tracking. A missing status or any
     * other state fails with MISSION_RESULT_FAILED without contacting the aircraft.
     */
    @Override
    void pauseMissionExecution(final DJICompletionCallback result) {
        if (DJIMissionManager.getInstance().mTrackingMissionProgressStatus == null) {
            ProductChangeNotifier.invokeCallback(result, DJIMissionManagerError.MISSION_RESULT_FAILED);
        } else if (DJIMissionManager.getInstance().mTrackingMissionProgressStatus.getExecutionState() !=
                DJIActiveTrackMissionExecutionState.Tracking) {
            ProductChangeNotifier.invokeCallback(result, DJIMissionManagerError.MISSION_RESULT_FAILED);
        } else {
            new TrackControlSetter().setControlType(ControlType.PAUSE)
                    .setSequence((short) (sLatestPrepared != Integer.MIN_VALUE ? sLatestPrepared : 0))
                    .start(new DataCallback() {
                        public void onFailure(DataException exception) {
                            ProductChangeNotifier.invokeCallback(result,
                                    DJIError.getDJIError(exception));
                        }

                        public void onSuccess(Object model) {
                            DJIActiveTrackMission.this.isPaused = true;
                            ProductChangeNotifier.invokeCallback(result, null);
                        }
                    });
        }
    }

    /**
     * Resume sends the CONFIRM control type with the latest sequence, and only after a successful
     * pause; otherwise it fails with MISSION_RESULT_FAILED.
     */
    @Override
    void resumeMissionExecution(final DJICompletionCallback result) {
        if (this.isPaused) {
            new TrackControlSetter().setControlType(ControlType.CONFIRM).setSequence((short) (sLatestPrepared != Integer.MIN_VALUE ? sLatestPrepared : 0))
                    .start(new DataCallback() {
                        public void onFailure(DataException exception) {
                            ProductChangeNotifier.invokeCallback(result,
                                    DJIError.getDJIError(exception));
                        }

                        public void onSuccess(Object model) {
                            DJIActiveTrackMission.this.isPaused = false;
                            ProductChangeNotifier.invokeCallback(result, null);
                        }
                    });
            return;
        }
        ProductChangeNotifier.invokeCallback(result, DJIMissionManagerError.MISSION_RESULT_FAILED);
    }

    /**
     * Receives the start outcome and acts only during startMissionExecution's wait: it stores null
     * or the error, then releases the latch. Later calls do nothing because the flag is cleared
     * here.
     */
    void onPrepareGetResult(boolean success, DJIError error) {
        if (this.isInPreparation) {
            if (success) {
                djiError = null;
            } else {
                djiError = error;
            }
            this.isInPreparation = false;
            Util.cdlCountDown(countDownLatch);
        }
    }

    /**
     * Same pattern as onPrepareGetResult, for stop, gated by isInStop.
     */
    void onStopGetResult(boolean success, DJIError error) {
        if (isInStop) {
            if (success) {
                djiError = null;
            } else {
                djiError = error;
            }
            isInStop = false;
            Util.cdlCountDown(countDownLatch);
        }
    }

    /**
     * Same pattern, for acceptConfirmation, gated by isInConfirm.
     */
    void onConfirmGetResult(boolean success, DJIError error) {
        if (isInConfirm) {
            if (success) {
                djiError = null;
            } else {
                djiError = error;
            }
            isInConfirm = false;
            Util.cdlCountDown(countDownLatch);
        }
    }

    /**
     * Same pattern, for rejectConfirmation, gated by isInReject.
     */
    void onRejectGetResult(boolean success, DJIError error) {
        if (isInReject) {
            if (success) {
                djiError = null;
            } else {
                djiError = error;
            }
            isInReject = false;
            Util.cdlCountDown(countDownLatch);
        }
    }

    /**
     * Reports the mission's end, with err or null, through the manager's finish callback.
     */
    final void onActiveTrackFinished(DJIError err) {
        DJIMissionManager.getInstance().invokeFinishCallback(err);
    }

    /**
     * Enabling is allowed only while the cached ActiveTrackMode is PROFILE. Any other mode fails
     * with MISSION_RESULT_MISSION_CONFLICT, and a failed mode read passes its error on. Disabling
     * writes false directly, with no mode check.
     */
    public void setActiveTrackGestureModeEnabled(final Boolean enable, final DJICompletionCallback callback) {
        if (enable.booleanValue()) {

            getActiveTrackMode(new DJICompletionCallbackWith<ActiveTrackMode>() {
                @Override
                public void onSuccess(ActiveTrackMode activeTrackMode) {
                    if (activeTrackMode.equals(ActiveTrackMode.PROFILE)) {
                        ParamInfo info = ParamKeys.createKey("ActiveTrackGestureModeEnabled");
                        DJISDKCache.getInstance().setValue(info, enable, Util.getDefaultSetCallback(callback));
                    } else {
                        ProductChangeNotifier.invokeCallback(callback,
                                DJIMissionManagerError.MISSION_RESULT_MISSION_CONFLICT);
                    }
                }

                @Override
                public void onFailure(DJIError djiError) {
                    ProductChangeNotifier.invokeCallback(callback, djiError);
                }
            });
        } else {
            ParamInfo info = ParamKeys.createKey("ActiveTrackGestureModeEnabled");
            DJISDKCache.getInstance().setValue(info, enable, Util.getDefaultSetCallback(callback));
        }
    }

    /**
     * Reads the cached gesture flag and casts it, so the cache must hold a Boolean under this key.
     */
    public static void getGestureModeEnabled(final DJICompletionCallbackWith<Boolean> with) {
        ParamInfo info = ParamKeys.createKey("ActiveTrackGestureModeEnabled");
        DJISDKCache.getInstance().getValue(info, new ParamValueCallback() {
            @Override
            public void onFails(DJIError djiError) {
                ProductChangeNotifier.invokeFailure(with, djiError);
            }

            @Override
            public void onSuccess(ParamValue paramValue) {
                ProductChangeNotifier.invokeSuccess(with,
                        (Boolean) paramValue.getData());
            }
        });
    }

    /**
     * Valid only while the manager's last status is WaitingForConfirmation. The blocking part runs
     * on the manager's handler thread, so the caller returns at once, and completion later gets
     * null, the reported error or COMMON_TIMEOUT.
     */
    public static void rejectConfirmation(final DJICompletionCallback completion) {
        if (Util.checkProductConnection(new Model[]{Model.Phantom_4, Model.MavicPro}, completion)) {
            if (DJIMissionManager.getInstance().mTrackingMissionProgressStatus == null ||
                    DJIMissionManager.getInstance().mTrackingMissionProgressStatus.getExecutionState() !=
                    DJIActiveTrackMissionExecutionState.WaitingForConfirmation) {
                ProductChangeNotifier.invokeCallback(completion, DJIMissionManagerError.MISSION_RESULT_FAILED);
            } else {
                DJIMissionManager.getInstance().mMissionManagerHandler.post(new Runnable() {
                    public void run() {
                        // The sequence is read when the runnable runs on the handler thread, not
                        // when the method is called.
                        short trackSeq = (short) (DJIActiveTrackMission.sLatestPrepared != Integer.MIN_VALUE ? DJIActiveTrackMission.sLatestPrepared : 0);
                        // The flag, latch and preset error are set before CANCEL is sent, so
                        // onRejectGetResult can catch an early reply.
                        DJIActiveTrackMission.isInReject = true;
                        DJIActiveTrackMission.countDownLatch = new CountDownLatch(1);
                        DJIActiveTrackMission.djiError = DJIError.COMMON_TIMEOUT;
                        new TrackControlSetter().setControlType(ControlType.CANCEL).setSequence(trackSeq).start((DataCallback) null);
                        Util.cdlAwait(DJIActiveTrackMission.countDownLatch, 10000);
                        DJIActiveTrackMission.isInReject = false;
                        ProductChangeNotifier.invokeCallback(completion, DJIActiveTrackMission.djiError);
                    }
                });
            }
        }
    }

    /**
     * Checks only that the aircraft is in the air (groundOrSky 2), not the execution state. It
     * then sends CONFIRM on the manager's handler thread and waits up to 10 seconds for
     * onConfirmGetResult.
     */
    public static void acceptConfirmation(final DJICompletionCallback completion) {
        if (Util.checkProductConnection(new Model[]{Model.Phantom_4, Model.MavicPro}, completion)) {
            if (DataOsdGetPushCommon.getInstance().groundOrSky() != 2) {
                ProductChangeNotifier.invokeCallback(completion, DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_NOT_IN_THE_AIR);
            } else {
                DJIMissionManager.getInstance().mMissionManagerHandler.post(new Runnable() {
                    public void run() {
                        short trackSeq = (short) (DJIActiveTrackMission.sLatestPrepared != Integer.MIN_VALUE ? DJIActiveTrackMission.sLatestPrepared : 0);
                        DJIActiveTrackMission.isInConfirm = true;
                        DJIActiveTrackMission.countDownLatch = new CountDownLatch(1);
                        DJIActiveTrackMission.djiError = DJIError.COMMON_TIMEOUT;
                        new TrackControlSetter().setControlType(ControlType.CONFIRM).setSequence(trackSeq).start((DataCallback) null);
                        Util.cdlAwait(DJIActiveTrackMission.countDownLatch, 10000);
                        DJIActiveTrackMission.isInConfirm = false;
                        ProductChangeNotifier.invokeCallback(completion, DJIActiveTrackMission.djiError);
                    }
                });
            }
        }
    }

    /**
     * Runs camera preparation on a new thread because prepareForVisionMission blocks for up to 10
     * seconds. Completion gets the first failing step's error, or null.
     */
    public static void setRecommendedConfiguration(final DJICompletionCallback completion) {
        new Thread(new Runnable() {
            public void run() {
                DJIActiveTrackMission.errorForRecommandSetting = DJIActiveTrackMission.prepareForVisionMission();
                if (DJIActiveTrackMission.errorForRecommandSetting != null) {
                    ProductChangeNotifier.invokeCallback(completion,
                            DJIActiveTrackMission.errorForRecommandSetting);
                } else {
                    ProductChangeNotifier.invokeCallback(completion, null);
                }
            }
        }).start();
    }

    /**
     * Resets the stored error and creates a fresh latch before starting the chain, then blocks
     * until a step fails or prepareGimbalMode ends the chain. If the wait times out with no
     * failure stored, the result is null.
     */
    static DJIError prepareForVisionMission() {
        mPrepareCameraError = null;
        mVisionPrepareCDL = new CountDownLatch(1);
        prepareForVisual();
        Util.cdlAwait(mVisionPrepareCDL, 10000);
        return mPrepareCameraError;
    }

    /**
     * Clears the change flag so this run records only its own changes, then starts with the
     * record-mode step.
     */
    private static void prepareForVisual() {
        mCameraSettingChange = false;
        prepareRecordMode();
    }

    /**
     * When the camera is already in RECORD mode, the chain goes straight to prepareAutoMode and
     * skips the AE unlock step. Otherwise a successful mode change leads to prepareAEUnLock
     * through the handler.
     */
    private static void prepareRecordMode() {
        if (DataCameraGetPushStateInfo.getInstance().getMode() == DataCameraGetMode.MODE.RECORD) {
            prepareAutoMode();
        } else {
            CameraModeSetter.getInstance().setMode(DataCameraGetMode.MODE.RECORD).start(new DataCallback() {
                public void onSuccess(Object model) {
                    DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_REC, 0, 0).sendToTarget();
                }

                public void onFailure(DataException ex) {
                    DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                    DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_REC, 1, 0).sendToTarget();
                }
            });
        }
    }

    /**
     * Each step has this shape: if the camera already has the wanted value, it calls the next step
     * directly; otherwise it sends the change and lets the handler continue on the reply, storing
     * the error first on failure.
     */
    static void prepareAutoMode() {
        boolean alreadyP = DataCameraGetPushShotParams.getInstance().getExposureMode() == ExposureMode.P;
        if (alreadyP) {
            prepareEV();
        } else {
            new ExposureModeSetter().setExposureMode(ExposureMode.P.value()).start(new DataCallback() {
                public void onSuccess(Object model) {
                    DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_AUTOMODE, 0, 0));
                }

                public void onFailure(DataException ex) {
                    DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                    DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_AUTOMODE, 1, 0));
                }
            });
        }
    }

    /**
     * Unlocks exposure only if it is locked; either way the chain reaches prepareAutoMode.
     */
    static void prepareAEUnLock() {
        if (DataCameraGetPushShotParams.getInstance().isAELock()) {
            AeLockSetter.getInstance().setLock(false).start(new DataCallback() {
                public void onSuccess(Object model) {
                    DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_AEUNLOCK, 0, 0));
                }

                public void onFailure(DataException ex) {
                    DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                    DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_AEUNLOCK, 1, 0));
                }
            });
        } else {
            prepareAutoMode();
        }
    }

    /**
     * Sets white balance to auto with temperature and tint 0; success continues with picture
     * style, filter and quick playback.
     */
    private static void prepareWBAuto() {
        new WhiteBalanceSetter().setAuto().setTemperature(0).setTint(0).start(new DataCallback() {
            public void onSuccess(Object model) {
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_WBAUTO, 0, 0));
            }

            public void onFailure(DataException ex) {
                DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_WBAUTO, 1, 0));
            }
        });
    }

    /**
     * Compares the current exposure compensation with 16 and writes 16 only when they differ;
     * quick playback follows in both paths.
     */
    static void prepareEV() {
        if (DataCameraGetPushShotParams.getInstance().getExposureCompensation() == 16) {
            prepareQuickPlayBack();
        } else {
            new CameraParamSetter().setKeyName("ExposureCompensation").setValue(16).start(new DataCallback() {
                public void onSuccess(Object model) {
                    DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_EV, 0, 0));
                }

                public void onFailure(DataException ex) {
                    DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                    DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_EV, 1, 0));
                }
            });
        }
    }

    /**
     * Sends one parameter block naming the contrast, saturation and sharpness keys, without
     * checking the current values; success moves on to prepareFilter.
     */
    static void preparePicStyle() {
        PicStyleSetter picStyleSetter = new PicStyleSetter();
        picStyleSetter.setParams(new byte[]{(byte) 3, (byte) SettingKey.SetContrast.cmdId(), (byte) 1, (byte) 0,
                (byte) SettingKey.SetSaturation.cmdId(), (byte) 1, (byte) 0, (byte) SettingKey.SetSharpe.cmdId(), (byte) 1, (byte) 0});
        picStyleSetter.start(new DataCallback() {
            public void onSuccess(Object model) {
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_PICSTYLE, 0, 0));
            }

            public void onFailure(DataException ex) {
                DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_PICSTYLE, 1, 0));
            }
        });
    }

    /**
     * Writes 0 to the digital filter unconditionally; success moves on to prepareQuickPlayBack.
     */
    static void prepareFilter() {
        new CameraParamSetter().setKey(SettingKey.SetDigitalFilter).setValue(0).start(new DataCallback() {
            public void onSuccess(Object model) {
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_FILTER, 0, 0));
            }

            public void onFailure(DataException ex) {
                DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_FILTER, 1, 0));
            }
        });
    }

    /**
     * Skips ahead when quick playback is off or its time is already 0. Otherwise it sets the time
     * to 0 on the shared QuickPlayBackSetter before starting it.
     */
    static void prepareQuickPlayBack() {
        if (!DataCameraGetPushStateInfo.getInstance().getFastPlayBackEnabled() ||
                DataCameraGetPushStateInfo.getInstance().getFastPlayBackTime() == 0) {
            prepareGimbalMode();
            return;
        }
        QuickPlayBackSetter.getInstance().setTime((byte) 0);
        QuickPlayBackSetter.getInstance().start(new DataCallback() {
            public void onSuccess(Object model) {
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_QPB, 0, 0));
            }

            public void onFailure(DataException ex) {
                DJIActiveTrackMission.mPrepareCameraError = DJIError.getDJIError(ex);
                DJIActiveTrackMission.mHandler.sendMessage(DJIActiveTrackMission.mHandler.obtainMessage(DJIActiveTrackMission.MSG_ID_PREPARE_QPB, 1, 0));
            }
        });
    }

    /**
     * Final step: requests YawFollow if the gimbal is in another mode, without waiting for a
     * reply, then releases the preparation latch. mCameraSettingChange ends false in every path.
     */
    static void prepareGimbalMode() {
        if (DataGimbalGetPushParams.getInstance().getMode() != DataGimbalControl.MODE.YawFollow) {
            mCameraSettingChange = true;
            DataSpecialControl.getInstance().setGimbalMode(DataGimbalControl.MODE.YawFollow).start(20L);
        }
        if (mCameraSettingChange) {
            mCameraSettingChange = false;
        }
        Util.cdlCountDown(mVisionPrepareCDL);
    }

    /**
     * Reads ActiveTrackMode from the parameter cache and casts it; a cache failure goes to
     * onFailure.
     */
    public static void getActiveTrackMode(final DJICompletionCallbackWith<ActiveTrackMode> with) {
        ParamInfo info = ParamKeys.createKey("ActiveTrackMode");
        DJISDKCache.getInstance().getValue(info, new ParamValueCallback() {
            @Override
            public void onFails(DJIError djiError) {
                ProductChangeNotifier.invokeFailure(with, djiError);
            }

            @Override
            public void onSuccess(ParamValue paramValue) {
                ProductChangeNotifier.invokeSuccess(with, (ActiveTrackMode) paramValue.getData());
            }
        });
    }

    /**
     * Refuses to change the mode while gesture mode is on, failing with
     * MISSION_RESULT_MISSION_CONFLICT; a failed gesture-flag read passes its error on.
     */
    public static void setActiveTrackMode(final ActiveTrackMode activeTrackMode, final DJICompletionCallback callback) {
        getGestureModeEnabled(new DJICompletionCallbackWith<Boolean>() {
            @Override
            public void onSuccess(Boolean enable) {
                if (enable) {
                    ProductChangeNotifier.invokeCallback(callback,
                            DJIMissionManagerError.MISSION_RESULT_MISSION_CONFLICT);
                } else {
                    ParamInfo info = ParamKeys.createKey("ActiveTrackMode");
                    DJISDKCache.getInstance().setValue(info, activeTrackMode,
                            Util.getDefaultSetCallback(callback));
                }
            }

            @Override
            public void onFailure(DJIError djiError) {
                ProductChangeNotifier.invokeCallback(callback, djiError);
            }
        });
    }

    /**
     * Same cache-read pattern as the gesture flag, under its own key.
     */
    public static void getGPSAssistantEnabled(final DJICompletionCallbackWith<Boolean> with) {
        ParamInfo info = ParamKeys.createKey("ActiveTrackGPSAssistantEnabled");
        DJISDKCache.getInstance().getValue(info, new ParamValueCallback() {
            @Override
            public void onFails(DJIError djiError) {
                ProductChangeNotifier.invokeFailure(with, djiError);
            }

            @Override
            public void onSuccess(ParamValue paramValue) {
                ProductChangeNotifier.invokeSuccess(with, (Boolean) paramValue.getData());
            }
        });
    }

    /**
     * Unlike the gesture and mode setters, this setter checks for a null callback itself before
     * reporting.
     */
    public static void setGPSAssistantEnabled(Boolean enable, final DJICompletionCallback callback) {
        ParamInfo info = ParamKeys.createKey("ActiveTrackGPSAssistantEnabled");
        DJISDKCache.getInstance().setValue(info, enable, new ParamCallback() {
            @Override
            public void onFails(DJIError djiError) {
                if (callback != null) {
                    ProductChangeNotifier.invokeCallback(callback,
                            djiError);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    ProductChangeNotifier.invokeCallback(callback, null);
                }
            }
        });
    }

    public static void getCircularSpeed(final DJICompletionCallbackWith<Float> with) {
        ParamInfo info = ParamKeys.createKey("ActiveTrackCircularSpeed");
        DJISDKCache.getInstance().getValue(info, new ParamValueCallback() {
            @Override
            public void onFails(DJIError djiError) {
                ProductChangeNotifier.invokeFailure(with, djiError);
            }

            @Override
            public void onSuccess(ParamValue paramValue) {
                ProductChangeNotifier.invokeSuccess(with, (Float) paramValue.getData());
            }
        });
    }

    /**
     * Writes the speed as given, with no range check here; a null callback is allowed.
     */
    public static void setCircularSpeed(Float speed, final DJICompletionCallback callback) {
        ParamInfo info = ParamKeys.createKey("ActiveTrackCircularSpeed");
        DJISDKCache.getInstance().setValue(info, speed, new ParamCallback() {
            @Override
            public void onFails(DJIError djiError) {
                if (callback != null) {
                    ProductChangeNotifier.invokeCallback(callback,
                            djiError);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    ProductChangeNotifier.invokeCallback(callback, null);
                }
            }
        });
    }

    /**
     * NORMAL maps to null, meaning no error; any status without a case maps to COMMON_UNKNOWN.
     */
    static DJIError getDJIError(TrackExceptionStatus status) {
        switch (status) {
            case NONE_IMAGE:
                return DJIMissionManagerError.MISSION_RESULT_NO_VIDEO_FEED;
            case INVALID_SPEED:
                return DJIMissionManagerError.MISSION_RESULT_VISION_DATA_ABNORMAL;
            case LOW_FRAME:
                return DJIMissionManagerError.MISSION_RESULT_VIDEO_FRAMERATE_TOO_LOW;
            case NFZ:
                return DJIMissionManagerError.MISSION_RESULT_REACH_FLIGHT_LIMITATION;
            case NORMAL:
                return null;
            case LOST_TIMEOUT:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_TARGET_LOST;
            default:
                return DJIError.COMMON_UNKNOWN;
        }
    }

    /**
     * NONE maps to null, each listed exception gets its own mission-manager error, and any other
     * value maps to COMMON_UNKNOWN. A null status throws NullPointerException at the switch.
     */
    static DJIError getDJIError(TrackException status) {
        switch (status) {
            case NONE:
                return null;
            case SHAKE:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_TARGET_SHAKING;
            case LOW_DETECT:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_TARGET_LOW_CONFIDENCE;
            case TOO_HIGH:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_TARGET_TOO_HIGH;
            case OBSTACLE:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_OBSTACLE_DETECTED;
            case PITCH_LOW:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_GIMBAL_PITCH_TOO_LOW;
            case TOO_FAR:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_TARGET_TOO_FAR;
            case TOO_CLOSE:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_TARGET_TOO_CLOSE;
            case DRONE_TOO_HIGH:
                return DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_ALTITUDE_TOO_HIGH;
            case DRONE_TOO_LOW:
                return DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_ALTITUDE_TOO_LOW;
            case TOO_SMALL:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_RECT_TOO_SMALL;
            case TOO_LARGE:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_RECT_TOO_LARGE;
            case NO_FEATURE:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_TARGET_NOT_ENOUGH_FEATURE;
            case RC_HALT:
                return DJIMissionManagerError.MISSION_RESULT_TRACKING_PAUSED_BY_USER;
            default:
                return DJIError.COMMON_UNKNOWN;
        }
    }
}
