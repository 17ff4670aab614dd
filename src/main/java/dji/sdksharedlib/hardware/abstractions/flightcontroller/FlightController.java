/*
 * Bridges the aircraft flight controller to the SDK key store. Annotated getter, setter and action
 * methods turn key requests into midware packets or parameter reads and writes, and report results
 * through callback classes that receive this component. Pushed telemetry packets arrive through
 * the EventBus handlers registered in initialize, which scale raw fields, map them to enums and
 * store them with updateValue. The simulatorState field, driven by startSimulator, stopSimulator,
 * a one-second heartbeat timer and the home and heartbeat pushes, tracks a simulator session. IMU
 * state comes either from parameter pushes or from requests, with key sets chosen by imuCount and
 * flycVersion, which the OSD push keeps current.
 */
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import android.location.Location;

import dji.common.error.DJIError;
import dji.common.error.DJIFlightControllerError;
import dji.common.flightcontroller.ActiveTrackMode;
import dji.common.flightcontroller.DJIAircraftRemainingBatteryState;
import dji.common.flightcontroller.DJICompassCalibrationStatus;
import dji.common.flightcontroller.DJIFlightControllerAdvancedGoHomeState;
import dji.common.flightcontroller.DJIFlightControllerFlightMode;
import dji.common.flightcontroller.DJIFlightControllerPreciseLandingState;
import dji.common.flightcontroller.DJIFlightFailsafeOperation;
import dji.common.flightcontroller.DJIFlightOrientationMode;
import dji.common.flightcontroller.DJIGPSSignalStatus;
import dji.common.flightcontroller.DJIGoHomeStatus;
import dji.common.flightcontroller.DJIIMUCalibrationStatus;
import dji.common.flightcontroller.DJIIMUSensorState;
import dji.common.flightcontroller.DJIIMUState;
import dji.common.flightcontroller.DJILocationCoordinate2D;
import dji.common.flightcontroller.DJISimulatorInitializationData;
import dji.common.flightcontroller.DJISimulatorStateData;
import dji.common.flightcontroller.DJIVirtualStickFlightControlData;
import dji.common.flightcontroller.DJIVirtualStickFlightCoordinateSystem;
import dji.common.flightcontroller.DJIVirtualStickRollPitchControlMode;
import dji.common.flightcontroller.DJIVirtualStickVerticalControlMode;
import dji.common.flightcontroller.DJIVirtualStickYawControlMode;
import dji.common.util.CallbackUtils;
import dji.common.util.LocationUtils;
import dji.common.util.MultiModeEnabledUtil;
import dji.internal.FirmwareInfo;
import dji.log.DJILog;
import dji.midware.data.config.P3.DeviceType;
import dji.midware.data.config.P3.ProductType;
import dji.midware.data.manager.P3.ParamReader;
import dji.midware.data.manager.P3.ProductTypeManager;
import dji.midware.data.model.P3.DataCommonGetVersion;
import dji.midware.data.model.P3.DataEyeGetPushException;
import dji.midware.data.model.P3.DataFlycActiveStatus;
import dji.midware.data.model.P3.DataFlycFunctionControl;
import dji.midware.data.model.P3.DataFlycGetFsAction;
import dji.midware.data.model.P3.DataFlycGetParams;
import dji.midware.data.model.P3.DataFlycGetPushAvoid;
import dji.midware.data.model.P3.DataFlycGetPushParamsByHash;
import dji.midware.data.model.P3.DataFlycGetPushSmartBattery;
import dji.midware.data.model.P3.DataFlycGetPushWayPointMissionInfo;
import dji.midware.data.model.P3.DataFlycGetVoltageWarnning;
import dji.midware.data.model.P3.DataFlycJoystick;
import dji.midware.data.model.P3.DataFlycNavigationSwitch;
import dji.midware.data.model.P3.DataFlycStopIoc;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.data.model.P3.DataOsdGetPushHome;
import dji.midware.data.model.P3.DataRcGetPushGpsInfo;
import dji.midware.data.model.P3.DataRcGetPushParams;
import dji.midware.data.model.P3.DataSimulatorGetPushConnectHeartPacket;
import dji.midware.data.model.P3.DataSimulatorGetPushFlightStatusParams;
import dji.midware.data.model.P3.HomePointSetter;
import dji.midware.data.model.P3.OnboardSdkSender;
import dji.midware.data.model.P3.ParamSetter;
import dji.midware.data.model.P3.SimulatorHeartbeat;
import dji.midware.data.model.P3.SimulatorStarter;
import dji.midware.data.model.P3.VoltageWarningSetter;
import dji.midware.data.model.base.ActiveStatusQuery;
import dji.midware.data.model.base.RequestType;
import dji.midware.data.params.P3.ParamInfo;
import dji.midware.util.SimulatorFloatCodec;
import dji.sdksharedlib.cache.ComponentRegistry;
import dji.sdksharedlib.cache.ParamKeys;
import dji.sdksharedlib.config.ConfigManager;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;
import dji.sdksharedlib.hardware.abstractions.Action;
import dji.sdksharedlib.hardware.abstractions.Getter;
import dji.sdksharedlib.hardware.abstractions.Setter;
import dji.sdksharedlib.hardware.abstractions.flightcontroller.cache.ParamCache;
import dji.sdksharedlib.hardware.abstractions.flightcontroller.cache.SensorStateCache;
import dji.sdksharedlib.keys.ComponentType;
import dji.sdksharedlib.keys.builder.ParamKeyBuilder;
import dji.sdksharedlib.store.ComponentInfo;
import dji.sdksharedlib.store.ParamValue;
import dji.thirdparty.eventbus.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstraction of a Flight Controller
 */
public abstract class FlightController extends AbstractHardwareComponent {
    /**
     * Internal mode codes produced by mapFlycStateToMode. The gap from 11 to 13 is filled when the
     * remote control reports mode 2: adding 3 moves P_ATTI, VISION and GPS to 11, 12 and 13.
     */
    private static final int MODE_MANUAL = 0;
    private static final int MODE_ATTI = 1;
    private static final int MODE_AUTO_LANDING = 2;
    private static final int MODE_AUTO_TAKEOFF = 3;
    private static final int MODE_GO_HOME = 4;
    private static final int MODE_JOYSTICK = 5;
    private static final int MODE_NAVI_GO = 6;
    private static final int MODE_CLICK_GO = 7;
    private static final int MODE_P_ATTI = 8;
    private static final int MODE_VISION = 9;
    private static final int MODE_GPS = 10;
    private static final int MODE_TRACKING = 14;
    private static final int MODE_POINTING = 15;
    private static final int MODE_SPORT = 16;
    private static final int MODE_NOVICE = 17;
    private static final int MODE_UNKNOWN = 255;
    /**
     * Sub mode codes returned as the second element of mapFlycStateToMode; states without a sub
     * mode leave it at 0xff.
     */
    private static final int SUB_MODE_COURSE_LOCK = 0;
    private static final int SUB_MODE_HOME_LOCK = 1;
    private static final int SUB_MODE_HOTPOINT = 2;
    private static final int SUB_MODE_RESERVED = 3;
    /**
     * Compared with the flight controller firmware string by String.compareTo, so only strings
     * that sort after it count as newer: "03.01.10" passes, while "03.01" itself and "02.09" do
     * not.
     */
    private static final String FIRMWARE_BASE_VERSION = "03.01";

    /***    Configuration KEYS / INIT    ***/

    /* IMU calibration state and status keys. */
    private static final String[] IMU_CALIBRATION_KEYS = {
            "g_status.all_gyr_acc.msc_current_side_0",
            "g_status.all_gyr_acc.msc_sampled_side_0",
            "g_config.gyr_acc_cfg.msc_require_side_0",
            "g_status.all_gyr_acc.cali_state_0",
            "g_status.all_gyr_acc.cali_cnt_0",
            "g_status.all_gyr_acc.need_cali_type_0"
    };

    /**
     * Created at the end of initialize, so getGoHomeAltitude can only be served after initialize
     * has run.
     */
    protected ParamCache paramCache;
    protected SensorStateCache sensorState;
    /**
     * Internal flight controller version, -1 until the first non-empty OSD common push sets it.
     * Values of 16 (0x10) and up select the newer IMU state and calibration paths.
     */
    protected int flycVersion = -1;
    /**
     * Number of IMUs, 3 by default and replaced from the ImuCount component parameter in
     * initialize. It picks the key sets and calibration keys; a count outside 1 to 3 makes IMU
     * calibration fail as unsupported.
     */
    protected int imuCount = 3;
    /**
     * Wall-clock milliseconds of the last waypoint mission info push, read by
     * isVirtualStickAvailable.
     */
    private long lastWaypointMissionTime;
    /**
     * Heartbeat timer. startSimulator creates it, and so does the home push once the session is
     * Running; it is cancelled and set to null when the state reaches Stopped or on destroy.
     */
    private Timer simulatorTimer;
    private boolean madeFirstTransition = false;
    /**
     * Keys for three IMUs: the temperature calibration state, then for each IMU its calibration
     * state, calibration count, gyroscope status and accelerometer status, 13 keys in all.
     * updateImu0State to updateImu2State read the same names back through ParamReader.
     */
    private final String[] IMU_KEYS_THREE = {
            "imu_app_temp_cali.state_0",
            "g_status.acc_gyro[0].state_0",
            "g_status.acc_gyro[1].state_0",
            "g_status.acc_gyro[2].state_0",
            "g_status.acc_gyro[0].cali_cnt_0",
            "g_status.acc_gyro[1].cali_cnt_0",
            "g_status.acc_gyro[2].cali_cnt_0",
            "g_config.fdi_sensor[0].gyr_stat_0",
            "g_config.fdi_sensor[1].gyr_stat_0",
            "g_config.fdi_sensor[2].gyr_stat_0",
            "g_config.fdi_sensor[0].acc_stat_0",
            "g_config.fdi_sensor[1].acc_stat_0",
            "g_config.fdi_sensor[2].acc_stat_0"
    };
    /**
     * Same layout as the three-IMU set, cut down to indices 0 and 1, giving 9 keys.
     */
    private final String[] IMU_KEYS_TWO = {
            "imu_app_temp_cali.state_0",
            "g_status.acc_gyro[0].state_0",
            "g_status.acc_gyro[1].state_0",
            "g_status.acc_gyro[0].cali_cnt_0",
            "g_status.acc_gyro[1].cali_cnt_0",
            "g_config.fdi_sensor[0].gyr_stat_0",
            "g_config.fdi_sensor[1].gyr_stat_0",
            "g_config.fdi_sensor[0].acc_stat_0",
            "g_config.fdi_sensor[1].acc_stat_0"
    };
    /**
     * Single-IMU set: only the temperature calibration count and state, which updateImuState
     * reads.
     */
    private final String[] IMU_KEYS_ONE = {
            "imu_app_temp_cali.cali_cnt_0",
            "imu_app_temp_cali.state_0"
    };
    /* Simulator fields. */
    private boolean simulatorStarted = false;
    /**
     * Simulator session state; the constructor moves it to Connected, and startSimulator accepts
     * only Connected or Stopped.
     */
    private ConnectionState simulatorState = ConnectionState.Disconnected;
    /* Calibration fields. */
    private boolean calibrationInProgress = false;
    /* private fields */
    ConfigManager configManager = ConfigManager.getInstance();
    /* Home state tracking */
    protected DJILocationCoordinate2D homeLocation = new DJILocationCoordinate2D();
    /**
     * Set the first time the home push reports a recorded home point, so HomePointAltitude is
     * taken once from the aircraft height at that moment; nothing here resets it.
     */
    private boolean homeRecordSeen = false;
    /**
     * Compass status from the previous home push, used with compassCalibrationDone to report
     * Succeeded once when calibration ends after the Vertical stage.
     */
    private DJICompassCalibrationStatus lastCompassStatus = DJICompassCalibrationStatus.Normal;
    private boolean compassCalibrationDone = false;
    /**
     * Go home status published for the previous OSD push, needed to turn a GoDownToGround followed
     * by None into one Completion.
     */
    private DJIGoHomeStatus lastGoHomeStatus = DJIGoHomeStatus.None;


    /***    Methods    ***/

    /* transition the simulator state to Connected at startup. */
    public FlightController() {
        //Transition to connected...
        simulatorState = ConnectionState.Connected;
    }

