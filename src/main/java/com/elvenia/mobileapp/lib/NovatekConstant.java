/*
 * Defines integer command codes, return and notification codes, and small value enums that the
 * rest of the app compares against or passes along. Nothing here holds state or makes calls.
 * Commands sit in numeric blocks: 1001 to 1003, 2001 to 2018, 3001 to 3021, 4001 to 4004, a lone
 * 5000, and 9001 to 9036. Return codes use the 900 range. The Notification enum has its own small
 * numbering, and fromInteger is its only decoder, so a 900-range code and an enum value are not
 * interchangeable. Each value enum exposes its number through getValue().
 */
package com.elvenia.mobileapp.lib;

public class NovatekConstant {
    /**
     * Mode codes are not declared in value order: PHOTO_MODE is 0, VIDEO_MODE 1 and PLAYBACK_MODE
     * 2, so rely on the constant, never on its position in this list.
     */
    public final static int VIDEO_MODE = 1;
    public final static int PHOTO_MODE = 0;
    public final static int PLAYBACK_MODE = 2;

    /**
     * The movie block runs without gaps from 2001 to 2018, and the two snapshot codes at 2017 and
     * 2018 continue the same sequence.
     */
    public final static int WIFIAPP_CMD_RECORD = 2001;

    public final static int WIFIAPP_CMD_MOVIE_REC_SIZE = 2002;
    public final static int WIFIAPP_CMD_CYCLIC_REC = 2003;
    public final static int WIFIAPP_CMD_MOVIE_HDR = 2004;
    public final static int WIFIAPP_CMD_MOVIE_EV = 2005;
    public final static int WIFIAPP_CMD_MOTION_DET = 2006;
    public final static int WIFIAPP_CMD_MOVIE_AUDIO = 2007;
    public final static int WIFIAPP_CMD_DATEIMPRINT = 2008;
    public final static int WIFIAPP_CMD_MAX_RECORD_TIME = 2009;
    public final static int WIFIAPP_CMD_MOVIE_LIVEVIEW_SIZE = 2010;
    public final static int WIFIAPP_CMD_MOVIE_GSENSOR_SENS = 2011;
    public final static int WIFIAPP_CMD_SET_AUTO_RECORDING = 2012;
    public final static int WIFIAPP_CMD_MOVIE_REC_BITRATE = 2013;
    public final static int WIFIAPP_CMD_MOVIE_LIVEVIEW_BITRATE = 2014;
    public final static int WIFIAPP_CMD_LIVEVIEW_START = 2015;
    public final static int WIFIAPP_CMD_MOVIE_RECORDING_TIME = 2016;

    public final static int WIFIAPP_CMD_TAKE_SNAPSHOT = 2017;
    public final static int WIFIAPP_CMD_GET_SNAPSHOT = 2018;


    /**
     * The capture commands use their own 1001 to 1003 block, apart from the movie block above.
     */
    public final static int WIFIAPP_CMD_CAPTURE = 1001;
    public final static int WIFIAPP_CMD_CAPTURESIZE = 1002;
    public final static int WIFIAPP_CMD_FREE_PIC_NUM = 1003;

    /**
     * The codes from 3001 to 3021 are consecutive with no gaps, so a new command in this block
     * would take 3022.
     */
    public final static int WIFIAPP_CMD_MODECHANGE = 3001;
    public final static int WIFIAPP_CMD_QUERY = 3002;
    public final static int WIFIAPP_CMD_SET_SSID = 3003;
    public final static int WIFIAPP_CMD_SET_PASSPHASE = 3004;
    public final static int WIFIAPP_CMD_SET_DATE = 3005;
    public final static int WIFIAPP_CMD_SET_TIME = 3006;
    public final static int WIFIAPP_CMD_POWEROFF = 3007;
    public final static int WIFIAPP_CMD_LANGUAGE = 3008;
    public final static int WIFIAPP_CMD_TVFORMAT = 3009;
    public final static int WIFIAPP_CMD_FORMAT = 3010;
    public final static int WIFIAPP_CMD_SYSRESET = 3011;
    public final static int WIFIAPP_CMD_VERSION = 3012;
    public final static int WIFIAPP_CMD_FWUPDATE = 3013;
    public final static int WIFIAPP_CMD_QUERY_CUR_STATUS = 3014;
    public final static int WIFIAPP_CMD_FILELIST = 3015;
    public final static int WIFIAPP_CMD_HEATBEAT = 3016;
    public final static int WIFIAPP_CMD_DISK_FREE_SPACE = 3017;
    public final static int WIFIAPP_CMD_RECONNECT_WIFI = 3018;
    public final static int WIFIAPP_CMD_GET_BATTERY = 3019;
    public final static int WIFIAPP_CMD_NOTIFY_STATUS = 3020;

