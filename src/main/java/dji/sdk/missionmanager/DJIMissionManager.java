/*
 * Relays mission commands from the app to whichever mission is current, and turns pushes from the
 * flight controller, vision system, gimbal, remote controller and camera into progress and finish
 * callbacks. Commands (prepare, start, stop, pause, resume and download) are posted to one private
 * HandlerThread, so they run one at a time in the order they were posted. Each command goes to the
 * custom mission while a custom mission is executing, otherwise to the current mission, and in
 * most commands otherwise to a mission built from the type of the last waypoint-info push. The
 * push handlers only receive data after getInstance registers the singleton with the EventBus.
 * They share mutable state such as the last flight mode, the last remote-controller mode and
 * per-mission status objects, and they call invokeFinishCallback when a mission ends.
 * prepareMission has to come before startMissionExecution, because start answers
 * COMMON_PARAM_ILLEGAL while no mission is current.
 */
package dji.sdk.missionmanager;

import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;

import dji.common.error.DJIError;
import dji.common.error.DJIMissionManagerError;
import dji.common.flightcontroller.DJIFlightControllerFlightMode;
import dji.common.product.Model;
import dji.common.util.DJICommonCallbacks;
import dji.common.util.MultiModeEnabledUtil;
import dji.internal.analytics.listener.DJIMissionManagerEventListener;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.log.DJILog;
import dji.log.DJILogHelper;
import dji.logic.album.model.DJIAlbumFileInfo;
import dji.logic.check.ProductSupportChecker;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.manager.P3.ProductTypeManager;
import dji.midware.data.model.P3.DataCameraGetPushCurPanoFileName;
import dji.midware.data.model.P3.DataEyeGetPushException;
import dji.midware.data.model.P3.DataEyeGetPushPointState;
import dji.midware.data.model.P3.DataEyeGetPushTrackStatus;
import dji.midware.data.model.P3.DataEyePointCommand;
import dji.midware.data.model.P3.DataFlycDownloadWayPointMissionMsg;
import dji.midware.data.model.P3.DataFlycGetPushWayPointMissionCurrentEvent;
import dji.midware.data.model.P3.DataFlycGetPushWayPointMissionInfo;
import dji.midware.data.model.P3.DataFlycNavigationSwitch;
import dji.midware.data.model.P3.DataFlycWayPointMissionSwitch;
import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.data.model.P3.DataRcGetPushParams;
import dji.midware.sockets.P3.SocketConnection;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.missionmanager.missionstep.DJIMissionStep;
import dji.sdk.products.DJIAircraft;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdk.util.DJIVector;
import dji.sdk.util.DirectionCalculate;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.cache.CacheKey;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;
import dji.sdksharedlib.keys.ParamKeys;
import dji.thirdparty.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Extends DJIBaseComponent but keeps its own static singleton. destroy tears that singleton down,
 * and the next getInstance builds a new one with a new thread and fresh state.
 */
public class DJIMissionManager extends DJIBaseComponent {
    static boolean needRepeat;
    static boolean needReupload;
    static int reuploadCache;
    static int reuploadMark;
    static boolean uploadAck;
    private static final String TAG = "DJIMissionManager";
    static final String STR_CFG_BRAKE = "g_config.avoid_obstacle_limit_cfg.avoid_obstacle_enable_0";
    static final String STR_CFG_BRAKE_USER = "g_config.avoid_obstacle_limit_cfg.user_avoid_enable_0";
    private static DJIWaypointMission mDownloadWPMission = null;
    private static DJIMissionManager mInstance = null;
    /**
     * Shared command object for opening or closing the ground-station navigation mode.
     * setMissionExecutionEnable sets its command just before each start, so every caller writes
     * into this same object.
     */
    static DataFlycNavigationSwitch mGsSwitch = DataFlycNavigationSwitch.getInstance();
    private static DataFlycWayPointMissionSwitch mMissionSwitch = DataFlycWayPointMissionSwitch.getInstance();
    /**
     * App-facing finish callback. invokeFinishCallback skips it while a custom mission is
     * executing.
     */
    private DJICommonCallbacks.DJICompletionCallback finishedCallback;
    private DJICommonCallbacks.DJICompletionCallback internalCallback;
    /**
     * One static analytics listener shared by the whole class. Every notification site checks it
     * for null first, so leaving it unset only silences analytics.
     */
    static DJIMissionManagerEventListener eventCollector = null;
    /**
     * Last waypoint status built from a type-1 push. When waypoint mode ends with a finish event,
     * the flight-mode handler marks it reached and sends it again.
     */
    private DJIWaypointMission.DJIWaypointMissionStatus waypointMissionStatus;
    /**
     * Vision status of the previous exception push. It stays null until the first push, so that
     * first push can trigger neither a start transition nor an end transition.
     */
    private DataEyeGetPushException.AircraftVisionStatus currentVisionStatus;
    static boolean inProcess = false;
    private HandlerThread mMissionManagerThread;
    private int mCurTakenNumber;
    private int mCurSavedNumber;
    private int mTotalNumber;
    /**
     * Time in milliseconds of the last gesture-mode disable. It limits that cache write to at most
     * once per second.
     */
    private long lastDisableGestureTime;
    private long lastTimeStamp;
    private DJICustomMission.DJICustomMissionProgressStatus mCustomMissionProgressStatus;
    /**
     * Mission type of the latest waypoint-info push that was handled. It is written only while a
     * progress callback is set.
     */
    private int mLastPushMissionType;
    /**
     * Latest status built from a waypoint-info push. When a hotpoint, follow-me or waypoint mode
     * ends without a user stop, its error becomes the finish result, and that result is null if no
     * status exists yet.
     */
    private DJIMission.DJIMissionProgressStatus mMissionProgressStatus;
    /**
     * Created lazily by the vision push handlers and then reused for every update, so listeners
     * receive the same object each time with its fields rewritten.
     */
    DJIActiveTrackMission.DJIActiveTrackMissionProgressStatus mTrackingMissionProgressStatus;
    DJITapFlyMission.DJITapFlyMissionProgressStatus mPointingMissionExecutingStatus;
    /**
     * Flight mode of the previous OSD push. It is compared with the new mode to detect the moment
     * a mission mode ends.
     */
    private DJIFlightControllerFlightMode mLastFlycState;
    /**
     * Set by prepareMission. While it is null, the stop and resume commands fall back to a mission
     * built from the push type.
     */
    DJIMission mCurrentExecutingMission;
    public boolean isMissionReadyToExecute;
    /**
     * Set only when the prepared mission is a DJICustomMission. Commands and downloads use it only
     * while mIsCustomMissionExecuting is true.
     */
    DJICustomMission mCustomMission;
    /**
     * Starts as true. Each OSD push then sets it from groundOrSky, where only the value 2 counts
     * as flying.
     */
    private boolean isFlying;
    /**
     * Flight mode from the latest OSD push. It is null until the first push, and downloadMission
     * treats null like a non-mission mode and fails unless the push type is follow-me.
     */
    DJIFlightControllerFlightMode mFlightState;
    /**
     * When this is true and mCustomMission is set, commands go to the custom mission, progress is
     * wrapped in a custom status, and the public finish callback is skipped.
     */
    public boolean mIsCustomMissionExecuting;
    /**
     * Execution-state value of the previous waypoint push. It is -1 before any push and
     * prepareMission resets it. It is used to spot the curve-turning-to-curve-moving transition
     * and the moment a mission leaves initializing.
     */
    private int mLastWPExecStateValue;
    /**
     * Target waypoint index of the previous push. Outside curve states, a change in this index
     * marks a waypoint as reached.
     */
    private int mLastWPTargetWP;
    /**
     * Waypoint count used to bound the target index. It starts at 100, and prepareMission sets it
     * to -1. A value above 99 is what makes the waypoint handler ask the aircraft for the real
     * count when no waypoint mission is current.
     */
    int mExecutingWPNum;
    /**
     * Last gimbal angles forwarded, in degrees. They start at Float.MIN_VALUE, the smallest
     * positive float, which a scaled reading will hardly ever equal, so the first reading during a
     * vision mission is normally forwarded.
     */
    private float mGimbalPitch;
    private float mGimbalRoll;
    private float mGimbalYaw;
    private float mGimbalYawAngle;
    /**
     * Set once the remote-controller mode changes after the first RC push, and cleared only by
     * startMissionExecution. While it is set, mission ends are reported as
     * MISSION_RESULT_USER_STOPPED instead of the device error.
     */
    boolean isRCFlightModeChanged;
    private int mLastSavedNum;
    MissionProgressStatusCallback mMissionProgressStatusCallback;
    /**
     * Rebuilt when the taken count returns to 1, so each panorama run starts from fresh counts.
     */
    private DJIPanoramaMission.DJIPanoramaMissionStatus mPanoramaMissionStatus;
    /**
     * ActiveTrack state of the previous track push. It is used to detect when the state leaves
     * WaitingForConfirmation.
     */
    private DJIActiveTrackMission.DJIActiveTrackMissionExecutionState mLastExecutionState;
    /**
     * -1 until the first remote-controller push, so that first push never counts as a mode change.
     */
    private int lastRcMode;
    /**
     * Bound to the looper of the single mission thread. Tasks posted here run one after another in
     * posting order, off the caller's thread.
     */
    Handler mMissionManagerHandler;