    /* Maps a flight controller mission result code to an error. */
    static DJIFlightControllerError missionResultError(int resultCode) {
        DJIFlightControllerError error = null;

        // Code 0x00, and any code without a case, leaves the error null, which callers get as no
        // error. Codes 0x0c and 0xe9 both map to waypoint uploading, and 0x0f and 0xd1 both map to
        // navigation not open.
        switch (resultCode) {
            case 0x00:
                break;
            case 0x01:
                error = DJIFlightControllerError.MISSION_RESULT_BEGAN;
                break;
            case 0x02:
                error = DJIFlightControllerError.MISSION_RESULT_CANCELED;
                break;
            case 0x03:
                error = DJIFlightControllerError.MISSION_RESULT_FAILED;
                break;
            case 0x04:
                error = DJIFlightControllerError.MISSION_RESULT_TIMEOUT;
                break;
            case 0x05:
                error = DJIFlightControllerError.MISSION_RESULT_MODE_ERROR;
                break;
            case 0x06:
                error = DJIFlightControllerError.MISSION_RESULT_GPS_NOT_READY;
                break;
            case 0x07:
                error = DJIFlightControllerError.MISSION_RESULT_MOTOR_NOT_START;
                break;
            case 0x08:
                error = DJIFlightControllerError.MISSION_RESULT_TAKEOFF;
                break;
            case 0x09:
                error = DJIFlightControllerError.MISSION_RESULT_IS_FLYING;
                break;
            case 0x0a:
                error = DJIFlightControllerError.MISSION_RESULT_NOT_AUTO_MODE;
                break;
            case 0x0b:
                error = DJIFlightControllerError.MISSION_RESULT_UPLOAD_WAYPOINT_NUM_MAX_LIMIT;
                break;
            case 0x0c:
            case 0xe9:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_UPLOADING;
                break;
            case 0x0d:
                error = DJIFlightControllerError.MISSION_RESULT_KEY_LEVEL_LOW;
                break;
            case 0x0f:
                error = DJIFlightControllerError.MISSION_RESULT_NAVIGATION_IS_NOT_OPEN;
                break;
            case 0xa0:
                error = DJIFlightControllerError.MISSION_RESULT_TOO_CLOSE_TO_HOMEPOINT;
                break;
            case 0xa1:
                error = DJIFlightControllerError.MISSION_RESULT_IOC_TYPE_UNKNOWN;
                break;
            case 0xa2:
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_VALUE_INVALID;
                break;
            case 0xa3:
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_LOCATION_INVALID;
                break;
            case 0xa6:
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_DIRECTION_UNKNOWN;
                break;
            case 0xa9:
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_PAUSED;
                break;
            case 0xaA:
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_NOT_PAUSED;
                break;
            case 0xb0:
                error = DJIFlightControllerError.MISSION_RESULT_FOLLOWME_DISTANCE_TOO_LARGE;
                break;
            case 0xb1:
                error = DJIFlightControllerError.MISSION_RESULT_FOLLOWME_DISCONNECT_TIME_TOO_LONG;
                break;
            case 0xb2:
                error = DJIFlightControllerError.MISSION_RESULT_FOLLOWME_GIMBAL_PITCH_ERROR;
                break;
            case 0xc0:
                error = DJIFlightControllerError.MISSION_RESULT_ALTITUDE_TOO_HIGH;
                break;
            case 0xc1:
                error = DJIFlightControllerError.MISSION_RESULT_ALTITUDE_TOO_LOW;
                break;
            case 0xc2:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_RADIUS_INVALID;
                break;
            case 0xc3:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_SPEED_TOO_LARGE;
                break;
            case 0xc4:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_ENTRYPOINT_INVALID;
                break;
            case 0xc5:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_HEADING_MODE_INVALID;
                break;
            case 0xc6:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_RESUME_FAILED;
                break;
            case 0xc7:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_RADIUS_OVERLIMITED;
                break;
            case 0xc8:
                error = DJIFlightControllerError.MISSION_RESULT_UNSUPPORTED_NAVIGATION_FOR_THE_PRODUCT;
                break;
            case 0xc9:
                error = DJIFlightControllerError.MISSION_RESULT_DISTANCE_FROM_MISSION_TARGET_TOO_LONG;
                break;
            case 0xca:
                error = DJIFlightControllerError.MISSION_RESULT_IN_NOVICE_MODE;
                break;
            case 0xd0:
                error = DJIFlightControllerError.MISSION_RESULT_RC_MODE_ERROR;
                break;
            case 0xd1:
                error = DJIFlightControllerError.MISSION_RESULT_NAVIGATION_IS_NOT_OPEN;
                break;
            case 0xd2:
                error = DJIFlightControllerError.MISSION_RESULT_IOC_WORKING;
                break;
            case 0xd3:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_NOT_INIT;
                break;
            case 0xd4:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_NOT_EXIST;
                break;
            case 0xd5:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_CONFLICT;
                break;
            case 0xd6:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_ESTIMATE_TIME_TOO_LONG;
                break;
            case 0xd7:
                error = DJIFlightControllerError.MISSION_RESULT_HIGH_PRIORITY_MISSION_EXECUTING;
                break;
            case 0xd8:
                error = DJIFlightControllerError.MISSION_RESULT_GPS_SIGNAL_WEAK;
                break;
            case 0xd9:
                error = DJIFlightControllerError.MISSION_RESULT_LOW_BATTERY;
                break;
            case 0xda:
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_NOT_IN_THE_AIR;
                break;
            case 0xdb:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_PARAM_INVALID;
                break;
            case 0xdc:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_CONDITION_NOT_SATISFIED;
                break;
            case 0xdd:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_ACROSS_NOFLYZONE;
                break;
            case 0xde:
                error = DJIFlightControllerError.MISSION_RESULT_HOMEPOINT_NOT_RECORDED;
                break;
            case 0xdf:
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_IN_NOFLYZONE;
                break;
            case 0xe0:
                error = DJIFlightControllerError.MISSION_RESULT_MISSION_INFO_INVALID;
                break;
            case 0xe1:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_INFO_INVALID;
                break;
            case 0xe2:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_TRACE_TOO_LONG;
                break;
            case 0xe3:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_TOTAL_TRACE_TOO_LONG;
                break;
            case 0xe4:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_INDEX_OVERRANGE;
                break;
            case 0xe5:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_DISTANCE_TOO_CLOSE;
                break;
            case 0xe6:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_DISTANCE_TOO_LONG;
                break;
            case 0xe7:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_DAMPING_CHECK_FAILED;
                break;
            case 0xe8:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_ACTION_PARAM_INVALID;
                break;
            case 0xea:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_MISSION_INFO_NOT_UPLOADED;
                break;
            case 0xeb:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_UPLOAD_NOT_COMPLETE;
                break;
            case 0xec:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_REQUEST_IS_RUNNING;
                break;
            case 0xed:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_NOT_RUNNING;
                break;
            case 0xee:
                error = DJIFlightControllerError.MISSION_RESULT_WAYPOINT_IDLE_VELOCITY_INVALID;
                break;
            case 0xf0:
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_TAKINGOFF;
                break;
            case 0xf1:
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_LANDING;
                break;
            case 0xf2:
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_GOINGHOME;
                break;
            case 0xf3:
                error = DJIFlightControllerError.MISSION_RESULT_AIRCRAFT_STARTING_MOTOR;
                break;
            case 0xf4:
                error = DJIFlightControllerError.MISSION_RESULT_WRONG_CMD;
                break;
            case 0xff:
                error = DJIFlightControllerError.MISSION_RESULT_UNKNOWN;
                break;
        }

        return error;
    }

    /* Shared helper method to set smart battery return thresholds. */
    private void setBatteryWarningThreshold(int threshold, DataFlycGetVoltageWarnning.WarnningLevel warnningLevel, AbstractHardwareComponent.ResultCallback callback) {
        // The voltage warning setter is one shared instance, so level, threshold and the level
        // flag must all be set before start sends it. The First level sets the first-level flag;
        // any other level sets the second-level flag.
        SetVoltageWarningCallback resultListener = new SetVoltageWarningCallback(this, callback);
        VoltageWarningSetter voltageWarningSetter = VoltageWarningSetter.getInstance();
        voltageWarningSetter.setWarningLevel(warnningLevel);
        voltageWarningSetter.setThreshold(threshold);

        if (warnningLevel == DataFlycGetVoltageWarnning.WarnningLevel.First) {
            voltageWarningSetter.setFirstLevelFlag(true);
        } else {
            voltageWarningSetter.setSecondLevelFlag(true);
        }

        voltageWarningSetter.start(resultListener);
    }

    /* Internal method to set encoded vector bits for sendVirtualStickData. */
    private byte encodeControlFlag(DJIVirtualStickVerticalControlMode throttleControlMode, DJIVirtualStickRollPitchControlMode pitchAndRollControlMode,
                                   DJIVirtualStickYawControlMode yawControlMode, DJIVirtualStickFlightCoordinateSystem horizontalControlCoordinateSystem,
                                   boolean verticalControlSync) {
        // Packs the modes into one byte: roll/pitch mode from bit 6, vertical mode from bit 4, yaw
        // mode at bit 3, coordinate system from bit 1 and the sync flag at bit 0. For example,
        // mode values 1, 1, 1 and 1 with sync true give 64 + 16 + 8 + 2 + 1 = 91.
        byte flag = (byte) ((pitchAndRollControlMode.value() << 6) + (throttleControlMode.value() << 4) + (yawControlMode.value() << 3));
        flag += (byte) (verticalControlSync ? 1 : 0);
        flag += (byte) (horizontalControlCoordinateSystem.value() << 1);
        return flag;
    }

    /* Reads a simulator float from the status params packet. */
    private float readSimulatorFloat(DataSimulatorGetPushFlightStatusParams params, int index) {
        // The floats follow a 2-byte header and take 4 bytes each, so index i covers bytes 2 + 4i
        // to 5 + 4i; index 3 (position X) reads bytes 14 to 17.
        int heading = 2;

        byte[] rawValue = SimulatorFloatCodec.subBytes(params.getResult(), heading + (index * 4), 4);
        return SimulatorFloatCodec.bytesToFloat(rawValue);
    }