    public final static int WIFIAPP_CMD_SAVE_MENUINFO = 3021;

    /**
     * The file commands run from 4001 to 4004, and WIFIAPP_DOWNLOAD_FILE at 5000 is the only value
     * in the next block.
     */
    public final static int WIFIAPP_CMD_THUMB = 4001;
    public final static int WIFIAPP_CMD_SCREEN = 4002;
    public final static int WIFIAPP_CMD_DELETE_ONE = 4003;
    public final static int WIFIAPP_CMD_DELETE_ALL = 4004;

    public final static int WIFIAPP_DOWNLOAD_FILE = 5000;

    // settings
    public static final int  WIFIAPP_CMD_LIVE_FRAMERATE  =  9001;
    /**
     * The settings codes are not declared in numeric order (9001, 9002, then 9006, 9005, 9004),
     * and 9003 and 9017 are not assigned in this class, so check values rather than positions
     * before adding one.
     */
    public static final  int  WIFIAPP_CMD_LIVE_BITRATE  =  9002;
    public static final  int  WIFIAPP_CMD_REC_QUALITY  =  9006;
    public static final  int  WIFIAPP_CMD_REC_LOOP  =  9005;
    public static final  int  WIFIAPP_CMD_REC_CHUNK_MIN  =  9004;
    /**
     * The LED commands are consecutive, so LED number n maps to 9008 + n: LED1 is 9009 and LED8 is
     * 9016.
     */
    public static final  int  WIFIAPP_CMD_MOVIE_LED1  =  9009;
    public static final  int  WIFIAPP_CMD_MOVIE_LED2  =  9010;
    public static final  int  WIFIAPP_CMD_MOVIE_LED3  =  9011;
    public static final  int  WIFIAPP_CMD_MOVIE_LED4  =  9012;
    public static final  int  WIFIAPP_CMD_MOVIE_LED5  =  9013;
    public static final  int  WIFIAPP_CMD_MOVIE_LED6  =  9014;
    public static final  int  WIFIAPP_CMD_MOVIE_LED7  =  9015;
    public static final  int  WIFIAPP_CMD_MOVIE_LED8  =  9016;

    /**
     * The prerecord codes are not an adjacent pair (9007 set, 9008 and 9018 record-state queries,
     * 9019 state query). From 9020 upward each SET value is one below its GET, even where the GET
     * is declared first, as with IR open/off at 9022 and 9023. GET_LUMI at 9024 has no SET
     * partner.
     */
    public static final int WIFIAPP_CMD_GET_RECORD_STATE_PREREC_ON = 9008;
    public static final int WIFIAPP_CMD_GET_RECORD_STATE_PREREC_OFF = 9018;
    public static final int WIFIAPP_CMD_SET_PRERECORD = 9007;
    public static final int WIFIAPP_CMD_GET_PRERECORD_STATE = 9019;
    public static final int WIFIAPP_CMD_SET_FUNCTION_TYPE = 9020;
    public static final int WIFIAPP_CMD_GET_FUNCTION_TYPE = 9021;