    /**
     * Receives each progress status. That includes null for an unknown push type, and the custom
     * wrapper status while a custom mission runs.
     */
    public interface MissionProgressStatusCallback {
        void missionProgressStatus(DJIMission.DJIMissionProgressStatus progressStatus);
    }

    /**
     * The bounds are strict, so the poles and the ±180 meridian are rejected. For example, (90.0,
     * 10.0) returns false and (45.5, 179.9) returns true. NaN fails every comparison and is
     * rejected as well.
     */
    public static boolean checkValidGPSCoordinate(double coordinateLattitude, double coordinateLongitude) {
        return coordinateLattitude > -90.0D && coordinateLattitude < 90.0D && coordinateLongitude > -180.0D && coordinateLongitude < 180.0D;
    }

    /**
     * Replaces the single static listener, so a later call overwrites an earlier one for the whole
     * class.
     */
    public void setMissionManagerEventListener(DJIMissionManagerEventListener event) {
        eventCollector = event;
    }

    public void removeMissionManagerEventListener(DJIMissionManagerEventListener event) {
        eventCollector = null;
    }

    /**
     * Creates the singleton lazily under the class lock and registers it with the default
     * EventBus, which is how the onEventBackgroundThread handlers begin to receive pushes.
     * onDestroy undoes both steps.
     */
    public static synchronized DJIMissionManager getInstance() {
        if(mInstance == null) {
            mInstance = new DJIMissionManager();
            EventBus.getDefault().register(mInstance);
        }

        return mInstance;
    }

    /**
     * Unlike the finished callback, this callback is called by invokeFinishCallback even while a
     * custom mission executes.
     */
    public void setInternalCallback(DJICommonCallbacks.DJICompletionCallback callback) {
        this.internalCallback = callback;
    }

    public void setMissionExecutionFinishedCallback(DJICommonCallbacks.DJICompletionCallback callback) {
        this.finishedCallback = callback;
    }

    public DJIMission getCurrentExecutingMission() {
        return this.mCurrentExecutingMission;
    }

    public DJICommonCallbacks.DJICompletionCallback getFinishedCallback() {
        return this.finishedCallback;
    }

    public void setMissionProgressStatusCallback(MissionProgressStatusCallback callback) {
        this.mMissionProgressStatusCallback = callback;
    }

    public MissionProgressStatusCallback getMissionProgressStatusCallback() {
        return this.mMissionProgressStatusCallback;
    }

    /**
     * Maps a flight-controller result code to an error. Code 0 maps to null, which means success.
     * Codes without a case, such as 14 or 239, fall to MISSION_RESULT_UNKNOWN, as does 255
     * explicitly. Codes 15 and 209 both give NAVIGATION_IS_NOT_OPEN, and codes 12 and 233 both
     * give WAYPOINT_UPLOADING.
     */
    public static DJIMissionManagerError getDJIErrorByCode(int code) {
        DJIMissionManagerError error = null;
        switch(code) {
            // Only code 0 yields null, and callers pass that null on as success. Code 1 yields
            // MISSION_RESULT_BEGAN, which is a non-null error.
            case 0:
                error = null;
                break;
            case 1:
                error = DJIMissionManagerError.MISSION_RESULT_BEGAN;
                break;
            case 2:
                error = DJIMissionManagerError.MISSION_RESULT_CANCELED;
                break;
            case 3:
                error = DJIMissionManagerError.MISSION_RESULT_FAILED;
                break;
            case 4:
                error = DJIMissionManagerError.MISSION_RESULT_TIMEOUT;
                break;
            case 5:
                error = DJIMissionManagerError.MISSION_RESULT_MODE_ERROR;
                break;
            case 6:
                error = DJIMissionManagerError.MISSION_RESULT_GPS_NOT_READY;
                break;
            case 7:
                error = DJIMissionManagerError.MISSION_RESULT_MOTOR_NOT_START;
                break;
            case 8:
                error = DJIMissionManagerError.MISSION_RESULT_TAKEOFF;
                break;
            case 9:
                error = DJIMissionManagerError.MISSION_RESULT_IS_FLYING;
                break;
            case 10:
                error = DJIMissionManagerError.MISSION_RESULT_NOT_AUTO_MODE;
                break;
            case 11:
                error = DJIMissionManagerError.MISSION_RESULT_UPLOAD_WAYPOINT_NUM_MAX_LIMIT;
                break;
            case 12:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_UPLOADING;
                break;
            case 13:
                error = DJIMissionManagerError.MISSION_RESULT_KEY_LEVEL_LOW;
                break;
            case 15:
                error = DJIMissionManagerError.MISSION_RESULT_NAVIGATION_IS_NOT_OPEN;
                break;
            case 160:
                error = DJIMissionManagerError.MISSION_RESULT_TOO_CLOSE_TO_HOMEPOINT;
                break;
            case 161:
                error = DJIMissionManagerError.MISSION_RESULT_IOC_TYPE_UNKNOWN;
                break;
            case 162:
                error = DJIMissionManagerError.MISSION_RESULT_HOMEPOINT_VALUE_INVALID;
                break;
            case 163:
                error = DJIMissionManagerError.MISSION_RESULT_HOMEPOINT_LOCATION_INVALID;
                break;
            case 166:
                error = DJIMissionManagerError.MISSION_RESULT_HOMEPOINT_DIRECTION_UNKNOWN;
                break;
            case 169:
                error = DJIMissionManagerError.MISSION_RESULT_HOMEPOINT_PAUSED;
                break;
            case 170:
                error = DJIMissionManagerError.MISSION_RESULT_HOMEPOINT_NOT_PAUSED;
                break;
            case 176:
                error = DJIMissionManagerError.MISSION_RESULT_FOLLOWME_DISTANCE_TOO_LARGE;
                break;
            case 177:
                error = DJIMissionManagerError.MISSION_RESULT_FOLLOWME_DISCONNECT_TIME_TOOLONG;
                break;
            case 178:
                error = DJIMissionManagerError.MISSION_RESULT_FOLLOWME_GIMBAL_PITCH_ERROR;
                break;
            case 192:
                error = DJIMissionManagerError.MISSION_RESULT_ALTITUDE_TOO_HIGH;
                break;
            case 193:
                error = DJIMissionManagerError.MISSION_RESULT_ALTITUDE_TOO_LOW;
                break;
            case 194:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_RADIUS_INVALID;
                break;
            case 195:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_SPEED_TOO_LARGE;
                break;
            case 196:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_ENTRYPOINT_INVALID;
                break;
            case 197:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_HEADING_MODE_INVALID;
                break;
            case 198:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_RESUME_FAILED;
                break;
            case 199:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_RADIUS_OVERLIMITED;
                break;
            case 200:
                error = DJIMissionManagerError.MISSION_RESULT_UNSUPPORTED_NAVIGATION_FOR_THE_PRODUCT;
                break;
            case 201:
                error = DJIMissionManagerError.MISSION_RESULT_DISTANCE_FROM_MISSION_TARGET_TOO_LONG;
                break;
            case 202:
                error = DJIMissionManagerError.MISSION_RESULT_IN_NOVICE_MODE;
                break;
            case 208:
                error = DJIMissionManagerError.MISSION_RESULT_RC_MODE_ERROR;
                break;
            case 209:
                error = DJIMissionManagerError.MISSION_RESULT_NAVIGATION_IS_NOT_OPEN;
                break;
            case 210:
                error = DJIMissionManagerError.MISSION_RESULT_IOC_WORKING;
                break;
            case 211:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_NOT_INIT;
                break;
            case 212:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_NOT_EXIST;
                break;
            case 213:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_CONFLICT;
                break;
            case 214:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_ESTIMATE_TIME_TOO_LONG;
                break;
            case 215:
                error = DJIMissionManagerError.MISSION_RESULT_HIGH_PRIORITY_MISSION_EXECUTING;
                break;
            case 216:
                error = DJIMissionManagerError.MISSION_RESULT_GPS_SIGNAL_WEAK;
                break;
            case 217:
                error = DJIMissionManagerError.MISSION_RESULT_LOW_BATTERY;
                break;
            case 218:
                error = DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_NOT_IN_THE_AIR;
                break;
            case 219:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_PARAM_INVALID;
                break;
            case 220:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_CONDITION_NOT_SATISFIED;
                break;
            case 221:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_ACROSS_NOFLYZONE;
                break;
            case 222:
                error = DJIMissionManagerError.MISSION_RESULT_HOMEPOINT_NOT_RECORDED;
                break;
            case 223:
                error = DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_IN_NOFLYZONE;
                break;
            case 224:
                error = DJIMissionManagerError.MISSION_RESULT_MISSION_INFO_INVALID;
                break;
            case 225:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_INFO_INVALID;
                break;
            case 226:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_TRACE_TOO_LONG;
                break;
            case 227:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_TOTAL_TRACE_TOO_LONG;
                break;
            case 228:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_INDEX_OVERRANGE;
                break;
            case 229:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_DISTANCE_TOO_CLOSE;
                break;
            case 230:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_DISTANCE_TOO_LONG;
                break;
            case 231:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_DAMPING_CHECK_FAILED;
                break;
            case 232:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_ACTION_PARAM_INVALID;
                break;
            case 233:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_UPLOADING;
                break;
            case 234:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_MISSION_INFO_NOT_UPLOADED;
                break;
            case 235:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_UPLOAD_NOT_COMPLETE;
                break;
            case 236:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_REQUEST_IS_RUNNING;
                break;
            case 237:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_NOT_RUNNING;
                break;
            case 238:
                error = DJIMissionManagerError.MISSION_RESULT_WAYPOINT_IDLE_VELOCITY_INVALID;
                break;
            case 240:
                error = DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_TAKINGOFF;
                break;
            case 241:
                error = DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_LANDING;
                break;
            case 242:
                error = DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_GOINGHOME;
                break;
            case 243:
                error = DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_STARTING_MOTOR;
                break;
            case 244:
                error = DJIMissionManagerError.MISSION_RESULT_WRONG_CMD;
                break;
            case 255:
                error = DJIMissionManagerError.MISSION_RESULT_UNKNOWN;
                break;
            default:
                error = DJIMissionManagerError.MISSION_RESULT_UNKNOWN;
        }

        return error;
    }