    /* Updates the state of a single IMU. */
    private void updateImuState(DJIIMUState imuState) {
        // Progress is the temperature calibration count as ParamReader last cached it; no request
        // is sent here.
        int progress = ParamReader.valueOf("imu_app_temp_cali.cali_cnt_0").intValue();
        DJIIMUCalibrationStatus calibrationState = readCalibrationStatus("imu_app_temp_cali.state_0");

        DJIIMUSensorState acceleratorState = DJIIMUSensorState.WarmingUp;
        DJIIMUSensorState gyroscopeState = DJIIMUSensorState.WarmingUp;
        // Priority order: calibration in progress wins over an IMU init error, which wins over
        // preheating. Only a preheated IMU with no error and no calibration reports BiasNormal.
        if (calibrationState.equals(DJIIMUCalibrationStatus.InProgress)) {
            acceleratorState = DJIIMUSensorState.Calibrating;
            gyroscopeState = DJIIMUSensorState.Calibrating;
        } else if (DataOsdGetPushCommon.getInstance().isImuInitError()) {
            acceleratorState = DJIIMUSensorState.DataException;
            gyroscopeState = DJIIMUSensorState.DataException;
        } else {
            if (!DataOsdGetPushCommon.getInstance().isImuPreheatd()) {
                acceleratorState = DJIIMUSensorState.WarmingUp;
                gyroscopeState = DJIIMUSensorState.WarmingUp;
            } else {
                acceleratorState = DJIIMUSensorState.BiasNormal;
                gyroscopeState = DJIIMUSensorState.BiasNormal;
            }
        }

        // The single-IMU and per-IMU updates all write under sub component Imu with an index, here
        // 0, so key readers see the same layout for any IMU count.
        ParamKeyBuilder keyBuilder = new ParamKeyBuilder().component("FlightController")
                .index(Integer.valueOf(0))
                .subComponent("Imu")
                .subComponentIndex(Integer.valueOf(0));

        updateValue(gyroscopeState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        updateValue(acceleratorState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        updateValue(Integer.valueOf(progress), keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        updateValue(calibrationState, keyBuilder.paramKey("IMUStateCalibrationState").build());

        // Only the on-request path passes a state object; the push path passes null and updates
        // only the key store. The single IMU is reported with ID 1.
        if (imuState != null) {
            imuState.setImuID(1);
            imuState.setGyroscopeState(gyroscopeState);
            imuState.setAcceleratorState(acceleratorState);
            imuState.setCalibrationProgress(progress);
            imuState.setCalibrationStatus(calibrationState);
        }
    }

    /* Updates the state of the first IMU. */
    private void updateImu0State(DJIIMUState imuState, int progress) {
        DJIIMUSensorState gyroState = DJIIMUSensorState.find(ParamReader.read("g_config.fdi_sensor[0].gyr_stat_0").value.intValue());
        DJIIMUSensorState accState = DJIIMUSensorState.find(ParamReader.read("g_config.fdi_sensor[0].acc_stat_0").value.intValue());

        // A progress of zero or below means the caller has none, so the cached calibration count
        // is used instead; the push path always passes -1.
        int actualProgress = ParamReader.read("g_status.acc_gyro[0].cali_cnt_0").value.byteValue();
        if (progress <= 0) {
            progress = actualProgress;
        }

        DJIIMUCalibrationStatus calibrationStatus;
        // From flight controller version 16 (0x10), IMU 0 reports the temperature calibration
        // state rather than its own acc_gyro state.
        if (flycVersion >= 0x10) {
            calibrationStatus = readCalibrationStatus("imu_app_temp_cali.state_0");
        } else {
            calibrationStatus = readCalibrationStatus("g_status.acc_gyro[0].state_0");
        }

        ParamKeyBuilder keyBuilder = new ParamKeyBuilder()
                .component("FlightController")
                .index(Integer.valueOf(0))
                .subComponent("Imu")
                .subComponentIndex(Integer.valueOf(0));

        updateValue(gyroState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        updateValue(accState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        updateValue(Integer.valueOf(progress), keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        updateValue(calibrationStatus, keyBuilder.paramKey("IMUStateCalibrationState").build());

        if (imuState != null) {
            imuState.getSubIMUState()[0].setGyroscopeState(gyroState);
            imuState.getSubIMUState()[0].setAcceleratorState(accState);
            // An IMU counts as connected unless either its gyroscope or its accelerometer reports
            // Disconnect.
            imuState.getSubIMUState()[0].setIsConnected(!(gyroState == DJIIMUSensorState.Disconnect || accState == DJIIMUSensorState.Disconnect));
            imuState.getSubIMUState()[0].setCalibrationProgress(progress);
            imuState.getSubIMUState()[0].setCalibrationStatus(calibrationStatus);
        }
    }

    /* Reads the IMU params matching the number of IMUs and fills the given state. */
    private void queryImuState(DJIIMUState imuState, int progress, ResultCallback callback) {
        DataFlycGetParams getParams = new DataFlycGetParams();
        // The length of the sub-state array picks the key set and callback: three or more uses the
        // three-IMU keys, exactly two uses the two-IMU keys, and a null array uses the single-IMU
        // keys.
        if (imuState.getSubIMUState() != null && imuState.getSubIMUState().length > 1) {
            if (imuState.getSubIMUState().length >= 3) {
                getParams.setInfos(IMU_KEYS_THREE).start(new ThreeImuParamsCallback(this, imuState, progress, callback));
            } else if (imuState.getSubIMUState().length == 2) {
                getParams.setInfos(IMU_KEYS_TWO).start(new TwoImuParamsCallback(this, imuState, progress, callback));
            }
        } else if (imuState.getSubIMUState() == null) {
            getParams.setInfos(IMU_KEYS_ONE).start(new SingleImuParamsCallback(this, imuState, callback));
        }
    }

    /* Swaps yaw and throttle for newer aircraft and firmware. */
    private void swapYawAndThrottle(DJIVirtualStickFlightControlData flightControlData) {
        // Applies only when the drone type value is at or above wm220 and the flight controller
        // version is 16 or more. It changes the caller's object in place, so yaw 30 and throttle 2
        // become yaw 2 and throttle 30.
        DataOsdGetPushCommon.DroneType droneType = DataOsdGetPushCommon.getInstance().getDroneType();
        int currentFlycVersion = DataOsdGetPushCommon.getInstance().getFlycVersion();
        if (droneType.value() >= DataOsdGetPushCommon.DroneType.wm220.value() && currentFlycVersion >= 16) {
            float yaw = flightControlData.getYaw();
            flightControlData.setYaw(flightControlData.getVerticalThrottle());
            flightControlData.setVerticalThrottle(yaw);
        }
    }

    /* Queries the battery warning threshold of the given level. */
    private void getBatteryWarningThreshold(DataFlycGetVoltageWarnning.WarnningLevel warnningLevel, AbstractHardwareComponent.ResultCallback callback) {
        // Uses the shared voltage warning request, and sets the level before start so the query
        // asks for the right threshold.
        GetVoltageWarningCallback resultListener = new GetVoltageWarningCallback(this, callback);
        DataFlycGetVoltageWarnning voltageWarning = DataFlycGetVoltageWarnning.getInstance();
        voltageWarning.setWarnningLevel(warnningLevel);
        voltageWarning.start(resultListener);
    }

    /* Updates the state of the second IMU. */
    private void updateImu1State(DJIIMUState imuState, int progress) {
        DJIIMUSensorState gyroState = DJIIMUSensorState.find(ParamReader.read("g_config.fdi_sensor[1].gyr_stat_0").value.intValue());
        DJIIMUSensorState accState = DJIIMUSensorState.find(ParamReader.read("g_config.fdi_sensor[1].acc_stat_0").value.intValue());
        int actualProgress = ParamReader.read("g_status.acc_gyro[1].cali_cnt_0").value.byteValue();

        if (progress <= 0) {
            progress = actualProgress;
        }

        DJIIMUCalibrationStatus imuCalibrationStatus = readCalibrationStatus("g_status.acc_gyro[1].state_0");

        ParamKeyBuilder keyBuilder = new ParamKeyBuilder().component("FlightController").index(Integer.valueOf(0))
                .subComponent("Imu").subComponentIndex(Integer.valueOf(1));

        updateValue(gyroState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        updateValue(accState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        updateValue(Integer.valueOf(progress), keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        updateValue(imuCalibrationStatus, keyBuilder.paramKey("IMUStateCalibrationState").build());

        if (imuState != null) {
            imuState.getSubIMUState()[1].setGyroscopeState(gyroState);
            imuState.getSubIMUState()[1].setAcceleratorState(accState);
            imuState.getSubIMUState()[1].setIsConnected(!(gyroState == DJIIMUSensorState.Disconnect || accState == DJIIMUSensorState.Disconnect));
            imuState.getSubIMUState()[1].setCalibrationProgress(progress);
            imuState.getSubIMUState()[1].setCalibrationStatus(imuCalibrationStatus);
        }
    }

    /* Queries the serial number, either through the device query or the active status. */
    private void querySerialNumber(ResultCallback callback, int type) {
        // The type value is passed through to the callbacks: getSerialNumber passes 0 and
        // getFullSerialNumberHash passes 2. With the aircraft connected, the FLYC active status
        // query is used. Otherwise a GET of the active status carrying the cached version is sent,
        // and only when a callback exists to receive it.
        if (isAircraftConnected()) {
            ActiveStatusQuery activeStatusQuery = new ActiveStatusQuery();
            activeStatusQuery.setDeviceType(DeviceType.FLYC).start(new SerialNumberCallback(this, activeStatusQuery, type, callback));
        } else if (callback != null) {
            DataFlycActiveStatus droneStatus = new DataFlycActiveStatus();
            droneStatus.setVersion(DataFlycActiveStatus.getInstance().getVersion())
                    .setType(RequestType.Operation.GET).start(new ActiveStatusSerialCallback(this, droneStatus, type, callback));
        }
    }

    /* update state for IMU packet. */
    private void updateImu2State(DJIIMUState imuState, int progress) {
        DJIIMUSensorState gyroState = DJIIMUSensorState.find(ParamReader.read("g_config.fdi_sensor[2].gyr_stat_0").value.intValue());
        DJIIMUSensorState accState = DJIIMUSensorState.find(ParamReader.read("g_config.fdi_sensor[2].acc_stat_0").value.intValue());
        int actualProgress = ParamReader.read("g_status.acc_gyro[2].cali_cnt_0").value.byteValue();

        if (progress <= 0) {
            progress = actualProgress;
        }

        DJIIMUCalibrationStatus imuCalibrationStatus = readCalibrationStatus("g_status.acc_gyro[2].state_0");

        ParamKeyBuilder keyBuilder = new ParamKeyBuilder().component("FlightController").index(Integer.valueOf(0))
                .subComponent("Imu").subComponentIndex(Integer.valueOf(2));

        updateValue(gyroState, keyBuilder.paramKey("IMUStateGyroscopeState").build());
        updateValue(accState, keyBuilder.paramKey("IMUStateAcceleratorState").build());
        updateValue(Integer.valueOf(progress), keyBuilder.paramKey("IMUStateCalibrationProgress").build());
        updateValue(imuCalibrationStatus, keyBuilder.paramKey("IMUStateCalibrationState").build());

        if (imuState != null) {
            imuState.getSubIMUState()[2].setGyroscopeState(gyroState);
            imuState.getSubIMUState()[2].setAcceleratorState(accState);
            imuState.getSubIMUState()[2].setIsConnected(!(gyroState == DJIIMUSensorState.Disconnect || accState == DJIIMUSensorState.Disconnect));
            imuState.getSubIMUState()[2].setCalibrationProgress(progress);
            imuState.getSubIMUState()[2].setCalibrationStatus(imuCalibrationStatus);
        }
    }

    /* Joins the calibration keys with the IMU keys for the current IMU count. */
    private String[] combinedImuKeys() {
        String[] keys;
        // Calibration keys come first, then the IMU set for imuCount: 3 or more gives 6 + 13 = 19
        // keys, 2 gives 6 + 9 = 15, and any other count gives 6 + 2 = 8.
        if (imuCount >= 3) {
            keys = new String[IMU_CALIBRATION_KEYS.length + IMU_KEYS_THREE.length];
            System.arraycopy(IMU_CALIBRATION_KEYS, 0, keys, 0, IMU_CALIBRATION_KEYS.length);
            System.arraycopy(IMU_KEYS_THREE, 0, keys, IMU_CALIBRATION_KEYS.length, IMU_KEYS_THREE.length);
        } else if (imuCount == 2) {
            keys = new String[IMU_CALIBRATION_KEYS.length + IMU_KEYS_TWO.length];
            System.arraycopy(IMU_CALIBRATION_KEYS, 0, keys, 0, IMU_CALIBRATION_KEYS.length);
            System.arraycopy(IMU_KEYS_TWO, 0, keys, IMU_CALIBRATION_KEYS.length, IMU_KEYS_TWO.length);
        } else {
            keys = new String[IMU_CALIBRATION_KEYS.length + IMU_KEYS_ONE.length];
            System.arraycopy(IMU_CALIBRATION_KEYS, 0, keys, 0, IMU_CALIBRATION_KEYS.length);
            System.arraycopy(IMU_KEYS_ONE, 0, keys, IMU_CALIBRATION_KEYS.length, IMU_KEYS_ONE.length);
        }
        return keys;
    }

    /* Whether the drone is an A2, WKM or NAZA. */
    private boolean isLegacyDrone() {
        // For these types the OSD handler derives the GPS signal level from the satellite count
        // instead of using the pushed level.
        DataOsdGetPushCommon.DroneType droneType = DataOsdGetPushCommon.getInstance().getDroneType();
        return droneType == DataOsdGetPushCommon.DroneType.A2 || droneType == DataOsdGetPushCommon.DroneType.WKM
                || droneType == DataOsdGetPushCommon.DroneType.NAZA;
    }

    /* Stops the intelligent orientation control. */
    private void stopIoc(ResultCallback callback) {
        DataFlycStopIoc.getInstance().start(new StopIocCallback(this, callback));
    }

    /* update params for IMU calibration. Required for upgrade. */
    private void startImuCalibrationKeys(final String[] calibrateSetKeysReq, final Number[] calibrateSetValReq, final ResultCallback callback) {
        // On version 16 and up, the required calibration type is read first, and
        // ImuCalibrationTypeCallback receives the keys and values to write. Older firmware ignores
        // the keys and writes 1 to the temperature calibration start flag.
        if (flycVersion >= 16) {
            new DataFlycGetParams().setInfos(new String[]{"g_status.all_gyr_acc.need_cali_type_0"})
                    .start(new ImuCalibrationTypeCallback(this, calibrateSetValReq, calibrateSetKeysReq, callback));
        } else {
            ParamInfo imuCalibrationParam = ParamReader.read("imu_app_temp_cali.start_flag_0");
            new ParamSetter().setParam(imuCalibrationParam.name, Integer.valueOf(1)).start(new ImuCalibrationStartCallback(this, callback));
        }
    }

    /* Check if the destination is near the home point, the current aircraft, or the RC. */
    private boolean isNearHomePoint(DJILocationCoordinate2D homePoint) {
        // A candidate point passes if it lies within 30 metres of any of these, tried in order:
        // the current home point, the aircraft position, the phone's last best location when
        // location permission is granted, and, for N1, BigBanana and Orange only, the remote
        // control GPS. A point 25 m from the aircraft but 400 m from the old home passes the
        // second test.
        double distance = 30.0;
        Location desiredHomePoint = new Location("Next Home Point");
        desiredHomePoint.setLatitude(homePoint.getLatitude());
        desiredHomePoint.setLongitude(homePoint.getLongitude());

        double homeDistance = LocationUtils.gps2m(DataOsdGetPushHome.getInstance().getLatitude(), DataOsdGetPushHome.getInstance().getLongitude(), desiredHomePoint.getLatitude(), desiredHomePoint.getLongitude());
        double aircraftDistance = LocationUtils.gps2m(desiredHomePoint.getLatitude(), desiredHomePoint.getLongitude(), DataOsdGetPushCommon.getInstance().getLatitude(), DataOsdGetPushCommon.getInstance().getLongitude());
        boolean isNearHome = false;

        if (homePoint != null && homeDistance < distance) {
            isNearHome = true;
        } else if (homePoint != null && aircraftDistance < distance) {
            isNearHome = true;
        } else if (homePoint != null && LocationUtils.checkLocationPermission()
                && LocationUtils.getLastBestLocation() != null
                && LocationUtils.gps2m(desiredHomePoint.getLatitude(), desiredHomePoint.getLongitude(), LocationUtils.getLastBestLocation().getLatitude(), LocationUtils.getLastBestLocation().getLongitude()) < distance) {
            isNearHome = true;
        } else if (homePoint != null && (ProductTypeManager.getInstance().getProductType().equals(ProductType.N1)
                || ProductTypeManager.getInstance().getProductType().equals(ProductType.BigBanana)
                || ProductTypeManager.getInstance().getProductType().equals(ProductType.Orange))
                && LocationUtils.gps2m(desiredHomePoint.getLatitude(),
                desiredHomePoint.getLongitude(), DataRcGetPushGpsInfo.getInstance().getLatitude(),
                DataRcGetPushGpsInfo.getInstance().getLongitude()) < distance) {
            // For these products, compare against the RC location.
            isNearHome = true;
        }

        return isNearHome;
    }

    /* Maps the flight controller state to a mode and a sub mode. */
    private int[] mapFlycStateToMode(DataOsdGetPushCommon.FLYC_STATE droneState, boolean visionAssist) {

        // States not listed below stay MODE_UNKNOWN (255); only the course lock, home lock and hot
        // point states set a sub mode.
        int drone_mode = MODE_UNKNOWN; // Default value to Unknown
        int drone_submode = 0xff;
        DataRcGetPushParams rcParams = DataRcGetPushParams.getInstance();

        if (DataOsdGetPushCommon.FLYC_STATE.Manula == droneState) {
            drone_mode = MODE_MANUAL;
        } else if (DataOsdGetPushCommon.FLYC_STATE.Atti == droneState) {
            drone_mode = MODE_ATTI;
        } else if (DataOsdGetPushCommon.FLYC_STATE.Atti_CL == droneState) {
            drone_mode = MODE_ATTI;
            drone_submode = SUB_MODE_COURSE_LOCK;
        } else if (DataOsdGetPushCommon.FLYC_STATE.Atti_Hover == droneState) {
            drone_mode = MODE_ATTI;
        } else if (DataOsdGetPushCommon.FLYC_STATE.Atti_Limited == droneState) {
            drone_mode = MODE_ATTI;
        } else if (DataOsdGetPushCommon.FLYC_STATE.AttiLangding == droneState) {
            drone_mode = MODE_AUTO_LANDING;
        } else if (DataOsdGetPushCommon.FLYC_STATE.AutoLanding == droneState) {
            drone_mode = MODE_AUTO_LANDING;
        } else if (DataOsdGetPushCommon.FLYC_STATE.AssitedTakeoff == droneState) {
            drone_mode = MODE_AUTO_TAKEOFF;
        } else if (DataOsdGetPushCommon.FLYC_STATE.AutoTakeoff == droneState) {
            drone_mode = MODE_AUTO_TAKEOFF;
        } else if (DataOsdGetPushCommon.FLYC_STATE.GoHome == droneState) {
            drone_mode = MODE_GO_HOME;
        } else if (DataOsdGetPushCommon.FLYC_STATE.GPS_Atti == droneState) {
            drone_mode = MODE_GPS;
        } else if (DataOsdGetPushCommon.FLYC_STATE.GPS_Atti_Limited == droneState) {
            drone_mode = MODE_GPS;
        } else if (DataOsdGetPushCommon.FLYC_STATE.GPS_Blake == droneState) {
            drone_mode = MODE_GPS;
        } else if (DataOsdGetPushCommon.FLYC_STATE.GPS_CL == droneState) {
            drone_mode = MODE_GPS;
            drone_submode = SUB_MODE_COURSE_LOCK;
        } else if (DataOsdGetPushCommon.FLYC_STATE.GPS_HomeLock == droneState) {
            drone_mode = MODE_GPS;
            drone_submode = SUB_MODE_HOME_LOCK;
        } else if (DataOsdGetPushCommon.FLYC_STATE.GPS_HotPoint == droneState) {
            drone_mode = MODE_GPS;
            drone_submode = SUB_MODE_HOTPOINT;
        } else if (DataOsdGetPushCommon.FLYC_STATE.Hover == droneState) {
            drone_mode = MODE_GPS;
        } else if (DataOsdGetPushCommon.FLYC_STATE.Joystick == droneState) {
            drone_mode = MODE_JOYSTICK;
        } else if (DataOsdGetPushCommon.FLYC_STATE.NaviGo == droneState) {
            drone_mode = MODE_NAVI_GO;
        } else if (DataOsdGetPushCommon.FLYC_STATE.ClickGo == droneState) {
            drone_mode = MODE_CLICK_GO;
        } else if (DataOsdGetPushCommon.FLYC_STATE.NaviSubMode_Tracking == droneState) {
            drone_mode = MODE_TRACKING;
        } else if (DataOsdGetPushCommon.FLYC_STATE.NaviSubMode_Pointing == droneState) {
            drone_mode = MODE_POINTING;
        } else if (DataOsdGetPushCommon.FLYC_STATE.SPORT == droneState) {
            drone_mode = MODE_SPORT;
        } else if (DataOsdGetPushCommon.FLYC_STATE.NOVICE == droneState) {
            drone_mode = MODE_NOVICE;
        }

        //If GPS Hover, but vision is being used.
        if (drone_mode == MODE_GPS) {
            if (visionAssist) {
                drone_mode = MODE_VISION;
            }
        } else if (drone_mode == MODE_ATTI) {
            int drone_rc_mode = DataOsdGetPushCommon.getInstance().getModeChannel().value();
            if (!DataOsdGetPushHome.getInstance().isMultipleModeOpen()
                    || drone_rc_mode == 0
                    || drone_rc_mode == 2) {
                drone_mode = MODE_P_ATTI;
            }
        }

        //Shift these modes when the remote control reports mode 2.
        if ((drone_mode == MODE_GPS
                || drone_mode == MODE_P_ATTI
                || drone_mode == MODE_VISION)
                && rcParams.getMode() == 2) {
            drone_mode += 3;
        }

        // Trace: GPS_Atti with vision in use gives 9, which becomes 12 under remote control mode
        // 2. Atti with multiple modes off gives 8, then 11. The array holds the mode first and the
        // sub mode second.
        int[] modes = {drone_mode, drone_submode};
        return modes;
    }

    /* Method to convert satellite number into a level. */
    private int gpsNumToLevel(int satelliteNnumber) {
        int level = 0;

        // Zero satellites, or 50 and more, give level 0. From 1 to 7 the level is 1. From 8 to 10
        // it is the count minus 6, so 2 to 4. From 11 to 49 it is 5. For example, 9 satellites
        // give level 3.
        if (satelliteNnumber != 0 && satelliteNnumber < 50) {
            if (satelliteNnumber <= 7) {
                level = 1;
            } else if (satelliteNnumber > 10) {
                level = 5;
            } else {
                level = satelliteNnumber - 6;
            }
        }

        return level;
    }

    /**
     * Runs every second on the Timer thread. While the session is Starting, ResponseReceived or
     * Running it sends a heartbeat whose control value is 1 only while Starting and 0 afterwards;
     * in any other state a tick does nothing.
     */
    private class SimulatorTimerTask extends TimerTask {
        @Override
        public void run() {
            if (simulatorState != ConnectionState.Running && simulatorState != ConnectionState.Starting && simulatorState != ConnectionState.ResponseReceived) {
                return;
            } else {
                int control = 0;
                if (simulatorState == ConnectionState.Starting) {
                    control = 1;
                }

                if (simulatorState == ConnectionState.Running || simulatorState == ConnectionState.Starting || simulatorState == ConnectionState.ResponseReceived) {
                    SimulatorHeartbeat.getInstance().setControl(control).start(new SimulatorHeartbeatCallback(this));
                }
            }
        }
    }

    /* Method to trigger an IMU calibration on the aircraft. */
    @Action(value = "StartIMUCalibration")
    public void startImuCalibration(final ResultCallback callback) {
        // Refused while the motors are running. Otherwise each IMU's debug calibration state key
        // is written with 3, one key per IMU for counts 1 to 3.
        if (DataOsdGetPushCommon.getInstance().isMotorUp()) {
            if (callback != null) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.IMU_CALIBRATION_ERROR_IN_THE_AIR_OR_MOTORS_ON);
            }
        } else {
            switch (imuCount) {
                case 1:
                    startImuCalibrationKeys(new String[]{"g_cfg_debug.imu_cali_state[0][1]_0"}, new Number[]{Integer.valueOf(3)}, callback);
                    break;
                case 2:
                    startImuCalibrationKeys(new String[]{
                            "g_cfg_debug.imu_cali_state[0][1]_0",
                            "g_cfg_debug.imu_cali_state[1][1]_0"
                    }, new Number[]{
                            Integer.valueOf(3),
                            Integer.valueOf(3)
                    }, callback);
                    break;
                case 3:
                    startImuCalibrationKeys(new String[]{
                            "g_cfg_debug.imu_cali_state[0][1]_0",
                            "g_cfg_debug.imu_cali_state[1][1]_0",
                            "g_cfg_debug.imu_cali_state[2][1]_0"
                    }, new Number[]{
                            Integer.valueOf(3),
                            Integer.valueOf(3),
                            Integer.valueOf(3)
                    }, callback);
                    break;
                default:
                    if (callback != null) {
                        CallbackUtils.onFailure(callback, DJIError.COMMAND_NOT_SUPPORTED_BY_FIRMWARE);
                    }
                    break;
            }
        }
    }

    /* Exit navigation mode if possible. */
    @Action(value = "ExitNavigationMode")
    public void exitNavigationMode(final AbstractHardwareComponent.ResultCallback callback) {
        // Closes ground station mode through the navigation switch; ExitNavigationCallback reports
        // the reply.
        DataFlycNavigationSwitch.getInstance().setCommand(DataFlycNavigationSwitch.GS_COMMAND.CLOSE_GROUND_STATION).start(new ExitNavigationCallback(this, callback));
    }

    /* Enter navigation mode if possible. */
    @Action(value = "EnterNavigationMode")
    public void enterNavigationMode(final ResultCallback callback) {
        // Navigation mode is entered by enabling multiple flight modes first.
        // setFlightOrientationMode also goes through here, with its own wrapping callback.
        MultiModeEnabledUtil.setMultiModeEnabled(new EnterNavigationCallback(this, callback));
    }

    @Action(value = "CompassStartCalibration")
    public void startCompassCalibration(ResultCallback callback) {
        // Compass calibration start and stop are plain function control commands, sent through
        // sendFlycCommand like the landing and go home actions.
        sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.Calibration, callback);
    }

    @Action(value = "CompassStopCalibration")
    public void stopCompassCalibration(ResultCallback callback) {
        sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.DropCalibration, callback);
    }

    /* Query the maximum flight height. */
    @Getter(value = "MaxFlightHeight")
    public void getMaxFlightHeight(ResultCallback callback) {

        final String[] maxHeight = {"g_config.flying_limit.max_height_0"};
        // Each of these limit getters requests one named parameter and leaves converting the reply
        // to its callback.
        new DataFlycGetParams().setInfos(maxHeight).start(new MaxFlightHeightGetCallback(this, callback));
    }

    /* Query the maximum flight distance. */
    @Getter(value = "MaxFlightRadius")
    public void getMaxFlightRadius(ResultCallback callback) {

        final String[] maxRadius = {"g_config.flying_limit.max_radius_0"};
        new DataFlycGetParams().setInfos(maxRadius).start(new MaxFlightRadiusGetCallback(this, callback));
    }

    /* Query whether the maximum flight distance limit is enabled. */
    @Getter(value = "MaxFlightRadiusEnabled")
    public void getMaxFlightRadiusEnabled(ResultCallback callback) {

        final String[] radiusLimitEnabled = {"g_config.advanced_function.radius_limit_enabled_0"};
        new DataFlycGetParams().setInfos(radiusLimitEnabled).start(new MaxFlightRadiusEnabledGetCallback(this, callback));
    }

    /* Query for the virtual stick flight mode availability. */
    @Getter(value = "IsVirtualStickControlModeAvailable")
    public void isVirtualStickAvailable(AbstractHardwareComponent.ResultCallback callback) {
        // Without a callback nothing is done. The hot point, navigation and mission follow states
        // report false at once.
        if (callback != null) {

            DataOsdGetPushCommon.FLYC_STATE droneState = DataOsdGetPushCommon.getInstance().getFlycState();
            if (droneState == DataOsdGetPushCommon.FLYC_STATE.GPS_HotPoint
                    || droneState == DataOsdGetPushCommon.FLYC_STATE.NaviGo
                    || droneState == DataOsdGetPushCommon.FLYC_STATE.NaviMissionFollow) {
                callback.onSuccess(false);
                return;
            }

            // Reports available only while waypoint mission info pushes keep arriving. A push
            // older than 200 ms gives false. Otherwise the calling thread blocks for 200 ms and
            // needs another push within the last 200 ms: a push 50 ms ago with none during the
            // sleep makes it 250 ms, which gives false.
            if (System.currentTimeMillis() - lastWaypointMissionTime > 200) {
                callback.onSuccess(false);
                return;
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (System.currentTimeMillis() - lastWaypointMissionTime < 200) {
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }
        }
    }

    /* query whether the simulator ignores GEO zones. */
    @Getter(value = "GeoFeatureInSimulatorEnabled")
    public void isGeoFeatureInSimulatorEnabled(final ResultCallback callback) {
        final String[] geoSystemEnabled = {"g_config.airport_limit_cfg.cfg_sim_disable_limit_0"};
        new DataFlycGetParams().setInfos(geoSystemEnabled).start(new GeoFeatureGetCallback(this, callback));
    }

    /* Active track mode is not supported here. */
    @Getter(value = "ActiveTrackMode")
    public void getActiveTrackMode(final ResultCallback callback) {
        // Active track getters and setters in this class all fail with COMMON_UNSUPPORTED.
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    /* Reads the calibration status of the IMU. */
    protected DJIIMUCalibrationStatus readCalibrationStatus(String imuCalibrationKey) {
        // Raw states 1 to 3 mean calibrating: the first such read reports Initialization and later
        // reads InProgress. States 80 or 81 report Succeed on the first read after calibrating,
        // then None. Negative states give Failed and any other value None. Because the flag is
        // shared, reading IMU 0 and then IMU 1 while both calibrate gives Initialization, then
        // InProgress, in one pass.
        int imuCalibrationState = ParamReader.read(imuCalibrationKey).value.intValue();
        DJIIMUCalibrationStatus imuCalibrationStatus;
        if (imuCalibrationState == 1
                || imuCalibrationState == 2
                || imuCalibrationState == 3) {
            if (!calibrationInProgress) {
                calibrationInProgress = true;
                imuCalibrationStatus = DJIIMUCalibrationStatus.Initialization;
            } else {
                imuCalibrationStatus = DJIIMUCalibrationStatus.InProgress;
            }
        } else if (imuCalibrationState == 80 || imuCalibrationState == 81) {
            if (calibrationInProgress) {
                calibrationInProgress = false;
                imuCalibrationStatus = DJIIMUCalibrationStatus.Succeed;
            } else {
                imuCalibrationStatus = DJIIMUCalibrationStatus.None;
            }
        } else if (imuCalibrationState < 0) {
            imuCalibrationStatus = DJIIMUCalibrationStatus.Failed;
        } else {
            imuCalibrationStatus = DJIIMUCalibrationStatus.None;
        }

        return imuCalibrationStatus;
    }

    @Setter(value = "MaxFlightRadius")
    public void setMaxFlightRadius(double maxFlightRadius, final ResultCallback callback) {
        // Accepts 15 to 500 inclusive; outside that range no request is sent.
        if ((maxFlightRadius < 15.0) || (maxFlightRadius > 500.0)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        } else {
            ParamSetter setter = new ParamSetter();
            setter.setKeys(new String[]{"g_config.flying_limit.max_radius_0"});
            setter.setValues(Double.valueOf(maxFlightRadius));
            setter.start(new MaxFlightRadiusSetCallback(this, callback));
        }
    }

    @Setter(value = "GoHomeAltitude")
    public void setGoHomeAltitude(float altitude, final ResultCallback callback) {
        // Accepts 20 to 500 inclusive. The current parameter is fetched first, and
        // GoHomeAltitudeSetCallback receives its ParamInfo and the requested altitude.
        if (altitude < 20.0f) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.GOHOME_ALTITUDE_TOO_LOW);
        } else if (altitude > 500.0f) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.GOHOME_ALTITUDE_TOO_HIGH);
        } else {

            final String[] goHomeMaxHeight = {"g_config.go_home.fixed_go_home_altitude_0"};
            final ParamInfo info = ParamReader.read("g_config.go_home.fixed_go_home_altitude_0");
            DataFlycGetParams.getInstance().setInfos(goHomeMaxHeight).start(new GoHomeAltitudeSetCallback(this, info, altitude, callback));
        }
    }

    /* Sets the battery threshold that the aircraft will begin the return home process at. */
    @Setter(value = "GoHomeBatteryThreshold")
    public void setGoHomeBatteryThreshold(int threshold, AbstractHardwareComponent.ResultCallback callback) {
        // Accepted from 15 to 50 inclusive and written as the first warning level.
        if ((threshold <= 50) && (threshold >= 15)) {
            setBatteryWarningThreshold(threshold, DataFlycGetVoltageWarnning.WarnningLevel.First, callback);
        } else {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.COMMON_PARAM_ILLEGAL);
        }
    }

    @Setter(value = "ActiveTrackMode")
    public void setActiveTrackMode(ActiveTrackMode mode, final ResultCallback callback) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    /* Command to configure the aircraft response to data link errors. */
    @Setter(value = "FlightFailSafeOperation")
    public void setFlightFailSafeOperation(DJIFlightFailsafeOperation action, final ResultCallback callback) {
        // Unknown is rejected; any other operation is written as its numeric value to the fail
        // safe action parameter.
        if (action == DJIFlightFailsafeOperation.Unknown) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        } else {
            new ParamSetter().setParam("g_config.fail_safe.protect_action_0", Integer.valueOf(action.value())).start(new FailSafeSetCallback(this, callback));
        }
    }

    @Setter(value = "FlightOrientationMode")
    public void setFlightOrientationMode(final DJIFlightOrientationMode mode, final ResultCallback callback) {
        // A null mode with a callback fails at once. DefaultAircraftHeading turns orientation
        // control off; any other mode first enters navigation mode, and OrientationModeCallback
        // carries the mode on from there.
        if (mode == null && callback != null) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.MISSION_RESULT_FAILED);
            return;
        }