    public static final int WIFIAPP_CMD_GET_IR_OPEN_OFF = 9023;
    public static final int WIFIAPP_CMD_SET_IR_OPEN_OFF = 9022;
    public static final int WIFIAPP_CMD_GET_LUMI = 9024;
    public static final int WIFIAPP_CMD_SET_THRESHOLD_LIGHT_ON = 9025;
    public static final int WIFIAPP_CMD_GET_THRESHOLD_LIGHT_ON = 9026;
    public static final int WIFIAPP_CMD_SET_THRESHOLD_LIGHT_OFF = 9027;
    public static final int WIFIAPP_CMD_GET_THRESHOLD_LIGHT_OFF =  9028;
    public static final int WIFIAPP_CMD_SET_IR_DELAY = 9029;
    public static final int WIFIAPP_CMD_GET_IR_DELAY = 9030;
    public static final int WIFIAPP_CMD_SET_SAMPLING_TIMES = 9031;
    public static final int WIFIAPP_CMD_GET_SAMPLING_TIMES = 9032;

    public static final int WIFIAPP_CMD_SET_CALCULATE_MODE = 9033;
    public static final int WIFIAPP_CMD_GET_CALCULATE_MODE = 9034;

    public static final int WIFIAPP_CMD_SET_IR_MODE = 9035;
    public static final int WIFIAPP_CMD_GET_IR_MODE = 9036;


    // Notification codes starts here
    public static final int WIFIAPP_RET_OK =  900;
    /**
     * The raw return codes span 900 to 920, with OK at 900 and FAIL at 901 declared out of order,
     * and 915 to 917 and 920 are declared further down. None of these numbers is a Notification
     * value.
     */
    public static final int WIFIAPP_RET_RTSP_STARTED =  902;
    public static final int WIFIAPP_RET_RTSP_STOP =  903;
    public static final int WIFIAPP_RET_WIFI_OFF =  904;
    public static final int WIFIAPP_RET_POWER_OFF =  905;
    public static final int WIFIAPP_RET_FAIL =  901;
    public static final int WIFIAPP_RET_BATTERY_LOW =  906;
    public static final int WIFIAPP_RET_STORAGE_FULL =  907;
    public static final int WIFIAPP_RET_NOFILE =  908;
    public static final int WIFIAPP_RET_DELETE_FALIED =  909;
    public static final int WIFIAPP_RET_RECORD_START =  910;
    public static final int WIFIAPP_RET_RECORD_STOP =  911;
    public static final int WIFIAPP_RET_PRERECORD_STATE_PREVIEW =  912;
    public static final int WIFIAPP_RET_PRERECORD_STATE_RECORD =  913;
    public static final int WIFIAPP_RET_PRERECORD_STATE_OTHER =  914;
    public static final int WIFIAPP_RET_PREREC_ON =  918;
    public static final int WIFIAPP_RET_PREREC_OFF =  919;

    /**
     * It carries no numeric field, so ordinal() follows declaration order and reordering the
     * constants changes any stored ordinal.
     */
    public enum FileHandleState {
        NONE,
        DOWNLOADING_TO_PHONE,
        DOWNLOADING_TO_UPLOAD,
        UPLOADING
    }

    /**
     * These move-state return codes do not line up with WIFI_MOV_ST_* by subtraction: 915 minus
     * 915 gives 0, but idle is 2 there and 0 means preview. Map them explicitly.
     */
    public static final  int WIFIAPP_RET_MOVE_ST_IDLE =  915;
    public static final  int WIFIAPP_RET_MOVE_ST_LVIEW =  916;
    public static final  int WIFIAPP_RET_MOVE_ST_RECORD =  917;

    public static final int WIFIAPP_RET_BATTERY_LEVEL =  920;