    /**
     * Runs three steps in order: enable multi-mode, check the remote-controller mode, then send
     * the open or close command. A failure at the first or last step reaches the callback and ends
     * the chain.
     */
    public static void setMissionExecutionEnable(boolean enable, final DJICommonCallbacks.DJICompletionCallback callback) {
        MultiModeEnabledUtil.setMultiModeEnabled(new AbstractHardwareComponent.ResultCallback() {
            public void onSuccess(Object o) {
                // verifyRCMode is given the callback adapter. The ground-station command is sent
                // only when it returns false, and a true result ends this method with nothing more
                // sent.
                if(!MultiModeEnabledUtil.verifyRCMode(DJIMissionManager.getDefaultInnerCallback(callback))) {
                    if(enable) {
                        DJIMissionManager.mGsSwitch.setCommand(DataFlycNavigationSwitch.GS_COMMAND.OPEN_GROUND_STATION);
                    } else {
                        DJIMissionManager.mGsSwitch.setCommand(DataFlycNavigationSwitch.GS_COMMAND.CLOSE_GROUND_STATION);
                    }

                    // Starts the shared switch object. A success reaches the caller as a null
                    // error through ProductChangeNotifier, and a failure passes the DataException
                    // on.
                    DJIMissionManager.mGsSwitch.start(new DataCallback() {
                        public void onSuccess(Object model) {
                            ProductChangeNotifier.invokeCallback(callback, null);
                        }

                        public void onFailure(DataException djiError) {
                            ProductChangeNotifier.invokeCallback(callback, djiError);
                        }
                    });
                }

            }

            public void onFails(DJIError djiError) {
                ProductChangeNotifier.invokeCallback(callback, djiError);
            }
        });
    }

    /**
     * Adapts a completion callback to a ResultCallback. Success becomes a null error, and a
     * failure passes its error through unchanged.
     */
    static AbstractHardwareComponent.ResultCallback getDefaultInnerCallback(final DJICommonCallbacks.DJICompletionCallback callback) {
        return new AbstractHardwareComponent.ResultCallback() {
            public void onSuccess(Object o) {
                ProductChangeNotifier.invokeCallback(callback, null);
            }

            public void onFails(DJIError djiError) {
                ProductChangeNotifier.invokeCallback(callback, djiError);
            }
        };
    }

    /**
     * Starts the dedicated mission thread at once, so the instance owns a running looper until
     * onDestroy quits it.
     */
    private DJIMissionManager() {
        this.mCurrentExecutingMission = null;
        this.isMissionReadyToExecute = false;
        this.mCustomMission = null;
        // Starting as flying means the exception handler cannot turn gesture mode off before an
        // OSD push has reported the aircraft on the ground.
        this.isFlying = true;
        this.mFlightState = null;
        this.mIsCustomMissionExecuting = false;
        this.mLastWPExecStateValue = -1;
        this.mLastWPTargetWP = 0;
        // 100 is above the 99 threshold, so the first waypoint push that arrives without a current
        // waypoint mission fetches the real count from the aircraft.
        this.mExecutingWPNum = 100;
        this.mGimbalPitch = Float.MIN_VALUE;
        this.mGimbalRoll = Float.MIN_VALUE;
        this.mGimbalYaw = Float.MIN_VALUE;
        this.mGimbalYawAngle = Float.MIN_VALUE;
        this.isRCFlightModeChanged = false;
        this.mLastSavedNum = 0;
        this.mMissionProgressStatusCallback = null;
        this.mPanoramaMissionStatus = null;
        this.mLastExecutionState = null;
        this.lastRcMode = -1;
        this.mMissionManagerThread = new HandlerThread("mission_manager_thread");
        this.mMissionManagerThread.start();
        this.mMissionManagerHandler = new Handler(this.mMissionManagerThread.getLooper());
        DJILog.d(TAG, String.valueOf(new DJIActiveTrackMission()));
    }