        if (mode == DJIFlightOrientationMode.DefaultAircraftHeading) {
            stopIoc(callback);
        } else {
            enterNavigationMode(new OrientationModeCallback(this, mode, callback));
        }
    }

    /* Command the aircraft to set the home point using a GPS coordinate. */
    @Setter(value = "HomeLocation")
    public void setHomeLocation(DJILocationCoordinate2D homePoint, AbstractHardwareComponent.ResultCallback callback) {
        double homePointLatitude = homePoint.getLatitude();
        double homePointLongitude = homePoint.getLongitude();
        // Coordinates must be valid degrees and pass the 30 metre check in isNearHomePoint. They
        // are converted to radians before sending, with precision 100.
        if (homePointLatitude >= -90 && homePointLatitude <= 90 && homePointLongitude >= -180 && homePointLongitude <= 180) {
            if (isNearHomePoint(homePoint)) {
                homePointLatitude = LocationUtils.DegreeToRadian(homePointLatitude);
                homePointLongitude = LocationUtils.DegreeToRadian(homePointLongitude);

                HomePointSetter.getInstance()
                        .setSource(HomePointSetter.Source.APP)
                        .setLocation(homePointLatitude, homePointLongitude)
                        .setPrecision((byte) 100).start(new HomeLocationSetCallback(this, callback));
            } else {
                if (callback != null) {
                    CallbackUtils.onFailure(callback, DJIFlightControllerError.HOMEPOINT_TOO_FAR);
                }
            }
        } else {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.FLIGHT_CONTROLLER_INVALID_PARAMETER);
        }
    }

    /* Helper method to send flight controller commands. */
    protected void sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND command, ResultCallback callback) {
        // The function control request is a single shared instance whose command is set just
        // before start; FlycCommandCallback reports the reply.
        DataFlycFunctionControl.getInstance().setCommand(command).start(new FlycCommandCallback(this, callback));
    }

    /* Convenience method to update all the IMU calibration states at once. */
    protected void updateImuStates(final DataFlycGetPushParamsByHash dataFlycGetPushParamsByHash) {
        // Push path: each IMU is refreshed from cached parameters with progress -1, so progress
        // comes from the cached calibration counts; a count outside 1 to 3 updates nothing.
        switch (imuCount) {
            case 1:
                updateImuState(null);
                break;
            case 2:
                updateImu0State(null, -1);
                updateImu1State(null, -1);
                break;
            case 3:
                updateImu0State(null, -1);
                updateImu1State(null, -1);
                updateImu2State(null, -1);
                break;
        }
    }

    /* Takes off the aircraft. */
    @Action(value = "TakeOff")
    public void takeOff(final ResultCallback callback) {
        // isTakeOffAllowed is false only when the motors are on and the aircraft is in the air, so
        // take off is refused only then.
        if (!isTakeOffAllowed()) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.UNABLE_TO_TAKE_OFF);
        } else {
            DataFlycFunctionControl.getInstance().setCommand(DataFlycFunctionControl.FLYC_COMMAND.AUTO_FLY).start(new TakeOffCallback(this, callback));
        }
    }

    /* Starts the calibration on the required IMU. */
    @Action(value = "StartIMUCalibrationWithID")
    public void startImuCalibrationWithId(final ResultCallback callback, int imuID) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    /* Start the simulator using the given coordinates. */
    @Action(value = "StartSimulator")
    public void startSimulator(final ResultCallback callback, DJISimulatorInitializationData simulatorInitializationData) {
        DJILog.d("StartSimulator", "click");
        // Starts only from Connected or Stopped. The input must be a valid GPS coordinate, with an
        // update frequency of 2 to 150 and 0 to 20 satellites.
        if ((simulatorState == ConnectionState.Connected) || (simulatorState == ConnectionState.Stopped)) {
            if (simulatorInitializationData != null
                    && LocationUtils.checkValidGPSCoordinate(simulatorInitializationData.latitude,
                    simulatorInitializationData.longitude)
                    && simulatorInitializationData.simulationStateUpdateFrequency <= 150
                    && simulatorInitializationData.simulationStateUpdateFrequency >= 2
                    && simulatorInitializationData.numOfSatellites >= 0
                    && simulatorInitializationData.numOfSatellites <= 20) {
                // The state moves to Starting before the timer is scheduled, so the first tick, at
                // delay 0, already sends a heartbeat with control 1.
                simulatorState = ConnectionState.Starting;
                simulatorTimer = new Timer();
                simulatorTimer.schedule(new SimulatorTimerTask(), 0, 1000);

                // The frequency field is 600 divided by the requested rate, truncated: 10 gives
                // 60, 150 gives 4 and 2 gives 300. Height starts at 0 and every state field is
                // pushed.
                SimulatorStarter.getInstance().setLatitude(simulatorInitializationData.latitude)
                        .setLongitude(simulatorInitializationData.longitude)
                        .setHeight(0.0)
                        .setFrequency((int) (600.0F / simulatorInitializationData.simulationStateUpdateFrequency))
                        .setSimulationEnabled(true)
                        .setPaused(false)
                        .setReset(false)
                        .setSatelliteCount(simulatorInitializationData.numOfSatellites)
                        .setPushMotorState(true)
                        .setPushFlyingState(true)
                        .setPushRoll(true)
                        .setPushPitch(true)
                        .setPushYaw(true)
                        .setPushPositionX(true)
                        .setPushPositionY(true)
                        .setPushPositionZ(true)
                        .setPushLatitude(true)
                        .setPushLongitude(true)
                        .setPushHeight(true)
                        .setStartCommand().start(new SimulatorStartCallback(this));

            } else {
                CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            }
        } else {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        }
    }

    /* Method to send the virtual stick data to the aircraft. */
    @Action(value = "SendVirtualStickFlightControlData")
    public void sendVirtualStickData(final ResultCallback callback, DJIVirtualStickFlightControlData flightControlData, DJIVirtualStickVerticalControlMode verticalControlMode, DJIVirtualStickRollPitchControlMode pitchAndRollControlMode, DJIVirtualStickYawControlMode yawControlMode, DJIVirtualStickFlightCoordinateSystem rollPitchCoordinateSystem, boolean baseTerrainAltitude) {
        final DataFlycJoystick dataFlycJoystick = DataFlycJoystick.getInstance();

        // Limits depend on the mode: vertical velocity -4 to 4, vertical position 0 to 500, roll
        // and pitch angle -30 to 30, roll and pitch velocity -15 to 15, yaw angle -180 to 180, yaw
        // angular velocity -100 to 100. Any value outside its limit fails before anything is sent.
        if (verticalControlMode.equals(DJIVirtualStickVerticalControlMode.Velocity) && (flightControlData.getVerticalThrottle() < -4.0f || flightControlData.getVerticalThrottle() > 4.0f)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        if (verticalControlMode.equals(DJIVirtualStickVerticalControlMode.Position) && (flightControlData.getVerticalThrottle() < 0.0f || flightControlData.getVerticalThrottle() > 500.0f)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        if (pitchAndRollControlMode.equals(DJIVirtualStickRollPitchControlMode.Angle) && (flightControlData.getPitch() < -30.0f || flightControlData.getPitch() > 30.0f || flightControlData.getRoll() < -30.0f || flightControlData.getRoll() > 30.0f)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        if (pitchAndRollControlMode.equals(DJIVirtualStickRollPitchControlMode.Velocity) && (flightControlData.getPitch() < -15.0f || flightControlData.getPitch() > 15.0f || flightControlData.getRoll() < -15.0f || flightControlData.getRoll() > 15.0f)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        if (yawControlMode.equals(DJIVirtualStickYawControlMode.Angle) && (flightControlData.getYaw() < -180.0f || flightControlData.getYaw() > 180.0f)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        if (yawControlMode.equals(DJIVirtualStickYawControlMode.AngularVelocity) && (flightControlData.getYaw() < -100.0f || flightControlData.getYaw() > 100.0f)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        // The swap comes after validation, so the limits apply to the values as the caller named
        // them, and before the joystick fields are filled.
        swapYawAndThrottle(flightControlData);

        dataFlycJoystick.setFlag(encodeControlFlag(verticalControlMode, pitchAndRollControlMode, yawControlMode, rollPitchCoordinateSystem, baseTerrainAltitude));
        dataFlycJoystick.setYaw(flightControlData.getYaw());
        dataFlycJoystick.setPitch(flightControlData.getPitch());
        dataFlycJoystick.setRoll(flightControlData.getRoll());
        dataFlycJoystick.setThrottle(flightControlData.getVerticalThrottle()).start();

        // Success is reported once the packet is handed to start, without waiting for any reply.
        CallbackUtils.onSuccess(callback, null);
    }

    /* SDK command to send data to the onboard SDK device. */
    @Action(value = "SendDataToOnboardSDKDevice")
    public void sendDataToOnboardSdk(final ResultCallback callback, byte[] data) {
        // Needs IsOnBoardSDKAvailable to be true in the registry; initDefaultStates starts it as
        // false. The data must be 1 to 100 bytes.
        if (!ComponentRegistry.toBoolean((Object) ComponentRegistry.getValue("IsOnBoardSDKAvailable"))) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
        } else if (data == null || data.length == 0 || data.length > 100) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        } else {
            OnboardSdkSender.getInstance().setData(data).start(new OnboardDataSendCallback(this, callback));
        }
    }

    @Setter(value = "ActiveTrackGPSAssistantEnabled")
    public void setActiveTrackGpsAssistant(final Boolean gpsAssistant, final ResultCallback callback) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "ActiveTrackCircularSpeed")
    public void setActiveTrackCircularSpeed(final Float speed, final ResultCallback callback) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    @Override
    public void initialize(String componentName, int slot, ComponentInfo info, ConnectCallback connectCallback) {
        // Order matters: cached pushes are replayed before defaults are written and before
        // imuCount is read from the component info, so the replay's IMU refresh uses the earlier
        // count. paramCache and sensorState exist only after this returns. The registration check
        // stops a repeated initialize from registering twice.
        super.initialize(componentName, slot, info, connectCallback);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        pushInitialState();
        initDefaultStates();

        ParamValue imuCountParam = info.getParam(ParamKeys.createKey("ImuCount"));
        if (imuCountParam != null && imuCountParam.getData() != null) {
            // Replaces the default of 3 only when the component info carries an ImuCount value.
            imuCount = ((Integer) imuCountParam.getData()).intValue();
        }

        paramCache = new ParamCache();
        sensorState = new SensorStateCache();
    }

    @Setter(value = "AircraftName")
    public void setAircraftName(String name, ResultCallback callback) {

    }

    @Setter(value = "LEDsEnabled")
    public void setLedsEnabled(boolean enabled, AbstractHardwareComponent.ResultCallback callback) {
        ParamSetter paramSetter = new ParamSetter();
        paramSetter.setKeys(new String[]{"g_config.misc_cfg.forearm_lamp_ctrl_0"});
        // Enabled is written as 1 and disabled as 0.
        paramSetter.setValues(Integer.valueOf(!enabled ? 0 : 1));

        paramSetter.start(new LedsSetCallback(this, callback));
    }

    /* Decides how the serial number is queried. */
    protected abstract boolean isAircraftConnected();

    @Override
    protected void registerComponents() {
        registerKeys(ComponentType.class, this.getClass());
    }

    /**
     * Specifies the maximum reachable altitude of the drone
     */
    @Setter(value = "MaxFlightHeight")
    public void setMaxFlightHeight(float max_height, final ResultCallback callback) {
        // Accepts 20 to 500 inclusive; values outside fail without a request.
        if ((max_height < 20.0f) || (max_height > 500.0f)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        } else {
            ParamSetter setter = new ParamSetter();
            setter.setKeys(new String[]{"g_config.flying_limit.max_height_0"});
            setter.setValues(Float.valueOf(max_height));
            setter.start(new MaxFlightHeightSetCallback(this, callback));
        }
    }

    @Setter(value = "LandImmediatelyBatteryThreshold")
    public void setLandImmediatelyBatteryThreshold(int threshold, final ResultCallback callback) {
        int goHomeBatteryThresh = ComponentRegistry.toInt((Object) ComponentRegistry.getValue("GoHomeBatteryThreshold"));
        // The lower bound is 10 and the upper bound is the go home threshold currently in the
        // registry, both inclusive; with a go home threshold of 30, values 10 to 30 pass.
        if ((threshold < 10) || (threshold > goHomeBatteryThresh)) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_PARAM_ILLEGAL);
        } else {
            setBatteryWarningThreshold(threshold, DataFlycGetVoltageWarnning.WarnningLevel.Second, callback);
        }
    }

    /**
     * This method is used to land the drone
     */
    @Action(value = "AutoLanding")
    public void startAutoLanding(final ResultCallback callback) {
        sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.AUTO_LANDING, callback);
    }

    @Setter(value = "ActiveTrackGestureModeEnabled")
    public void setActiveTrackGestureMode(final Boolean enabled, final ResultCallback callback) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    @Setter(value = "MaxFlightRadiusEnabled")
    public void setMaxFlightRadiusEnabled(boolean maxFlightRadiusEnabled, final ResultCallback callback) {
        ParamSetter setter = new ParamSetter();
        setter.setKeys(new String[]{"g_config.advanced_function.radius_limit_enabled_0"});
        // Enabled is written as 1 and disabled as 0 to the radius limit flag that
        // getMaxFlightRadiusEnabled reads.
        setter.setValues(Integer.valueOf(!maxFlightRadiusEnabled ? 0 : 1));
        setter.start(new MaxFlightRadiusEnabledSetCallback(this, callback));
    }

    /**
     * This method is used to cancel the automatic landing of the drone
     */
    @Action(value = "CancelAutoLanding")
    public void cancelAutoLanding(final ResultCallback callback) {
        sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.DropLanding, callback);
    }

    /* Enables or dissables the features of the simulator. */
    @Setter(value = "GeoFeatureInSimulatorEnabled")
    public void setGeoFeatureInSimulator(boolean enabled, AbstractHardwareComponent.ResultCallback callback) {
        ParamSetter setter = new ParamSetter();
        setter.setKeys(new String[]{"g_config.airport_limit_cfg.cfg_sim_disable_limit_0"});
        // The parameter is a disable flag, so enabling the feature writes 0 and disabling writes
        // 1; the getter reads the same parameter.
        setter.setValues(Integer.valueOf(enabled ? 0 : 1));

        setter.start(new GeoFeatureSetCallback(this, callback));
    }

    protected void initDefaultStates() {

        // Baseline capability values published on each initialize; being protected, this can be
        // overridden to publish others.
        updateValue(Boolean.valueOf(false), keyFor("IsLandingGearMovable"));
        updateValue(Boolean.valueOf(false), keyFor("IsOnBoardSDKAvailable"));
        updateValue(Boolean.valueOf(false), keyFor("RtkSupported"));
        updateValue(Integer.valueOf(1), keyFor("ImuCount"));
        updateValue(Boolean.valueOf(false), keyFor("IntelligentFlightAssistantSupported"));
        updateValue(Boolean.valueOf(true), keyFor("Connection"));
    }

    /**
     * This method is used to turn on the motor of the drone
     */
    @Action(value = "TurnOnMotors")
    public void turnOnMotors(final ResultCallback callback) {
        // A missing firmware string fails with an execution error. Otherwise the string must sort
        // after FIRMWARE_BASE_VERSION: "03.01.10" passes, while "03.01" fails as not supported by
        // firmware.
        if (FirmwareInfo.getInstance().getFlightControllerFirmware() == null) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_EXECUTION_FAILED);
            return;
        }
        FirmwareInfo.getInstance().getFlightControllerFirmware().split(".");
        if (FirmwareInfo.getInstance().getFlightControllerFirmware().compareTo(FIRMWARE_BASE_VERSION) > 0) {
            sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.START_MOTOR, callback);
        } else {
            CallbackUtils.onFailure(callback, DJIError.COMMAND_NOT_SUPPORTED_BY_FIRMWARE);
        }
    }

    /**
     * This method is used to turn off the motor of the drone
     */
    @Action(value = "TurnOffMotors")
    public void turnOffMotors(final ResultCallback callback) {
        // groundOrSky value 2 is the in-air state that the OSD handler also publishes as IsFlying,
        // so motors can only be stopped on the ground.
        if (DataOsdGetPushCommon.getInstance().groundOrSky() == 2) {
            CallbackUtils.onFailure(callback, DJIFlightControllerError.AIRCRAFT_FLYING_ERROR);
        } else {
            sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.STOP_MOTOR, callback);
        }

    }

    /* Command the aircraft to return home. */
    @Action(value = "GoHome")
    public void goHome(final ResultCallback callback) {
        sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.GOHOME, callback);
    }

    @Override
    public void destroy() {
        // Undoes the registration from initialize and stops any heartbeat timer before the base
        // class cleans up.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (simulatorTimer != null) {
            simulatorTimer.cancel();
            simulatorTimer.purge();
            simulatorTimer = null;
        }
        super.destroy();
    }

    @Action(value = "CancelGoHome")
    public void cancelGoHome(final ResultCallback callback) {
        sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.DropGohome, callback);
    }

    @Getter(value = "ActiveTrackGPSAssistantEnabled")
    public void getActiveTrackGpsAssistant(final ResultCallback callback) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "ActiveTrackGestureModeEnabled")
    public void getActiveTrackGestureMode(final ResultCallback callback) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    @Getter(value = "ActiveTrackCircularSpeed")
    public void getActiveTrackCircularSpeed(final ResultCallback callback) {
        CallbackUtils.onFailure(callback, DJIError.COMMON_UNSUPPORTED);
    }

    /* Method to stop the simulator in the firmware. */
    @Action(value = "StopSimulator")
    public void stopSimulator(final ResultCallback callback) {
        // Only a Running session can be stopped. The state moves to Stopping, which the home push
        // keeps until simulation mode is off; it then moves to Stopped and the timer is cancelled.
        // Success is reported as soon as the stop command is sent.
        if (simulatorState == ConnectionState.Disconnected) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_DISCONNECTED);
        } else if (simulatorState != ConnectionState.Running) {
            CallbackUtils.onFailure(callback, DJIError.COMMON_EXECUTION_FAILED);
        } else {
            //Tell the firmware to stop the simulator...
            simulatorState = ConnectionState.Stopping;
            SimulatorStarter.getInstance().setStopCommand().start(new SimulatorStopCallback(this));

            CallbackUtils.onSuccess(callback, null);
        }
    }

    @Getter(value = "IMUState")
    public void getImuState(final ResultCallback callback) {
        // On version 16 and up, calibration and IMU keys are read in one request through
        // ImuStateCallback. Older firmware builds a state sized by imuCount and queries it by IMU
        // count with progress -1.
        if (flycVersion >= 16) {
            new DataFlycGetParams().setInfos(combinedImuKeys())
                    .start(new ImuStateCallback(this, callback));
        } else {
            DJIIMUState imuState = new DJIIMUState(this.imuCount);
            imuState.setMultiSideCalibrationType(false);
            queryImuState(imuState, -1, callback);
        }
    }

    @Getter(value = "FirmwareVersion")
    public void getFirmwareVersion(final ResultCallback callback) {
        DataCommonGetVersion version = new DataCommonGetVersion();
        version.setDeviceType(DeviceType.FLYC);
        version.start(new FirmwareVersionCallback(this, version, callback));
    }

    @Getter(value = "SerialNumber")
    public void getSerialNumber(final ResultCallback callback) {
        querySerialNumber(callback, 0);
    }

    public void onEventBackgroundThread(DataEyeGetPushException dataEyeGetPushException) {
        // The advanced go home and precise landing keys are reset to false and None whenever the
        // push says the mode is not active.
        if (dataEyeGetPushException.isInAdvanceHoming()) {
            updateValue(Boolean.valueOf(true), keyFor("FlightControllerIsInAdvancedGoHome"));
            updateValue(DJIFlightControllerAdvancedGoHomeState.find(dataEyeGetPushException.getAdvanceGoHomeState().value()), keyFor("AdvancedGoHomeState"));
        } else {
            updateValue(Boolean.valueOf(false), keyFor("FlightControllerIsInAdvancedGoHome"));
            updateValue(DJIFlightControllerAdvancedGoHomeState.None, keyFor("AdvancedGoHomeState"));
        }

        if (dataEyeGetPushException.isInPreciseLanding()) {
            updateValue(Boolean.valueOf(true), keyFor("IsInPreciseLanding"));
            updateValue(DJIFlightControllerPreciseLandingState.find(dataEyeGetPushException.getPreciseLandingState().value()), keyFor("PreciseLandingState"));
        } else {
            updateValue(Boolean.valueOf(false), keyFor("IsInPreciseLanding"));
            updateValue(DJIFlightControllerPreciseLandingState.None, keyFor("PreciseLandingState"));
        }
    }

    public void onEventBackgroundThread(DataFlycGetPushAvoid dataFlycGetPushAvoid) {
        updateValue(Boolean.valueOf(dataFlycGetPushAvoid.isVisualSensorEnable()), keyFor("IsVisionSensorEnable"));
        updateValue(Boolean.valueOf(dataFlycGetPushAvoid.isVisualSensorWork()), keyFor("IsVisionSensorWork"));
    }

    public void onEventBackgroundThread(DataFlycGetPushParamsByHash dataFlycGetPushParamsByHash) {
        updateImuStates(dataFlycGetPushParamsByHash);
    }

    public void onEventBackgroundThread(DataFlycGetPushSmartBattery dataFlycGetPushSmartBattery) {
        // Packets with zero received length change nothing. AircraftShouldGoHome is true when the
        // go home status value is above 0.
        if (dataFlycGetPushSmartBattery.getRecDataLen() != 0) {
            boolean goHomeNeeded = true;

            updateValue(Boolean.valueOf(dataFlycGetPushSmartBattery.getGoHomeStatus().value() > 0), keyFor("AircraftShouldGoHome"));
            updateValue(Integer.valueOf(dataFlycGetPushSmartBattery.getGoHomeBattery()), keyFor("BatteryPercentageNeededToGoHome"));

            // If the aircraft should go home
            if (dataFlycGetPushSmartBattery.getGoHomeStatus().value() <= 0) {
                goHomeNeeded = false;
            }

            // Update numerical values
            updateValue(Boolean.valueOf(goHomeNeeded), keyFor("AircraftShouldGoHome"));
            updateValue(Float.valueOf(dataFlycGetPushSmartBattery.getSafeFlyRadius()), keyFor("MaxRadiusAircraftCanFlyAndGoHome"));
            updateValue(Integer.valueOf(dataFlycGetPushSmartBattery.getUsefulTime()), keyFor("RemainingFlightTime"));
            // While auto landing, the time needed is taken from the landing time rather than the
            // go home time.
            if (DataOsdGetPushCommon.getInstance().getFlycState().equals(DataOsdGetPushCommon.FLYC_STATE.AutoLanding)) {
                updateValue(Integer.valueOf(dataFlycGetPushSmartBattery.getLandTime()), keyFor("TimeNeededToGoHome"));
            } else {
                updateValue(Integer.valueOf(dataFlycGetPushSmartBattery.getGoHomeTime()), keyFor("TimeNeededToGoHome"));
            }

            updateValueForKey(Integer.valueOf(dataFlycGetPushSmartBattery.getLowWarning()), "GoHomeBatteryThreshold");
            updateValueForKey(Integer.valueOf(dataFlycGetPushSmartBattery.getSeriousLowWarning()), "LandImmediatelyBatteryThreshold");
            updateValueForKey(Integer.valueOf(dataFlycGetPushSmartBattery.getGoHomeBattery()), "CurrentGoHomeBattery");
            updateValueForKey(Integer.valueOf(dataFlycGetPushSmartBattery.getLandBattery()), "CurrentLandImmediatelyBattery");

        }
    }

    public void onEventBackgroundThread(DataFlycGetPushWayPointMissionInfo dataFlycGetPushWayPointMissionInfo) {
        // Only the arrival time matters; isVirtualStickAvailable compares it with the clock.
        lastWaypointMissionTime = System.currentTimeMillis();
    }

    public void onEventBackgroundThread(DataOsdGetPushCommon dataOsdCommon) {
        if (dataOsdCommon.getRecDataLen() != 0) {
            updateValue(Boolean.valueOf(dataOsdCommon.isVisionUsed()), keyFor("IsVisionSensorBeingUsed"));
            updateValue(Boolean.valueOf(dataOsdCommon.isGpsUsed()), keyFor("IsGpsBeingUsed"));
            updateValue(Integer.valueOf(dataOsdCommon.getFlycVersion()), keyFor("InternalFlightControllerVersion"));

            // Cached for the IMU paths and the calibration start, which compare it with 16.
            flycVersion = dataOsdCommon.getFlycVersion();

            updateValue(DJIFlightControllerFlightMode.find(dataOsdCommon.getFlycState().value()), keyFor("FlightMode"));
            updateValue(Boolean.valueOf(dataOsdCommon.getCompassError()), keyFor("CompassHasError"));
            updateValue(Boolean.valueOf(dataOsdCommon.getFlightAction().equals(DataOsdGetPushCommon.FLIGHT_ACTION.OUTOF_CONTROL_GOHOME)), keyFor("IsFailSafe"));
            updateValue(Boolean.valueOf(!dataOsdCommon.isImuPreheatd()), keyFor("IsIMUPreheating"));
            updateValue(Boolean.valueOf(dataOsdCommon.getWaveError()), keyFor("UltrasonicError"));
            updateValue(Integer.valueOf(dataOsdCommon.getFlyTime()), keyFor("FlyTime"));

            int[] modes = mapFlycStateToMode(DataOsdGetPushCommon.getInstance().getFlycState(), DataOsdGetPushCommon.getInstance().isVisionUsed());
            DJIGoHomeStatus newGoHomeStatus = DJIGoHomeStatus.None;

            // The go home status is derived, not copied: auto landing mode gives GoDownToGround,
            // an ascending go home gives GoUpToHeight, and otherwise the raw status is mapped.
            if (modes[0] == MODE_AUTO_LANDING) {
                newGoHomeStatus = DJIGoHomeStatus.GoDownToGround; //At this point, landing
            } else if (dataOsdCommon.getGohomeStatus().equals(DataOsdGetPushCommon.GOHOME_STATUS.ASCENDING)) {
                newGoHomeStatus = DJIGoHomeStatus.GoUpToHeight;
            } else {
                newGoHomeStatus = DJIGoHomeStatus.find(dataOsdCommon.getGohomeStatus().value());
            }

            // AutoFlyToHomePoint only counts while landing or going home; in other modes it is
            // reported as None.
            if (modes[0] != MODE_AUTO_LANDING && modes[0] != MODE_GO_HOME && newGoHomeStatus.equals(DJIGoHomeStatus.AutoFlyToHomePoint)) {
                newGoHomeStatus = DJIGoHomeStatus.None;
            }

            // The first None after GoDownToGround is reported as Completion. On the next packet
            // the last status is Completion, so None is reported again.
            if (lastGoHomeStatus.equals(DJIGoHomeStatus.GoDownToGround) && newGoHomeStatus.equals(DJIGoHomeStatus.None)) {
                newGoHomeStatus = DJIGoHomeStatus.Completion;
            }

            updateValue(newGoHomeStatus, keyFor("GoHomeStatus"));
            lastGoHomeStatus = newGoHomeStatus;
            updateValue(Integer.valueOf(dataOsdCommon.getGpsNum()), keyFor("SatelliteCount"));

            // Flight controller versions below 6 and legacy drones derive the level from the
            // satellite count through gpsNumToLevel; newer ones use the pushed level.
            if (DataOsdGetPushCommon.getInstance().getFlycVersion() < 6 || isLegacyDrone()) {
                updateValue(DJIGPSSignalStatus.find(gpsNumToLevel(dataOsdCommon.getGpsNum())), keyFor("GPSSignalStatus"));
            } else {
                updateValue(DJIGPSSignalStatus.find(dataOsdCommon.getGpsLevel()), keyFor("GPSSignalStatus"));
            }

            // A coordinate of exactly 0 is published as NaN rather than as 0.
            updateValue(Double.valueOf(dataOsdCommon.getLatitude() == 0.0d ? Double.NaN : dataOsdCommon.getLatitude()), keyFor("AircraftLocationLatitude"));
            updateValue(Double.valueOf(dataOsdCommon.getLongitude() == 0.0d ? Double.NaN : dataOsdCommon.getLongitude()), keyFor("AircraftLocationLongitude"));

            // Height arrives in tenths, so raw 253 gives 25.3. Speeds and attitude angles are
            // tenths too, so a raw pitch of -45 gives -4.5.
            updateValue(Float.valueOf(((float) dataOsdCommon.getHeight()) * 0.1f), keyFor("Altitude"));
            updateValue(Boolean.valueOf(dataOsdCommon.getFlycState().equals(DataOsdGetPushCommon.FLYC_STATE.GoHome) || dataOsdCommon.getFlycState().equals(DataOsdGetPushCommon.FLYC_STATE.AutoLanding)), keyFor("IsGoingHome"));
            updateValue(Boolean.valueOf(dataOsdCommon.isMotorUp()), keyFor("AreMotorsOn"));

            updateValue(Float.valueOf(((float) dataOsdCommon.getXSpeed()) / 10.0f), keyFor("VelocityX"));
            updateValue(Float.valueOf(((float) dataOsdCommon.getYSpeed()) / 10.0f), keyFor("VelocityY"));
            updateValue(Float.valueOf(((float) dataOsdCommon.getZSpeed()) / 10.0f), keyFor("VelocityZ"));

            updateValue(DJIAircraftRemainingBatteryState.find(dataOsdCommon.getVoltageWarning()), keyFor("RemainingBattery"));
            updateValue(Boolean.valueOf(dataOsdCommon.groundOrSky() == 2), keyFor("IsFlying"));
            updateValue(Boolean.valueOf(dataOsdCommon.getFlycState() == DataOsdGetPushCommon.FLYC_STATE.AutoLanding), keyFor("IsAutoLanding"));

            updateValue(Double.valueOf(((double) dataOsdCommon.getPitch()) / 10.0d), keyFor("AttitudePitch"));
            updateValue(Double.valueOf(((double) dataOsdCommon.getRoll()) / 10.0d), keyFor("AttitudeRoll"));

            updateValue(Double.valueOf(((double) dataOsdCommon.getYaw()) / 10.0d), keyFor("AttitudeYaw"));
            // The compass heading published here is the same value as attitude yaw.
            updateValue(Double.valueOf(((double) dataOsdCommon.getYaw()) / 10.0d), keyFor("CompassHeading"));

            updateValue(DJIFlightControllerFlightMode.find(dataOsdCommon.getFlycState().value()).toString(), keyFor("FlightModeKey"));

            // litchiC always reports ultrasonic as unused. Ultrasonic height is 0 whenever the
            // sensor is not working, whatever the product.
            if (ProductTypeManager.getInstance().getProductType().equals(ProductType.litchiC)) {
                updateValue(Boolean.valueOf(false), keyFor("IsUltrasonicBeingUsed"));
            } else {
                updateValue(Boolean.valueOf(dataOsdCommon.isSwaveWork()), keyFor("IsUltrasonicBeingUsed"));
            }

            if (dataOsdCommon.isSwaveWork()) {
                updateValue(Float.valueOf(((float) dataOsdCommon.getSwaveHeight()) * 0.1f), keyFor("UltrasonicHeight"));
            } else {
                updateValue(Float.valueOf(0.0f), keyFor("UltrasonicHeight"));
            }
        }
    }

    public void onEventBackgroundThread(DataOsdGetPushHome homePacket) {
        if (homePacket.getRecDataLen() != 0) {
            // Packets with zero received length skip compass and home updates but still reach the
            // simulator tracking below.
            updateValue(Boolean.valueOf(homePacket.isCompassCeleing()), keyFor("CompassIsCalibrating"));
            DJICompassCalibrationStatus status = DJICompassCalibrationStatus.Normal;

            // Will do some simple tracking of the vertical state to trigger success.
            if (!homePacket.isCompassCeleing()) {
                status = DJICompassCalibrationStatus.Normal;
                // Succeeded is reported only on the first non-calibrating packet after a
                // calibrating packet whose status was Vertical. compassCalibrationDone then keeps
                // later packets at Normal.
                if (!compassCalibrationDone
                        && lastCompassStatus.equals(DJICompassCalibrationStatus.Vertical)) {
                    status = DJICompassCalibrationStatus.Succeeded;
                }

                compassCalibrationDone = true;
                lastCompassStatus = DJICompassCalibrationStatus.Normal;
            } else {
                status = DJICompassCalibrationStatus.find(homePacket.getCompassCeleStatus());
                lastCompassStatus = DJICompassCalibrationStatus.find(homePacket.getCompassCeleStatus());
                compassCalibrationDone = false;
            }

            updateValue(status, keyFor("CompassCalibrationStatus"));
            updateValue(Float.valueOf(homePacket.getGoHomeHeight()), keyFor("GoHomeAltitude"));

            // Invalid home coordinates are published as NaN rather than passed through.
            if (!LocationUtils.validateLatitude(homePacket.getLatitude()) || !LocationUtils.validateLongitude(homePacket.getLongitude())) {
                updateValue(Double.valueOf(Double.NaN), keyFor("HomeLocationLatitude"));
                updateValue(Double.valueOf(Double.NaN), keyFor("HomeLocationLongitude"));
            } else {
                updateValue(Double.valueOf(homePacket.getLatitude()), keyFor("HomeLocationLatitude"));
                updateValue(Double.valueOf(homePacket.getLongitude()), keyFor("HomeLocationLongitude"));
            }

            updateValue(Boolean.valueOf(homePacket.isHomeRecord()), keyFor("IsHomePointSet"));

            // While no home point is recorded, the altitude is NaN. After a record, it is written
            // only once, from the current aircraft height in tenths, so raw 120 gives 12.0.
            if (homePacket.isHomeRecord()) {
                if (!homeRecordSeen) {
                    updateValue(Float.valueOf(((float) DataOsdGetPushCommon.getInstance().getHeight()) / 10.0f), keyFor("HomePointAltitude"));
                    homeRecordSeen = true;
                }
            } else {
                updateValue(Float.valueOf(Float.NaN), keyFor("HomePointAltitude"));
            }

            // IocMode is the pushed mode when orientation control is enabled, otherwise
            // DefaultAircraftHeading.
            updateValue((homePacket.isIOCEnabled() ? DJIFlightOrientationMode.find(homePacket.getIOCMode().value()) : DJIFlightOrientationMode.DefaultAircraftHeading), keyFor("IocMode"));
            updateValue(Short.valueOf(homePacket.getCourseLockAngle()), keyFor("CourseLockAngle"));
            updateValue(Boolean.valueOf(homePacket.isMultipleModeOpen()), keyFor("MultiModeOpen"));
            updateValue(Boolean.valueOf(homePacket.isReatchLimitDistance()), keyFor("HasReachedMaxFlightRadius"));
            updateValue(Boolean.valueOf(homePacket.isReatchLimitHeight()), keyFor("HasReachedMaxFlightHeight"));
        }

        // This runs even for empty packets, since the simulation flag is read outside the length
        // check.
        simulatorStarted = homePacket.isFlycInSimulationMode();
        updateValue(Boolean.valueOf(simulatorStarted), keyFor("IsSimulatorStarted"));

        if (simulatorStarted) {
            // While the firmware reports simulation mode, any state except Starting and Stopping
            // becomes Running.
            if (simulatorState != ConnectionState.Starting
                    && simulatorState != ConnectionState.Stopping) {
                simulatorState = ConnectionState.Running;
            }
        } else {
            // When simulation mode is off, Starting and ResponseReceived are kept and the handler
            // returns before touching the timer; any other state becomes Stopped.
            if (simulatorState != ConnectionState.Starting
                    && simulatorState != ConnectionState.ResponseReceived) {
                simulatorState = ConnectionState.Stopped;
            } else {
                //If we are in any other state, return immediately to prevent
                //interference with our state.
                return;
            }
        }

        // A Running session without a timer gets one, so heartbeats continue; Stopped cancels the
        // timer and drops it.
        if (simulatorState == ConnectionState.Running) {
            if (simulatorTimer == null) {
                simulatorTimer = new Timer();
                simulatorTimer.schedule(new SimulatorTimerTask(), 0, 1000);
            }
        } else if (simulatorState == ConnectionState.Stopped) {
            if (simulatorTimer != null) {
                simulatorTimer.cancel();
                simulatorTimer.purge();
                simulatorTimer = null;
            }
        }

    }

    public void onEventBackgroundThread(DataSimulatorGetPushConnectHeartPacket simulatorHeartbeat) {
        // Heartbeats move the start sequence on. The first one moves Starting to ResponseReceived;
        // a later one moves ResponseReceived to Running once the cached home push shows simulation
        // mode on. Checking ResponseReceived first means one heartbeat cannot take Starting
        // straight to Running.
        if (simulatorState == ConnectionState.ResponseReceived) {
            if (DataOsdGetPushHome.getInstance().isFlycInSimulationMode()) {
                simulatorState = ConnectionState.Running;
            }
        }

        if (simulatorState == ConnectionState.Starting) {
            simulatorState = ConnectionState.ResponseReceived;
        }
    }

    public void onEventBackgroundThread(DataSimulatorGetPushFlightStatusParams simulatorPacket) {
        // The local name hides the simulatorState field, so this handler never changes the session
        // state; it only publishes the pushed flight data.
        DJISimulatorStateData simulatorState = new DJISimulatorStateData();

        simulatorState.setMotorsOn(simulatorPacket.hasMotorTurnedOn());
        simulatorState.setFlying(simulatorPacket.isInTheAir());

        // Angles arrive in radians and are converted to degrees, with pitch negated; a roll of 0.5
        // rad gives about 28.6 degrees.
        simulatorState.setRoll((float) (readSimulatorFloat(simulatorPacket, 0) * 180.0F / 3.141592653589793d));
        simulatorState.setPitch(-(float) (readSimulatorFloat(simulatorPacket, 1) * 180.0F / 3.141592653589793d));
        simulatorState.setYaw((float) (readSimulatorFloat(simulatorPacket, 2) * 180.0F / 3.141592653589793d));

        simulatorState.setPositionX(readSimulatorFloat(simulatorPacket, 3));
        simulatorState.setPositionY(readSimulatorFloat(simulatorPacket, 4));
        simulatorState.setPositionZ(readSimulatorFloat(simulatorPacket, 5));

        // Firmware newer than FIRMWARE_BASE_VERSION sends latitude and longitude unchanged. Older
        // firmware values are multiplied by 180 / 3.14, so 0.5 gives about 28.66.
        if (FirmwareInfo.getInstance().getFlightControllerFirmware() != null && FirmwareInfo.getInstance().getFlightControllerFirmware().compareTo(FIRMWARE_BASE_VERSION) > 0) {
            simulatorState.setLatitude((double) readSimulatorFloat(simulatorPacket, 6));
            simulatorState.setLongitude((double) readSimulatorFloat(simulatorPacket, 7));
        } else {
            simulatorState.setLatitude(((double) readSimulatorFloat(simulatorPacket, 6)) * 180.0d / 3.14d);
            simulatorState.setLongitude(((double) readSimulatorFloat(simulatorPacket, 7)) * 180.0d / 3.14d);
        }

        updateValue(simulatorState, keyFor("SimulatorState"));
    }

    @Getter(value = "LegacySerialNumber")
    public void getLegacySerialNumber(ResultCallback callback) {

        if (callback != null) {
            DataFlycActiveStatus droneStatus = new DataFlycActiveStatus();
            // Skipped without a callback. Otherwise it sends a GET of the active status with the
            // cached version; LegacySerialNumberCallback interprets the reply.
            droneStatus.setVersion(DataFlycActiveStatus.getInstance().getVersion()).setType(RequestType.Operation.GET).start(new LegacySerialNumberCallback(this, droneStatus, callback));
        }
    }

    @Getter(value = "FullSerialNumberHash")
    public void getFullSerialNumberHash(ResultCallback callback) {
        querySerialNumber(callback, 2);
    }

    /* Called on initialization to propagate the hardware component with the
     * states of the cached packets. */
    protected void pushInitialState() {
        // In the case a packet is cached, call the receivers directly.
        if (DataOsdGetPushCommon.getInstance().isGetted()) {
            // Replays cached packets through the same handlers so keys have values before the next
            // push. The OSD and home handlers run here only once the common packet has arrived,
            // although the home handler is called again below in any case. Each handler's length
            // check skips empty packets.
            onEventBackgroundThread(DataOsdGetPushCommon.getInstance());
            onEventBackgroundThread(DataOsdGetPushHome.getInstance());
        }

        onEventBackgroundThread(DataFlycGetPushAvoid.getInstance());
        onEventBackgroundThread(DataSimulatorGetPushConnectHeartPacket.getInstance());

        //Load states from the initial baseline
        onEventBackgroundThread(DataFlycGetPushParamsByHash.getInstance());
        onEventBackgroundThread(DataOsdGetPushHome.getInstance());
        onEventBackgroundThread(DataFlycGetPushSmartBattery.getInstance());
        onEventBackgroundThread(DataEyeGetPushException.getInstance());
    }

    @Getter(value = "InternalSerialNumber")
    public void getInternalSerialNumber(ResultCallback callback) {

        if (callback != null) {
            DataFlycActiveStatus droneStatus = new DataFlycActiveStatus();
            droneStatus.setVersion(DataFlycActiveStatus.getInstance().getVersion()).setType(RequestType.Operation.GET).start(new InternalSerialNumberCallback(this, droneStatus, callback));
        }
    }

    /* Sets the home point location based on the current drone state information. */
    @Action(value = "HomeLocationUsingCurrentAircraftLocation")
    public void setHomeLocationFromAircraft(AbstractHardwareComponent.ResultCallback callback) {
        // Needs a GPS level of at least 4; otherwise it fails without sending anything.
        if (DataOsdGetPushCommon.getInstance().getGpsLevel() < 4) {
            if (callback != null) {
                CallbackUtils.onFailure(callback, DJIFlightControllerError.FLIGHT_CONTROLLER_GPS_IS_NOT_HIGH_ENOUGH);
            }
        } else {
            // With the aircraft as source, no coordinates are set; the firmware uses the
            // aircraft's own position.
            HomePointSetter.getInstance().setSource(HomePointSetter.Source.AIRCRAFT).start(new HomeLocationFromAircraftCallback(this, callback));
        }
    }

    /* Returns whether the aircraft can take off according to the FC. */
    public boolean isTakeOffAllowed() {
        //If the motor of the drone has been turned on and the drone is currently flying,
        //then it is not allowed to take off again
        return !DataOsdGetPushCommon.getInstance().isMotorUp() || DataOsdGetPushCommon.getInstance().groundOrSky() != 2;
    }

    /* Query the home location coordinates from the current home location. */
    @Getter(value = "HomeLocation")
    public void getHomeLocation(ResultCallback callback) {
        if (callback != null) {
            // Built from the cached home push without a request and without the coordinate checks
            // the home push handler applies.
            DJILocationCoordinate2D homeLocation = new DJILocationCoordinate2D(DataOsdGetPushHome.getInstance().getLatitude(), DataOsdGetPushHome.getInstance().getLongitude());
            CallbackUtils.onSuccess(callback, homeLocation);
        }
    }

    @Getter(value = "GoHomeAltitude")
    public void getGoHomeAltitude(final ResultCallback callback) {
        // Served through paramCache, which initialize creates.
        paramCache.readParam("g_config.go_home.fixed_go_home_altitude_0", new GoHomeAltitudeGetCallback(this, callback));
    }

    @Getter(value = "FlightFailSafeOperation")
    public void getFlightFailSafeOperation(ResultCallback callback) {

        if (callback != null) {
            // Skipped without a callback; the fail safe action is read with its own request, not
            // with the parameter the setter writes.
            DataFlycGetFsAction.getInstance().start(new FailSafeGetCallback(this, callback));
        }
    }

    @Getter(value = "AircraftName")
    public void getAircraftName(ResultCallback callback) {

    }

    @Getter(value = "LEDsEnabled")
    public void getLedsEnabled(ResultCallback callback) {
        String[] leds = {"g_config.misc_cfg.forearm_lamp_ctrl_0"};
        new DataFlycGetParams().setInfos(leds).start(new LedsGetCallback(this, callback));
    }

    @Action(value = "CancelTakeOff")
    public void cancelTakeOff(ResultCallback callback) {
        // Cancelling take off uses its own callback rather than going through sendFlycCommand.
        DataFlycFunctionControl.getInstance().setCommand(DataFlycFunctionControl.FLYC_COMMAND.DropTakeOff).start(new CancelTakeOffCallback(this, callback));
    }

    @Action(value = "LockCourseUsingCurrentDirection")
    public void lockCourseUsingDirection(AbstractHardwareComponent.ResultCallback callback) {
        // Course lock takes the current heading with a function control command, sent like the
        // other flight controller commands.
        sendFlycCommand(DataFlycFunctionControl.FLYC_COMMAND.HOMEPOINT_LOC, callback);
    }

    /**
     * Simulator session states in the order of a normal session: Connected after construction,
     * Starting after the start command, ResponseReceived after the first heartbeat push, Running
     * once simulation mode is confirmed, Stopping after the stop command, and Stopped once
     * simulation mode is off. Disconnected is only the field's initial value, replaced in the
     * constructor.
     */
    private enum ConnectionState {
        Disconnected,
        Connected,
        Starting,
        ResponseReceived,
        Running,
        Stopping,
        Stopped
    }

}