    /**
     * These are plain int levels from 0 to 5 in a nested holder, kept apart from
     * WIFIAPP_RET_BATTERY_LEVEL (920), which is the return code and not a level.
     */
    public static class BatteryStatus {
        public final static int BATTERY_FULL = 0;
        public final static int BATTERY_MED = 1;
        public final static int BATTERY_LOW = 2;
        public final static int BATTERY_EMPTY = 3;
        public final static int BATTERY_EXHAUSTED = 4;
        public final static int BATTERY_CHARGE = 5;
    }
    /**
     * Failures use negative values from -1 to -5, the other states use 0 to 4 and 8 to 12, and
     * NOT_DEFINED (999) is the fallback. Values 5 to 7 belong to no constant.
     */
    public enum Notification {
        OK(0),
        RTSP_STARTED(1),
        RTSP_STOP(2),
        WIFI_SWITCH_OFF(3),
        POWER_OFF(4),
        FAIL(-1),
        BATTERY_LOW(-2),
        STORAGE_FULL(-3),
        NOFILE(-4),
        DELETE_FAILED(-5),
        PRERECORD_STATE_PREVIEW(8),
        PRERECORD_STATE_RECORD(9),
        PRERECORD_STATE_OTHER(10),
        RECORD_START(11),
        RECORD_STOP(12),
        NOT_DEFINED(999);




        /**
         * This holds the number given in the constructor, not the ordinal: FAIL has ordinal 5 but
         * value -1.
         */
        private int value;

        Notification(int value) {
            this.value = value;
        }

        public final int getValue(){
            return value;
        }

        /**
         * Decodes through a hand-written switch rather than by scanning values(), so a new
         * constant also needs a case here, or it decodes as NOT_DEFINED. For example,
         * fromInteger(-3) gives STORAGE_FULL, while fromInteger(6) and fromInteger(900) fall to
         * default and give NOT_DEFINED.
         */
        public static Notification fromInteger(int x) {
            switch(x) {
                case 0:
                    return OK;
                case 1:
                    return RTSP_STARTED;
                case 2:
                    return RTSP_STOP;
                case 3:
                    return WIFI_SWITCH_OFF;
                case 4:
                    return POWER_OFF;
                case -1:
                    return FAIL;
                case -2:
                    return BATTERY_LOW;
                case -3:
                    return STORAGE_FULL;
                case -4:
                    return  NOFILE;
                case -5:
                    return DELETE_FAILED;
                case 8:
                    return PRERECORD_STATE_PREVIEW;
                case 9:
                    return PRERECORD_STATE_RECORD;
                case 10:
                    return PRERECORD_STATE_OTHER;
                case 11:
                    return RECORD_START;
                case  12:
                    return RECORD_STOP;
                default:
                    return NOT_DEFINED;
            }
        }
    }

    /**
     * In this numbering preview is 0, record 1 and idle 2, which differs from the 915 to 917 order
     * above.
     */
    public static final int WIFI_MOV_ST_PREVIEW =  0;
    public static final int WIFI_MOV_ST_RECORD =  1;
    public static final  int WIFI_MOV_ST_IDLE =  2;


    /**
     * Values fall from 0 for kbps384 to 3 for kbps96, so a larger value means a lower bitrate, and
     * here each value equals its ordinal.
     */
    public enum LiveBitrate{
        kbps384(0),
        kbps192(1),
        kbps128(2),
        kbps96(3);
        private  int  value;
        LiveBitrate(int value) {
            this.value = value;
        }
        public final int getValue(){
            return value;
        }

    }


    /**
     * FPS30 maps to 0 and FPS15 to 1.
     */
    public enum LiveFps{
        FPS30(0),
        FPS15(1);
        private  int  value;
        LiveFps(int value) {
            this.value = value;
        }
        public final int getValue(){
            return value;
        }

    }
    /**
     * Value 3 is skipped, so WVGA30 has ordinal 3 but value 4. Callers must use getValue(), not
     * ordinal(), to get the right number.
     */
    public enum RecSize{
        HD1080p(0),
        HD720p60(1),
        HD720p30(2),
        WVGA30(4);
        private  int  value;
        RecSize(int value) {
            this.value = value;
        }
        public final int getValue(){
            return value;
        }

    }
    /**
     * Values rise from 0 for FINE to 2 for NORMAL, matching the ordinals.
     */
    public enum RecQuality{
        FINE(0),
        GOOD(1),
        NORMAL(2);
        private  int  value;
        RecQuality(int value) {
            this.value = value;
        }
        public final int getValue(){
            return value;
        }

    }


}