    /**
     * Watches OSD pushes for the aircraft leaving waypoint, hotpoint or follow-me mode, and
     * reports that as the end of the mission through invokeFinishCallback.
     */
    public void onEventBackgroundThread(DataOsdGetPushCommon pushCommon) {
        // Only a push with a non-negative data length updates the mode. Otherwise the last known
        // mode is kept for the comparison below.
        if(pushCommon.getRecDataLen() >= 0) {
            this.mFlightState = DJIFlightControllerFlightMode.find(pushCommon.getFlycState().value());
        }

        // This branch is reached when the current mode is none of the three mission modes. Only a
        // previous mode in that set leads to a finish report, so a steady non-mission mode reports
        // nothing.
        if(this.mFlightState != DJIFlightControllerFlightMode.GPSWaypoint && this.mFlightState != DJIFlightControllerFlightMode.GPSHotPoint && this.mFlightState != DJIFlightControllerFlightMode.GPSFollowMe) {
            if(this.mLastFlycState == DJIFlightControllerFlightMode.GPSWaypoint) {
                // Wait up to six polls for the waypoint finish event before reporting the result
                for(int i = 0; i < 6; ++i) {
                    // Event type 1 with a repeat value other than 4 counts as the finish event
                    // here. The last waypoint status is sent again with reached set, and then
                    // success is reported.
                    if(DataFlycGetPushWayPointMissionCurrentEvent.getInstance().getEventType() == 1 && DataFlycGetPushWayPointMissionCurrentEvent.getInstance().getFinishIncidentIsRepeat() != 4) {
                        if(this.waypointMissionStatus != null) {
                            this.waypointMissionStatus.setWaypointReached(true);
                            if(this.mIsCustomMissionExecuting) {
                                this.execCustomMissionProgressStatusCallback(this.waypointMissionStatus);
                            } else {
                                this.invokeMissionProgressStatusCallback(this.waypointMissionStatus);
                            }
                        }

                        this.invokeFinishCallback(null);
                        break;
                    }

                    // Each failed check sleeps 50 ms, so the sixth check comes after about 250 ms
                    // and gives up. It then reports a user stop if the RC mode changed, otherwise
                    // the error of the last progress status, which can be null.
                    if(i == 5) {
                        this.invokeFinishCallback(this.isRCFlightModeChanged?DJIMissionManagerError.MISSION_RESULT_USER_STOPPED:(this.mMissionProgressStatus == null?null:this.mMissionProgressStatus.getError()));
                        break;
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if(this.mLastFlycState == DJIFlightControllerFlightMode.GPSHotPoint || this.mLastFlycState == DJIFlightControllerFlightMode.GPSFollowMe) {
                // Hotpoint and follow-me endings are reported at once with the same result rule,
                // without polling for an event.
                this.invokeFinishCallback(this.isRCFlightModeChanged?DJIMissionManagerError.MISSION_RESULT_USER_STOPPED:(this.mMissionProgressStatus == null?null:this.mMissionProgressStatus.getError()));
            }
        }

        // Both values are updated on every push, after the comparison, so the next push compares
        // against this one.
        this.isFlying = pushCommon.groundOrSky() == 2;
        this.mLastFlycState = this.mFlightState;
    }

    /**
     * The guard on lastRcMode being non-negative keeps the first push from counting. For example,
     * modes 1 then 1 leave the flag clear, while modes 1 then 2 set it, and it stays set until
     * startMissionExecution clears it.
     */
    public void onEventBackgroundThread(DataRcGetPushParams rcPushParams) {
        if(rcPushParams.getMode() != this.lastRcMode && !this.isRCFlightModeChanged && this.lastRcMode >= 0) {
            this.isRCFlightModeChanged = true;
        }

        this.lastRcMode = rcPushParams.getMode();
    }

    /**
     * Turns a waypoint-info push into a status object by mission type: 0 gives a plain status with
     * only an error, 1 a waypoint status, 2 a hotpoint status, 3 a follow-me status, and any other
     * type null. Nothing is built, and the type is not stored, while no progress callback is set.
     */
    public void onEventBackgroundThread(DataFlycGetPushWayPointMissionInfo missionPushInfo) {
        if(missionPushInfo != null && this.mMissionProgressStatusCallback != null) {
            DJIMissionManagerError error;
            switch(missionPushInfo.getMissionType()) {
                case 0:
                    error = getDJIErrorByCode(missionPushInfo.getErrorNotification());
                    this.mMissionProgressStatus = new DJIMission.DJIMissionProgressStatus(error);
                    // While a custom mission executes, each status is wrapped in the custom
                    // progress status instead of being sent as it is.
                    if(this.mIsCustomMissionExecuting) {
                        this.execCustomMissionProgressStatusCallback(this.mMissionProgressStatus);
                    } else {
                        this.invokeMissionProgressStatusCallback(this.mMissionProgressStatus);
                    }
                    break;
                case 1:
                    // A current-status value of 7 is reported as Moving, and other values are
                    // mapped through find.
                    this.mMissionProgressStatus = new DJIWaypointMission.DJIWaypointMissionStatus(missionPushInfo.getTargetWayPoint(), false, missionPushInfo.getCurrentStatus() == 7?DJIWaypointMission.DJIWaypointMissionExecutionState.Moving:DJIWaypointMission.DJIWaypointMissionExecutionState.find(missionPushInfo.getCurrentStatus()), getDJIErrorByCode(missionPushInfo.getErrorNotification()));
                    this.waypointMissionStatus = (DJIWaypointMission.DJIWaypointMissionStatus)this.mMissionProgressStatus;
                    this.waypointMissionStatus.setTargetWaypointIndex(missionPushInfo.getTargetWayPoint());
                    // A Paused running status overrides the status value, so a paused mission
                    // reports Paused whatever its current status is.
                    this.waypointMissionStatus.setExecState(missionPushInfo.getRunningStatus() == DataFlycGetPushWayPointMissionInfo.RunningStatus.Paused?DJIWaypointMission.DJIWaypointMissionExecutionState.Paused:(missionPushInfo.getCurrentStatus() == 7?DJIWaypointMission.DJIWaypointMissionExecutionState.Moving:DJIWaypointMission.DJIWaypointMissionExecutionState.find(missionPushInfo.getCurrentStatus())));
                    this.waypointMissionStatus.setError(getDJIErrorByCode(missionPushInfo.getErrorNotification()));
                    // Any action state counts as having reached the waypoint. The checks below can
                    // turn reached on again but never turn it off.
                    switch(this.waypointMissionStatus.getExecutionState()) {
                        case BeginAction:
                        case DoingAction:
                        case FinishedAction:
                            DJILog.d(TAG, "Mission manager: reach wp: Finished Action");
                            this.waypointMissionStatus.setWaypointReached(true);
                            break;
                        default:
                            this.waypointMissionStatus.setWaypointReached(false);
                    }

                    // The waypoint count comes from the current waypoint mission when there is
                    // one. Otherwise the aircraft is asked only while the stored count is above
                    // 99, as it is after construction.
                    if(this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJIWaypointMission) {
                        this.mExecutingWPNum = ((DJIWaypointMission)this.mCurrentExecutingMission).getWaypointCount();
                    } else if(this.mExecutingWPNum > 99) {
                        // Fetch the waypoint count from the aircraft, waiting at most one second
                        final CountDownLatch latch = new CountDownLatch(1);
                        DataFlycDownloadWayPointMissionMsg.getInstance().start(new DataCallback() {
                            public void onFailure(DataException error) {
                                latch.countDown();
                            }

                            public void onSuccess(Object object) {
                                // The count is stored only when the download reports that it was
                                // obtained. On failure, or if the reply is late, this push keeps
                                // the old count.
                                if(DataFlycDownloadWayPointMissionMsg.getInstance().isGetted()) {
                                    DJIMissionManager.this.mExecutingWPNum = DataFlycDownloadWayPointMissionMsg.getInstance().getWayPointCount();
                                }

                                latch.countDown();
                            }
                        });

                        try {
                            // Blocks this event thread for up to one second. The timeout result is
                            // ignored, so a late reply only changes the count used by later
                            // pushes.
                            latch.await(1L, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // An index at or beyond the count wraps to 0. With 5 waypoints, a target index
                    // of 5 becomes 0.
                    if(this.waypointMissionStatus.getTargetWaypointIndex() >= this.mExecutingWPNum) {
                        this.waypointMissionStatus.setTargetWaypointIndex(0);
                    }

                    // A new target index means the previous waypoint was passed, except during
                    // curve moving or turning. Those states rely on the turning-to-moving check
                    // below instead.
                    if(this.mLastWPTargetWP != this.waypointMissionStatus.getTargetWaypointIndex() && this.waypointMissionStatus.getExecutionState() != DJIWaypointMission.DJIWaypointMissionExecutionState.CurveModeMoving && this.waypointMissionStatus.getExecutionState() != DJIWaypointMission.DJIWaypointMissionExecutionState.CurveModeTurning) {
                        DJILog.d(TAG, "Mission manager: reach wp: target wp change");
                        this.waypointMissionStatus.setWaypointReached(true);
                    }

                    if(this.mLastWPExecStateValue == DJIWaypointMission.DJIWaypointMissionExecutionState.CurveModeTurning.value() && this.waypointMissionStatus.getExecutionState() == DJIWaypointMission.DJIWaypointMissionExecutionState.CurveModeMoving) {
                        DJILog.d(TAG, "Mission manager: reach wp: Curve reach");
                        this.waypointMissionStatus.setWaypointReached(true);
                    }

                    // Leaving the Initializing state is also reported as reaching a waypoint,
                    // once, on the first push after initialization.
                    if(this.mLastWPExecStateValue == DJIWaypointMission.DJIWaypointMissionExecutionState.Initializing.value() && this.waypointMissionStatus.getExecutionState() != DJIWaypointMission.DJIWaypointMissionExecutionState.Initializing) {
                        DJILog.d(TAG, "Mission manager: reach wp: Finished init");
                        this.waypointMissionStatus.setWaypointReached(true);
                    }

                    // Saved after the reached checks, so the next push compares against this
                    // push's values.
                    this.mLastWPExecStateValue = this.waypointMissionStatus.getExecutionState().value();
                    this.mLastWPTargetWP = this.waypointMissionStatus.getTargetWaypointIndex();
                    this.mMissionProgressStatus = this.waypointMissionStatus;
                    if(this.mIsCustomMissionExecuting) {
                        this.execCustomMissionProgressStatusCallback(this.mMissionProgressStatus);
                    } else {
                        this.invokeMissionProgressStatusCallback(this.waypointMissionStatus);
                    }

                    // A finished action on the last index marks the mission as having reached its
                    // final point. With 4 waypoints, that is index 3.
                    if(this.waypointMissionStatus.getExecutionState() == DJIWaypointMission.DJIWaypointMissionExecutionState.FinishedAction && this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJIWaypointMission) {
                        DJIWaypointMission wpMission = (DJIWaypointMission)this.mCurrentExecutingMission;
                        if(this.waypointMissionStatus.getTargetWaypointIndex() == wpMission.getWaypointCount() - 1) {
                            wpMission.mIsReachLastPoint = true;
                        }
                    }

                    break;
                case 2:
                    // The radius arrives scaled by 100 and is divided back, so a raw 1500 becomes
                    // 15.0. The reason code is mapped through getDJIErrorByCode.
                    DJIHotPointMission.DJIHotPointMissionStatus hotPointMissionStatus = new DJIHotPointMission.DJIHotPointMissionStatus(DJIHotPointMission.DJIHotpointMissionExecutionState.find(missionPushInfo.getHotPointMissionStatus()), missionPushInfo.getHotPointRadius() / 100.0F, getDJIErrorByCode(missionPushInfo.getHotPointReason()));
                    this.mMissionProgressStatus = hotPointMissionStatus;
                    if(this.mIsCustomMissionExecuting) {
                        this.execCustomMissionProgressStatusCallback(this.mMissionProgressStatus);
                    } else {
                        this.invokeMissionProgressStatusCallback(hotPointMissionStatus);
                    }
                    break;
                case 3:
                    // The follow-me distance is scaled the same way, so a raw 320 becomes 3.2.
                    DJIFollowMeMission.DJIFollowMeMissionStatus followMeMissionStatus = new DJIFollowMeMission.DJIFollowMeMissionStatus(DJIFollowMeMission.DJIFollowMeMissionExecutionState.find(missionPushInfo.getFollowMeStatus()), missionPushInfo.getFollowMeDistance() / 100.0F, getDJIErrorByCode(missionPushInfo.getFollowMeReason()));
                    this.mMissionProgressStatus = followMeMissionStatus;
                    if(this.mIsCustomMissionExecuting) {
                        this.execCustomMissionProgressStatusCallback(this.mMissionProgressStatus);
                    } else {
                        this.invokeMissionProgressStatusCallback(followMeMissionStatus);
                    }
                    break;
                default:
                    // Unknown types clear the stored status and forward null to listeners, or to
                    // the custom wrapper.
                    this.mMissionProgressStatus = null;
                    if(this.mIsCustomMissionExecuting) {
                        this.execCustomMissionProgressStatusCallback(this.mMissionProgressStatus);
                    } else {
                        this.invokeMissionProgressStatusCallback(null);
                    }
            }

            this.mLastPushMissionType = missionPushInfo.getMissionType();
        }
    }

    /**
     * Forwards gimbal angles to DirectionCalculate only while a vision mission is active, only
     * when some angle changed, and never when the raw pitch is -1. Raw values are tenths of a
     * degree, so a pitch of -450 becomes -45.0 degrees and about -0.785 radians.
     */
    public void onEventBackgroundThread(DataGimbalGetPushParams gimbalPush) {
        if(gimbalPush.getPitch() != -1 && this.isVisualMissionWorking()) {
            float pitch = gimbalPush.getPitch() * 0.1F;
            float roll = gimbalPush.getRoll() * 0.1F;
            float yaw = gimbalPush.getYaw() * 0.1F;
            float yawAngle = gimbalPush.getYawAngle() * 0.1F;
            if(this.mGimbalPitch != pitch || this.mGimbalYaw != yaw || this.mGimbalRoll != roll || this.mGimbalYawAngle != yawAngle) {
                this.mGimbalPitch = pitch;
                this.mGimbalYaw = yaw;
                this.mGimbalRoll = roll;
                this.mGimbalYawAngle = yawAngle;
                // Degrees to radians
                DirectionCalculate.updateGimbalParam(yaw * 0.017453292F, pitch * 0.017453292F, roll * 0.017453292F);
            }
        }

    }

    private void onTrackingStart() {
    }

    /**
     * Replays the last gimbal push held by DataGimbalGetPushParams, so DirectionCalculate gets
     * angles when pointing starts. The gimbal handler's own guards still apply.
     */
    private void onPointingStart() {
        this.onEventBackgroundThread(DataGimbalGetPushParams.getInstance());
    }

    /**
     * Clamps the value to the range 0 to 1. For example, 1.3 gives 1.0, -0.2 gives 0.0, and 0.4 is
     * unchanged. NaN fails both tests and is returned as it is.
     */
    static float normalize(float x) {
        if(x > 1.0F) {
            x = 1.0F;
        } else if(x < 0.0F) {
            x = 0.0F;
        }

        return x;
    }

    /**
     * Handles vision exception pushes. It reports ActiveTrack preparation, detects the start and
     * end of tracking and pointing from the change in vision status, reports finishes, and
     * refreshes the error and bypass fields of both vision statuses.
     */
    public void onEventBackgroundThread(DataEyeGetPushException vison) {
        if(this.mTrackingMissionProgressStatus == null) {
            this.mTrackingMissionProgressStatus = new DJIActiveTrackMission.DJIActiveTrackMissionProgressStatus();
        }

        // A moving-object detection reports preparation success to an ActiveTrack mission. While
        // on the ground, it also turns gesture mode off through the SDK cache.
        if(vison.isMovingObjectDetectEnable()) {
            if(this.mCurrentExecutingMission instanceof DJIActiveTrackMission) {
                ((DJIActiveTrackMission)this.mCurrentExecutingMission).onPrepareGetResult(true, null);
            }
            // The write is throttled to more than 1000 ms apart. With pushes every 400 ms starting
            // at time 0, the writes happen at 0, 1200 and 2400 ms.
            if(!this.isFlying && System.currentTimeMillis() - this.lastDisableGestureTime > 1000L) {
                this.lastDisableGestureTime = System.currentTimeMillis();
                CacheKey key = ParamKeys.createKey("ActiveTrackGestureModeEnabled");
                // No callback is given to setValue, so a failed write is not seen here.
                DJISDKCache.getInstance().setValue(key, false, null);
            }
        }

        if(this.mPointingMissionExecutingStatus == null) {
            this.mPointingMissionExecutingStatus = new DJITapFlyMission.DJITapFlyMissionProgressStatus();
        }

        // Transitions are judged against the previous push, so nothing fires on the very first
        // push.
        if(this.currentVisionStatus != null) {
            if(this.currentVisionStatus == DataEyeGetPushException.AircraftVisionStatus.NONE && vison.getVisionStatus() == DataEyeGetPushException.AircraftVisionStatus.TRACKING_CONTROL) {
                this.onTrackingStart();
            } else if(this.currentVisionStatus == DataEyeGetPushException.AircraftVisionStatus.TRACKING_CONTROL && vison.getVisionStatus() == DataEyeGetPushException.AircraftVisionStatus.NONE) {
                // Leaving tracking tells the ActiveTrack mission that it stopped and was rejected,
                // and then reports the finish. The result is a user stop if the RC mode changed,
                // otherwise the error mapped from the track status.
                if(this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJIActiveTrackMission) {
                    ((DJIActiveTrackMission)this.mCurrentExecutingMission).onStopGetResult(true, null);
                    ((DJIActiveTrackMission)this.mCurrentExecutingMission).onRejectGetResult(true, null);
                }

                this.invokeFinishCallback(!this.isRCFlightModeChanged?DJIActiveTrackMission.getDJIError(vison.getTrackStatus()):DJIMissionManagerError.MISSION_RESULT_USER_STOPPED);
            } else if(this.currentVisionStatus == DataEyeGetPushException.AircraftVisionStatus.NONE && vison.getVisionStatus() == DataEyeGetPushException.AircraftVisionStatus.POINTING_CONTROL) {
                this.onPointingStart();
            } else if(this.currentVisionStatus == DataEyeGetPushException.AircraftVisionStatus.POINTING_CONTROL && vison.getVisionStatus() == DataEyeGetPushException.AircraftVisionStatus.NONE) {
                // The TapFly mission is told of the stop only if it is already stopping. The
                // finish result is a user stop if the RC mode changed, otherwise the first vision
                // error, or null when there is none.
                if(this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJITapFlyMission && ((DJITapFlyMission)this.mCurrentExecutingMission).isInStop) {
                    ((DJITapFlyMission)this.mCurrentExecutingMission).onStopGetResult(true, null);
                }

                this.invokeFinishCallback(!this.isRCFlightModeChanged?(DJITapFlyMission.getDJIError(vison).size() == 0?null:(DJIError)DJITapFlyMission.getDJIError(vison).get(0)):DJIMissionManagerError.MISSION_RESULT_USER_STOPPED);
            }
        }

        // Stored before the statuses are updated, so the choice of which status to forward below
        // uses the new vision status.
        this.currentVisionStatus = vison.getVisionStatus();
        // The first vision error, or null, goes into both statuses whichever mission is active, so
        // each stays current if its mode starts next.
        List<DJIError> visionErrors = DJITapFlyMission.getDJIError(vison);
        this.mTrackingMissionProgressStatus.setError(visionErrors.size() > 0?visionErrors.get(0):null);
        this.mPointingMissionExecutingStatus.setError(visionErrors.size() > 0?visionErrors.get(0):null);
        // Only one bypass direction is reported, checked in the order left, right, over. For
        // example, a push with both left and up set gives Left.
        if(vison.detourLeft()) {
            this.mPointingMissionExecutingStatus.setBypassDirection(DJITapFlyMission.DJIBypassDirection.Left);
        } else if(vison.detourRight()) {
            this.mPointingMissionExecutingStatus.setBypassDirection(DJITapFlyMission.DJIBypassDirection.Right);
        } else if(vison.detourUp()) {
            this.mPointingMissionExecutingStatus.setBypassDirection(DJITapFlyMission.DJIBypassDirection.Over);
        } else {
            this.mPointingMissionExecutingStatus.setBypassDirection(DJITapFlyMission.DJIBypassDirection.None);
        }

        // Only the status of the active vision mode is forwarded. Any other status forwards
        // nothing.
        if(this.currentVisionStatus == DataEyeGetPushException.AircraftVisionStatus.POINTING_CONTROL) {
            this.invokeMissionProgressStatusCallback(this.mPointingMissionExecutingStatus);
        } else if(this.currentVisionStatus == DataEyeGetPushException.AircraftVisionStatus.TRACKING_CONTROL) {
            this.invokeMissionProgressStatusCallback(this.mTrackingMissionProgressStatus);
        }

    }

    /**
     * Reads the cached exception push, so the answer reflects the last vision status received
     * rather than a fresh query.
     */
    private boolean isVisualMissionWorking() {
        return DataEyeGetPushException.getInstance().getVisionStatus() != DataEyeGetPushException.AircraftVisionStatus.NONE;
    }

    /**
     * Feeds TapFly state into the shared pointing status. The HIDE target mode reports preparation
     * failure with the first vision error, and any other mode reports success.
     */
    public void onEventBackgroundThread(DataEyeGetPushPointState vison) {
        if(this.mPointingMissionExecutingStatus == null) {
            this.mPointingMissionExecutingStatus = new DJITapFlyMission.DJITapFlyMissionProgressStatus();
        }

        DJITapFlyMission mission;
        if(this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJITapFlyMission) {
            mission = (DJITapFlyMission)this.mCurrentExecutingMission;
            if(vison.getTragetMode() == DataEyeGetPushPointState.PointMode.HIDE) {
                mission.onPrepareGetResult(false, DJITapFlyMission.getDJIError(vison).size() > 0?(DJIError)DJITapFlyMission.getDJIError(vison).get(0):null);
            } else {
                mission.onPrepareGetResult(true, null);
            }
        }

        // The flight state and the direction are written while this thread holds the lock of the
        // status object, before the update is queued.
        synchronized(this.mPointingMissionExecutingStatus) {
            this.mPointingMissionExecutingStatus.setFlightState(DJITapFlyMission.DJITapFlyMissionExecutionState.find(vison.getTragetMode().value()));
            this.mPointingMissionExecutingStatus.setDirection(new DJIVector(vison.getAxisX(), vison.getAxisY(), vison.getAxisZ()));
            this.invokeMissionProgressStatusCallback(this.mPointingMissionExecutingStatus);
        }

        // A target-mode value of 0 ends pointing. When a TapFly mission is current this goes
        // through stopMissionExecution, so its callbacks and analytics run. Otherwise a STOP point
        // command is sent directly, with no callback.
        if(vison.getTragetMode().value() == 0) {
            if(this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJITapFlyMission) {
                this.stopMissionExecution(null);
            } else {
                (new DataEyePointCommand()).setCommandType(DataEyePointCommand.CommandType.STOP).start((DataCallback)null);
            }
        }

    }

    /**
     * Rebuilds the ActiveTrack status from a track push, and passes preparation and confirmation
     * results to the current ActiveTrack mission.
     */
    public void onEventBackgroundThread(DataEyeGetPushTrackStatus vison) {
        if(this.mTrackingMissionProgressStatus == null) {
            this.mTrackingMissionProgressStatus = new DJIActiveTrackMission.DJIActiveTrackMissionProgressStatus();
        }

        synchronized(this.mTrackingMissionProgressStatus) {
            // The rectangle is created once and then edited in place, so any listener holding it
            // sees later updates.
            if(this.mTrackingMissionProgressStatus.getTrackingRect() == null) {
                this.mTrackingMissionProgressStatus.setActiveTrackRect(new RectF(0.0F, 0.0F, 0.0F, 0.0F));
            }

            // The box edges come from the centre and size. For example, centre (0.5, 0.4) with
            // width 0.2 and height 0.1 gives left 0.4, top 0.35, right 0.6 and bottom 0.45.
            this.mTrackingMissionProgressStatus.getTrackingRect().left = vison.getCenterX() - vison.getWidth() / 2.0F;
            this.mTrackingMissionProgressStatus.getTrackingRect().top = vison.getCenterY() - vison.getHeight() / 2.0F;
            this.mTrackingMissionProgressStatus.getTrackingRect().right = vison.getCenterX() + vison.getWidth() / 2.0F;
            this.mTrackingMissionProgressStatus.getTrackingRect().bottom = vison.getCenterY() + vison.getHeight() / 2.0F;
            if(this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJIActiveTrackMission) {
                DJIActiveTrackMission mission = (DJIActiveTrackMission)this.mCurrentExecutingMission;
                // The LOST mode reports preparation failure with the mapped exception, and any
                // other mode reports success.
                if(vison.getRectMode() == DataEyeGetPushTrackStatus.TrackMode.LOST) {
                    mission.onPrepareGetResult(false, DJIActiveTrackMission.getDJIError(vison.getException()));
                } else {
                    mission.onPrepareGetResult(true, null);
                }
            }

            switch(vison.getRectMode()) {
                case LOST:
                    this.mTrackingMissionProgressStatus.setExecutingState(DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.TargetLost);
                    break;
                case NORMAL:
                    this.mTrackingMissionProgressStatus.setExecutingState(DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.Tracking);
                    break;
                case WEAK:
                    this.mTrackingMissionProgressStatus.setExecutingState(DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.TrackingWithLowConfidence);
                    break;
                case DETECT_AFTER_LOST:
                case TRACKING:
                    this.mTrackingMissionProgressStatus.setExecutingState(DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.Tracking);
                    break;
                case CONFIRM:
                    // In CONFIRM mode, an exception value from -17 to -11 inclusive means the
                    // track cannot continue. Any other value means the track is waiting for
                    // confirmation.
                    if(vison.getException().value() <= -11 && vison.getException().value() >= -17) {
                        this.mTrackingMissionProgressStatus.setExecutingState(DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.CannotContinue);
                    } else {
                        this.mTrackingMissionProgressStatus.setExecutingState(DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.WaitingForConfirmation);
                    }
                    break;
                // Modes not listed keep the previous execution state unchanged.
                default:
                    break;
            }

            this.mTrackingMissionProgressStatus.setHumanDetected(vison.isHumanTarget());
            this.mTrackingMissionProgressStatus.setError(DJIActiveTrackMission.getDJIError(vison.getException()));
            // Pushes whose exception value is 10 or 11 still update the status, but they are not
            // forwarded to listeners.
            if(vison.getException().value() < 10 || vison.getException().value() > 11) {
                this.invokeMissionProgressStatusCallback(this.mTrackingMissionProgressStatus);
            }

            // When the state leaves WaitingForConfirmation, the mission receives a confirm result:
            // success if the state moved to Tracking, MISSION_RESULT_FAILED for any other state.
            if(this.mCurrentExecutingMission instanceof DJIActiveTrackMission && this.mLastExecutionState != null && this.mLastExecutionState == DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.WaitingForConfirmation && this.mTrackingMissionProgressStatus.getExecutionState() != DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.WaitingForConfirmation) {
                if(this.mTrackingMissionProgressStatus.getExecutionState() == DJIActiveTrackMission.DJIActiveTrackMissionExecutionState.Tracking) {
                    ((DJIActiveTrackMission)this.mCurrentExecutingMission).onConfirmGetResult(true, null);
                } else {
                    ((DJIActiveTrackMission)this.mCurrentExecutingMission).onConfirmGetResult(false, DJIMissionManagerError.MISSION_RESULT_FAILED);
                }
            }

            // Stored last, so the next push can detect the transition.
            this.mLastExecutionState = this.mTrackingMissionProgressStatus.getExecutionState();
            return;
        }
    }

    /**
     * Tracks panorama shot and save counts from camera pushes, and reports the finish once every
     * shot is saved.
     */
    public void onEventBackgroundThread(DataCameraGetPushCurPanoFileName info) {
        // A taken count of 1 marks a new run and resets the status, clearing counts left over from
        // the previous run.
        if(this.mPanoramaMissionStatus == null || info.getCurTakenNumber() == 1) {
            this.mPanoramaMissionStatus = new DJIPanoramaMission.DJIPanoramaMissionStatus();
        }

        // Only the index of this file object is read below, as one of the conditions for advancing
        // the shot count.
        DJIAlbumFileInfo file = new DJIAlbumFileInfo();
        file.index = (int)info.getIndex();
        file.createTime = info.getCreateTime();
        file.savedNumber = info.getCurSavedNumber();
        this.mPanoramaMissionStatus.setCurSavedNumber(info.getCurSavedNumber());
        this.mPanoramaMissionStatus.setTotalNumber(info.getTotalNumber());
        // The taken count advances only under all four conditions. For example, with a total of 8,
        // a current count of 2, a pushed count of 3 and index 5, the count becomes 3; with index 0
        // it stays at 2.
        if(this.mPanoramaMissionStatus.getCurrentShotNumber() <= info.getTotalNumber() && info.getTotalNumber() != 0 && this.mPanoramaMissionStatus.getCurrentShotNumber() != info.getCurTakenNumber() && file.index > 0) {
            this.mPanoramaMissionStatus.setCurTakenNumber(info.getCurTakenNumber());
        }

        // This listener is called directly on the event thread, unlike
        // invokeMissionProgressStatusCallback, which posts through ProductChangeNotifier and also
        // informs analytics.
        if(this.mMissionProgressStatusCallback != null) {
            this.mMissionProgressStatusCallback.missionProgressStatus(this.mPanoramaMissionStatus);
        }

        // The finish is reported on a push whose saved count equals a non-zero total, for example
        // 8 of 8, and only when a panorama mission is current.
        if(info.getCurSavedNumber() == info.getTotalNumber() && info.getCurSavedNumber() != 0 && this.mCurrentExecutingMission != null && this.mCurrentExecutingMission instanceof DJIPanoramaMission) {
            this.invokeFinishCallback(null);
        }

    }

    /**
     * Does nothing when the result callback is null. Otherwise, on the mission thread, it returns
     * the custom mission, the current follow-me mission, or a waypoint or hotpoint mission filled
     * from the aircraft, depending on state.
     */
    public void downloadMission(final DJIMission.DJIMissionProgressHandler handler, final DJICommonCallbacks.DJICompletionCallbackWith<DJIMission> with) {
        if(with != null) {
            this.mMissionManagerHandler.post(new Runnable() {
                public void run() {
                    DJIMission mission = null;
                    // A custom mission is returned as it is, with download progress at 1.0,
                    // without contacting the aircraft.
                    if(DJIMissionManager.this.mIsCustomMissionExecuting && DJIMissionManager.this.mCustomMission != null) {
                        ProductChangeNotifier.post(new Runnable() {
                            public void run() {
                                handler.onProgress(DJIMission.DJIProgressType.Download, 1.0F);
                            }
                        });
                        ProductChangeNotifier.invokeSuccess(with, DJIMissionManager.this.mCustomMission);
                        if(DJIMissionManager.eventCollector != null) {
                            DJIMissionManager.eventCollector.missionManagerDidBeginDownloadingMission(DJIMissionManager.this.mCustomMission);
                        }
                    } else if(DJIMissionManager.this.mFlightState == null || DJIMissionManager.this.mFlightState != DJIFlightControllerFlightMode.GPSWaypoint && DJIMissionManager.this.mFlightState != DJIFlightControllerFlightMode.GPSHotPoint) {
                        if(DataFlycGetPushWayPointMissionInfo.getInstance().getMissionType() == 3) {
                            if(DJIMissionManager.this.getCurrentExecutingMission() instanceof DJIFollowMeMission) {
                                ProductChangeNotifier.post(new Runnable() {
                                    public void run() {
                                        handler.onProgress(DJIMission.DJIProgressType.Download, 1.0F);
                                    }
                                });
                                ProductChangeNotifier.invokeSuccess(with, DJIMissionManager.this.getCurrentExecutingMission());
                                if(DJIMissionManager.eventCollector != null) {
                                    DJIMissionManager.eventCollector.missionManagerDidBeginDownloadingMission(DJIMissionManager.this.getCurrentExecutingMission());
                                }
                            } else {
                                ProductChangeNotifier.invokeFailure(with, DJIMissionManagerError.MISSION_RESULT_FAILED);
                                if(DJIMissionManager.eventCollector != null) {
                                    DJIMissionManager.eventCollector.missionManagerDidBeginDownloadingMission(null);
                                }
                            }
                        } else {
                            ProductChangeNotifier.invokeFailure(with, DJIMissionManagerError.MISSION_RESULT_FAILED);
                            if(DJIMissionManager.eventCollector != null) {
                                DJIMissionManager.eventCollector.missionManagerDidBeginDownloadingMission(null);
                            }
                        }
                    } else {
                        // In waypoint or hotpoint mode, the current mission is reused if its type
                        // matches. Otherwise an empty mission of that type is created, and it
                        // fills itself through its own downloadMission.
                        switch(DJIMissionManager.this.mFlightState) {
                            case GPSWaypoint:
                                if(DJIMissionManager.this.mCurrentExecutingMission != null && DJIMissionManager.this.mCurrentExecutingMission instanceof DJIWaypointMission) {
                                    mission = DJIMissionManager.this.mCurrentExecutingMission;
                                } else {
                                    mission = new DJIWaypointMission();
                                }
                                break;
                            case GPSHotPoint:
                                if(DJIMissionManager.this.mCurrentExecutingMission != null && DJIMissionManager.this.mCurrentExecutingMission instanceof DJIHotPointMission) {
                                    mission = DJIMissionManager.this.mCurrentExecutingMission;
                                } else {
                                    mission = new DJIHotPointMission();
                                }
                                break;
                            default:
                                break;
                        }

                        if(mission != null) {
                            mission.downloadMission(handler, with);
                        }

                        // Analytics are told the download began after the download call has been
                        // made, and are given null if no mission was chosen.
                        if(DJIMissionManager.eventCollector != null) {
                            DJIMissionManager.eventCollector.missionManagerDidBeginDownloadingMission(mission);
                        }
                    }

                }
            });
        }
    }

    /**
     * Checks the connection, the argument and the flight mode on the calling thread and answers
     * errors at once. Only an accepted mission becomes current and has its preparation posted to
     * the mission thread.
     */
    public void prepareMission(final DJIMission mission, final DJIMission.DJIMissionProgressHandler handler, final DJICommonCallbacks.DJICompletionCallback callback) {
        DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();
        if(product != null && product.getModel() != null && product.isConnected()) {
            if(mission == null) {
                ProductChangeNotifier.invokeCallback(callback, DJIError.COMMON_PARAM_ILLEGAL);
            } else if(!(mission instanceof DJIActiveTrackMission) && !(mission instanceof DJITapFlyMission) && product.getModel() == Model.MavicPro && SocketConnection.getInstance().isConnected()) {
                ProductChangeNotifier.invokeCallback(callback, DJIError.COMMON_UNSUPPORTED);
            } else {
                DJIFlightControllerFlightMode mode = DJIFlightControllerFlightMode.find(DataOsdGetPushCommon.getInstance().getFlycState().value());
                // An aircraft already in waypoint, hotpoint or follow-me mode refuses a new
                // mission. Outside those modes, the waypoint tracking state is reset for the new
                // run.
                if(mode != DJIFlightControllerFlightMode.GPSWaypoint && mode != DJIFlightControllerFlightMode.GPSHotPoint && mode != DJIFlightControllerFlightMode.GPSFollowMe) {
                    this.mLastWPExecStateValue = -1;
                    this.mLastWPTargetWP = 0;
                } else {
                    // Unsupported product types get COMMON_UNSUPPORTED instead of the
                    // running-mission error.
                    if(ProductSupportChecker.getInstance().isUnsupported(ProductTypeManager.getInstance().getProductType())) {
                        ProductChangeNotifier.invokeCallback(callback, DJIError.COMMON_UNSUPPORTED);
                        return;
                    }

                    ProductChangeNotifier.invokeCallback(callback, DJIMissionManagerError.MISSION_RESULT_AIRCRAFT_RUNNING_MISSION);
                    return;
                }

                // Becomes current before the posted work runs, so any command posted right after
                // this call targets this mission.
                this.mCurrentExecutingMission = mission;
                if(mission instanceof DJICustomMission) {
                    this.mCustomMission = (DJICustomMission)mission;
                }

                this.mMissionManagerHandler.post(new Runnable() {
                    public void run() {
                        // A custom mission runs its own preparation when custom execution is
                        // active, and analytics are told of the preparation only on the other
                        // path.
                        if(DJIMissionManager.this.mIsCustomMissionExecuting && DJIMissionManager.this.mCustomMission != null) {
                            DJIMissionManager.this.mCustomMission.prepareMissionExecution(handler, callback);
                        } else {
                            if(DJIMissionManager.this.mCurrentExecutingMission != null) {
                                DJIMissionManager.this.mCurrentExecutingMission.prepareMission(handler, callback);
                            }

                            if(DJIMissionManager.eventCollector != null) {
                                DJIMissionManager.eventCollector.missionManagerDidPrepareMission(mission);
                            }
                        }

                    }
                });
                // Set after posting, on the calling thread. Because -1 is not above 99, the
                // waypoint push handler stops fetching the count from the aircraft and relies on
                // the current waypoint mission.
                this.mExecutingWPNum = -1;
                if(eventCollector != null) {
                    eventCollector.missionManagerDidBeginPreparingMission(mission);
                }

            }
        } else {
            ProductChangeNotifier.invokeCallback(callback, DJIError.COMMON_DISCONNECTED);
        }
    }

    /**
     * Tears down the shared singleton before the base-class cleanup runs.
     */
    @Override
    protected void destroy() {
        onDestroy();
        super.destroy();
    }

    /**
     * Unregisters from the EventBus, quits the mission thread and drops the instance. Looper quit
     * discards commands still queued, and a later getInstance starts over with fresh state.
     */
    public static synchronized void onDestroy() {
        if(mInstance != null) {
            EventBus.getDefault().unregister(mInstance);
            mInstance.mMissionManagerThread.quit();
            mInstance = null;
        }

    }

    /**
     * Clears the user-stop flag and refreshes the gimbal angles before any check. It then refuses
     * with COMMON_PARAM_ILLEGAL when no mission is current, or with MISSION_RESULT_LOW_BATTERY
     * when the voltage warning equals 2, and otherwise posts the start.
     */
    public void startMissionExecution(final DJICommonCallbacks.DJICompletionCallback callback) {
        this.isRCFlightModeChanged = false;
        this.onEventBackgroundThread(DataGimbalGetPushParams.getInstance());
        // For an aircraft, the start goes ahead only if verifyRCMode returns false. A true result
        // ends the call here, and the caller's callback is left to verifyRCMode through the
        // adapter.
        if(DJISDKManager.getInstance() == null || DJISDKManager.getInstance().getDJIProduct() == null || !(DJISDKManager.getInstance().getDJIProduct() instanceof DJIAircraft) || !MultiModeEnabledUtil.verifyRCMode(getDefaultInnerCallback(callback))) {
            if(this.mCurrentExecutingMission == null) {
                ProductChangeNotifier.invokeCallback(callback, DJIError.COMMON_PARAM_ILLEGAL);
            } else if(DataOsdGetPushCommon.getInstance().getVoltageWarning() == 2) {
                DJILogHelper.getInstance().LOGD(TAG, "Battery is too low", true, true);
                ProductChangeNotifier.invokeCallback(callback, DJIMissionManagerError.MISSION_RESULT_LOW_BATTERY);
            } else {
                // Posting puts the start behind any earlier posted preparation, since the thread
                // runs tasks in order.
                this.mMissionManagerHandler.post(new Runnable() {
                    public void run() {
                        if(DJIMissionManager.this.mIsCustomMissionExecuting && DJIMissionManager.this.mCustomMission != null) {
                            DJIMissionManager.this.mCustomMission.startMissionExecution(callback);
                        } else {
                            DJIMission mission = null;
                            if(DJIMissionManager.this.mCurrentExecutingMission != null) {
                                mission = DJIMissionManager.this.mCurrentExecutingMission;
                            }

                            if(mission == null) {
                                switch(DataFlycGetPushWayPointMissionInfo.getInstance().getMissionType()) {
                                    case 1:
                                        mission = new DJIWaypointMission();
                                        break;
                                    case 2:
                                        mission = new DJIHotPointMission();
                                        break;
                                    case 3:
                                        mission = new DJIFollowMeMission();
                                }
                            }

                            if(mission != null) {
                                mission.startMissionExecution(callback);
                            }

                            if(DJIMissionManager.eventCollector != null) {
                                DJIMissionManager.eventCollector.missionManagerDidStartMission(mission);
                            }
                        }

                    }
                });
                if(eventCollector != null) {
                    eventCollector.missionManagerDidStartMission(this.mCurrentExecutingMission);
                }

            }
        }
    }

    /**
     * Posted to the mission thread. The target is the custom mission, otherwise the current
     * mission, otherwise one built from the last push type, otherwise a panorama mission in
     * Unknown mode, so on the non-custom path a stop is always sent.
     */
    public void stopMissionExecution(final DJICommonCallbacks.DJICompletionCallback callback) {
        this.mMissionManagerHandler.post(new Runnable() {
            public void run() {
                if(DJIMissionManager.this.mIsCustomMissionExecuting && DJIMissionManager.this.mCustomMission != null) {
                    DJIMissionManager.this.mCustomMission.stopMissionExecution(callback);
                } else {
                    DJIMission mission = null;
                    if(DJIMissionManager.this.mCurrentExecutingMission != null) {
                        mission = DJIMissionManager.this.mCurrentExecutingMission;
                    }

                    if(mission == null) {
                        switch(DataFlycGetPushWayPointMissionInfo.getInstance().getMissionType()) {
                            case 1:
                                mission = new DJIWaypointMission();
                                break;
                            case 2:
                                mission = new DJIHotPointMission();
                                break;
                            case 3:
                                mission = new DJIFollowMeMission();
                        }
                    }

                    if(mission == null) {
                        mission = new DJIPanoramaMission(DJIPanoramaMission.DJIPanoramaMode.Unknown);
                    }

                    if(mission != null) {
                        mission.stopMissionExecution(callback);
                    }

                    if(DJIMissionManager.eventCollector != null) {
                        DJIMissionManager.eventCollector.missionManagerDidStopMission(mission);
                    }
                }

            }
        });
    }

    /**
     * Posted to the mission thread. The custom mission handles the pause itself when custom
     * execution is active.
     */
    public void pauseMissionExecution(final DJICommonCallbacks.DJICompletionCallback callback) {
        this.mMissionManagerHandler.post(new Runnable() {
            public void run() {
                if(DJIMissionManager.this.mIsCustomMissionExecuting && DJIMissionManager.this.mCustomMission != null) {
                    DJIMissionManager.this.mCustomMission.pauseMissionExecution(callback);
                } else {
                    DJIMission mission = null;
                    if(DJIMissionManager.this.mCurrentExecutingMission != null) {
                        mission = DJIMissionManager.this.mCurrentExecutingMission;
                    }

                    switch(DataFlycGetPushWayPointMissionInfo.getInstance().getMissionType()) {
                        case 1:
                            mission = new DJIWaypointMission();
                            break;
                        case 2:
                            mission = new DJIHotPointMission();
                            break;
                        case 3:
                            mission = new DJIFollowMeMission();
                    }

                    // Logs the class of the mission chosen for pausing, or null, under the
                    // DJICustomMission tag.
                    DJILog.d("DJICustomMission", "missionToPause" + String.valueOf(mission != null ? mission.getClass() : null), true, true);
                    if(mission != null) {
                        mission.pauseMissionExecution(callback);
                    }

                    if(DJIMissionManager.eventCollector != null) {
                        DJIMissionManager.eventCollector.missionManagerDidPauseMission(mission);
                    }
                }

            }
        });
    }

    /**
     * Uses the same choice of mission as stop but without the panorama fallback. With no match,
     * nothing is resumed, but analytics still receive a null mission.
     */
    public void resumeMissionExecution(final DJICommonCallbacks.DJICompletionCallback callback) {
        this.mMissionManagerHandler.post(new Runnable() {
            public void run() {
                if(DJIMissionManager.this.mIsCustomMissionExecuting && DJIMissionManager.this.mCustomMission != null) {
                    DJIMissionManager.this.mCustomMission.resumeMissionExecution(callback);
                } else {
                    DJIMission mission = null;
                    if(DJIMissionManager.this.mCurrentExecutingMission != null) {
                        mission = DJIMissionManager.this.mCurrentExecutingMission;
                    }

                    if(mission == null) {
                        switch(DataFlycGetPushWayPointMissionInfo.getInstance().getMissionType()) {
                            case 1:
                                mission = new DJIWaypointMission();
                                break;
                            case 2:
                                mission = new DJIHotPointMission();
                                break;
                            case 3:
                                mission = new DJIFollowMeMission();
                        }
                    }

                    if(mission != null) {
                        mission.resumeMissionExecution(callback);
                    }

                    if(DJIMissionManager.eventCollector != null) {
                        DJIMissionManager.eventCollector.missionManagerDidResumeMission(mission);
                    }

                }
            }
        });
    }

    /**
     * Reports connected whatever the state of the product.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Converts degrees to radians: 180 gives π, and 90 gives about 1.5708.
     */
    static double Radian(double x) {
        return 3.141592653589793D * x / 180.0D;
    }

    /**
     * Converts radians to degrees: π/2 gives 90, and 1.0 gives about 57.2958.
     */
    static double Degree(double x) {
        return 180.0D * x / 3.141592653589793D;
    }

    /**
     * Reports the end of a mission, where null means success. The public finish callback is
     * skipped while a custom mission executes, but the internal callback and analytics always
     * receive the result.
     */
    public void invokeFinishCallback(DJIError error) {
        DJILog.d(TAG, "Mission manager: invoke finish callback");
        if(!this.mIsCustomMissionExecuting) {
            ProductChangeNotifier.invokeCallback(this.finishedCallback, error);
        }

        ProductChangeNotifier.invokeCallback(this.internalCallback, error);
        if(eventCollector != null) {
            eventCollector.missionManagerDidFinishMission(error);
        }

    }

    /**
     * Drops the update when no progress callback is set at call time. Otherwise, delivery to the
     * listener and the analytics update happen together in the task posted through
     * ProductChangeNotifier.
     */
    private void invokeMissionProgressStatusCallback(final DJIMission.DJIMissionProgressStatus status) {
        if(this.mMissionProgressStatusCallback != null) {
            ProductChangeNotifier.post(new Runnable() {
                public void run() {
                    DJIMissionManager.this.mMissionProgressStatusCallback.missionProgressStatus(status);
                    if(DJIMissionManager.eventCollector != null) {
                        DJIMissionManager.eventCollector.missionManagerDidProgressUpdate(status);
                    }

                }
            });
        }

    }

    /**
     * The single custom status object is created once and then updated in place. This overload
     * changes only the current step and keeps the last inner progress status.
     */
    void execCustomMissionProgressStatusCallback(DJIMissionStep mission) {
        if(this.mCustomMissionProgressStatus == null) {
            this.mCustomMissionProgressStatus = new DJICustomMission.DJICustomMissionProgressStatus(mission, null);
        } else {
            this.mCustomMissionProgressStatus.setmCurrentExecutingStep(mission);
        }

        this.invokeMissionProgressStatusCallback(this.mCustomMissionProgressStatus);
    }

    /**
     * Changes only the inner progress status and keeps the current step, so waypoint, hotpoint and
     * follow-me pushes refresh progress without changing the step.
     */
    void execCustomMissionProgressStatusCallback(DJIMission.DJIMissionProgressStatus status) {
        if(this.mCustomMissionProgressStatus == null) {
            this.mCustomMissionProgressStatus = new DJICustomMission.DJICustomMissionProgressStatus(null, status);
        } else {
            this.mCustomMissionProgressStatus.setmProgressStatus(status);
        }

        this.invokeMissionProgressStatusCallback(this.mCustomMissionProgressStatus);
    }

    /**
     * Sets the step and the inner status together, so listeners never see a new step paired with
     * the previous step's progress from this call.
     */
    void execCustomMissionProgressStatusCallback(DJIMissionStep mission, DJIMission.DJIMissionProgressStatus status) {
        if(this.mCustomMissionProgressStatus == null) {
            this.mCustomMissionProgressStatus = new DJICustomMission.DJICustomMissionProgressStatus(mission, status);
        } else {
            this.mCustomMissionProgressStatus.setmCurrentExecutingStep(mission);
            this.mCustomMissionProgressStatus.setmProgressStatus(status);
        }

        this.invokeMissionProgressStatusCallback(this.mCustomMissionProgressStatus);
    }
}
