/*
 * Defines the protocol constants used to talk to the camera: event codes, notification names,
 * return codes, message ids and typed setting values. Each enum fills a static lookup map from its
 * wire value, so fromValue turns a received number or string back into a constant and returns null
 * when nothing matches. The Gson deserializers wrap those lookups, and AmbaMsgId also has a
 * serializer that writes the number back out. AmbaEvent splits its codes into channel ranges that
 * bit-mask checks classify. The setting classes create fixed instances, each handed to its class's
 * shared map.
 */
package com.elvenia.mobileapp.lib.externalcam.Diamante;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvenia.mobileapp.lib.externalcam.CameraSetting;

import java.lang.reflect.Type;
import java.util.HashMap;

public class DiamanteConstants {

    /**
     * String keys naming the kinds of camera setting; only the key strings themselves are defined
     * here.
     */
    public static final String SETTING_TYPE_VIDEO_RESOLUTION = "video_resolution";
    public static final String SETTING_TYPE_STD_DEF_VIDEO = "std_def_video";
    public static final String SETTING_TYPE_VIDEO_QUALITY = "video_quality";
    public static final String SETTING_TYPE_APP_STATUS = "app_status";
    public static final String SETTING_TYPE_VIDEO_PRE_RECORD = "video_pre_record";
    public static final String SETTING_TYPE_VIDEO_SPLIT = "video_split";

    /**
     * Event codes for the command, data and stream channels. Most constants take their number
     * implicitly, and the is*Event methods sort a code into its channel by its value range.
     */
    public static enum AmbaEvent {

        CMD_CHANNEL_EVENT_CMD_RESP(1), 
        CMD_CHANNEL_EVENT_CMD_NOTIFICATION, 
        CMD_CHANNEL_EVENT_INIT, 
        CMD_CHANNEL_EVENT_SHUTDOWN,
        CMD_CHANNEL_EVENT_LOG,
        CMD_CHANNEL_EVENT_SHOW_ALERT,
        CMD_CHANNEL_EVENT_CONNECTED,
        CMD_CHANNEL_EVENT_START_SESSION,
        CMD_CHANNEL_EVENT_STOP_SESSION,
        CMD_CHANNEL_EVENT_START_CONNECT,
        CMD_CHANNEL_EVENT_START_LS,
        CMD_CHANNEL_EVENT_WAKEUP_START,
        CMD_CHANNEL_EVENT_WAKEUP_OK,
        
        CMD_CHANNEL_ERROR_TIMEOUT(128 + 1),
        CMD_CHANNEL_ERROR_INVALID_TOKEN,
        CMD_CHANNEL_ERROR_BLE_INVALID_ADDR,
        CMD_CHANNEL_ERROR_BLE_DISABLED,
        CMD_CHANNEL_ERROR_BROKEN_CHANNEL,
        CMD_CHANNEL_ERROR_WAKEUP,
        CMD_CHANNEL_ERROR_CONNECT, 
        
        DATA_CHANNEL_EVENT_GET_START(512 + 1), 
        DATA_CHANNEL_EVENT_GET_PROGRESS, 
        DATA_CHANNEL_EVENT_GET_FINISH, 
        DATA_CHANNEL_EVENT_GET_FAILED, 
        DATA_CHANNEL_EVENT_PUT_START, 
        DATA_CHANNEL_EVENT_PUT_PROGRESS, 
        DATA_CHANNEL_EVENT_PUT_FINISH, 
        DATA_CHANNEL_EVENT_PUT_MD5,
        
        STREAM_CHANNEL_EVENT_BUFFERING(1024 + 1),
        STREAM_CHANNEL_EVENT_PLAYING,
        STREAM_CHANNEL_ERROR_PLAYING; 
    		
    	/**
    	 * Clears the low 8 bits, so value & MSG_MASK is the 256-wide block a code sits in. For
    	 * example, 515 & MSG_MASK is 512 and 130 & MSG_MASK is 0.
    	 */
    	private static final int MSG_MASK = 0x7FFFFF00;
        
        private static final int CMD_CHANNEL_MSG = 0;
        private static final int CMD_CHANNEL_ERROR_MSG = 128;
        private static final int DATA_CHANNEL_MSG = 512;
        private static final int STREAM_CHANNEL_MSG = 1024;
        
        /**
         * Filled by the static block below once every constant exists. Before class initialization
         * finishes it is empty.
         */
        private static HashMap<Integer, AmbaEvent> map = new HashMap<Integer, AmbaEvent>();
        
        private int value;
        
        /**
         * Implicit value: one more than the constant declared just before. For example,
         * CMD_CHANNEL_EVENT_CMD_NOTIFICATION gets 2 and CMD_CHANNEL_EVENT_WAKEUP_OK gets 13.
         */
        AmbaEvent() {
        	this(Counter.nextValue);
        }
        
        AmbaEvent(int value) {
        	this.value = value;
        	// Each explicit value restarts the sequence. CMD_CHANNEL_ERROR_TIMEOUT takes 128 + 1 =
        	// 129, so CMD_CHANNEL_ERROR_INVALID_TOKEN gets 130, and DATA_CHANNEL_EVENT_GET_START
        	// at 513 gives DATA_CHANNEL_EVENT_PUT_MD5 520.
        	Counter.nextValue = value + 1;
        }
        
        public final int getValue() {
        	return value;
        }
        
        /**
         * True for any code from 0 to 255. This includes the command-channel errors 129 to 135,
         * because they share the zero block.
         */
        public final boolean isCmdChannelEvent() {
        	return (this.value & this.MSG_MASK) == this.CMD_CHANNEL_MSG;
        }
        
        /**
         * A narrower test than isCmdChannelEvent: only a response or a notification, with values 1
         * and 2.
         */
        public final boolean isCmdChannelCmdEvent() {
        	return this == CMD_CHANNEL_EVENT_CMD_RESP || this == CMD_CHANNEL_EVENT_CMD_NOTIFICATION;
        }
        
        /**
         * Separates errors from ordinary command events inside the shared 0 to 255 block. For
         * example, CMD_CHANNEL_ERROR_WAKEUP (134) passes, while CMD_CHANNEL_EVENT_WAKEUP_OK (13)
         * fails the value > 128 check.
         */
        public final boolean isCmdChannelErrorEvent() {
        	return this.isCmdChannelEvent() && this.value > CMD_CHANNEL_ERROR_MSG;
        }
        
        /**
         * Matches codes 512 to 767, which holds the data-channel constants 513 to 520.
         */
        public final boolean isDataChannelEvent() {
            return (this.value & this.MSG_MASK) == this.DATA_CHANNEL_MSG;
        }
        
        /**
         * Matches codes 1024 to 1279, which holds the stream constants 1025 to 1027.
         */
        public final boolean isStreamChannelEvent() {
            return (this.value & this.MSG_MASK) == this.STREAM_CHANNEL_MSG;
        }
        
        /**
         * Returns null for any number that no constant holds, such as 0 or 128.
         */
        public static AmbaEvent fromValue(int value) {
        	return map.get(value);
        }
        
        static {
            for (AmbaEvent event : AmbaEvent.values()) {
            	map.put(event.getValue(), event);
            }
        }
        
		// Holds the next implicit value, since enum constructors cannot touch the enum's own static fields
		private static class Counter {
        	private static int nextValue = 0;
        }
    }

    /**
     * Notification names as the camera sends them as strings, mapped back to constants by exact,
     * case-sensitive match.
     */
    public static enum AmbaNotification {
		
		DISCONNECT_HDMI("disconnect_HDMI"),
		DISCONNECT_SHUTDOWN("disconnect_shutdown"),
		STARTING_VIDEO_RECORD("starting_video_record"),
		VIDEO_RECORD_COMPLETE("video_record_complete"),
		PHOTO_TAKEN("photo_taken"),
		LOW_BATERY_WARNING("low_battery_warning"),
		LOW_STORAGE_WARNING("low_storage_warning"),
		TIMELAPSE_PHOTO_INTERVAL_CHANGE("timelapse_photo_interval_change"),
		TIMELAPSE_PHOTO_STATUS("timelapse_photo_status"),
		CAMERA_CONNECT_TO_PC("camera_connect_to_pc"),
		LOG_UPDATED("log_updated"),
		POWER_MODE_CHANGE("power_mode_change"),
		VF_START("vf_start"),
		VF_STOP("vf_stop"),
		FW_UPGRADE_FAILED("fw_upgrade_failed"),
		FW_UPGRADE_COMPLETE("fw_upgrade_complete"),
		GET_FILE_COMPLETE("get_file_complete"); 
		
		private static HashMap<String, AmbaNotification> map = new HashMap<String, AmbaNotification>();

		private String value;
		
		AmbaNotification(String value) {
			this.value = value;
		}
		
		public final String getValue() {
			return this.value;
		}
		
		/**
		 * Returns null for a name not listed, and for a name that differs only in letter case.
		 */
		public static AmbaNotification fromValue(String value) {
			return map.get(value);
		}
		
		public static class AmbaNotificationDeserializer implements JsonDeserializer<AmbaNotification> {
			
			public AmbaNotification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				// An unrecognised string becomes a null field in the parsed object rather than a
				// parse error.
				return AmbaNotification.fromValue(json.getAsString());
			}
			
		}
		
		static {
			for (AmbaNotification event : AmbaNotification.values()) {
				map.put(event.getValue(), event);
			}
		}

	}

    /**
     * Result codes the camera returns: 0 for success and negative numbers for each failure.
     */
    public static enum AmbaRval {

        OK(0), 
        UNKNOWN(-1), 
        INVALID_ERROR1(-2), 
        SESSION_START_FAIL(-3), 
        INVALID_SESSION(-4), 
        REACH_MAX_CLIENT(-5), 
        INVALID_ERROR2(-6), 
        JSON_PACKAGE_ERROR(-7), 
        JSON_PACKAGE_TIMEOUT(-8), 
        JSON_SYNTAX_ERROR(-9), 
        INVALID_ERROR3(-10), 
        INVALID_ERROR4(-11), 
        INVALID_ERROR5(-12), 
        INVALID_OPTION_VALUE(-13), 
        INVALID_OPERATION(-14), 
        INVALID_ERROR(-15), 
        HDMI_INSERTED(-16), 
        NO_MORE_SPACE(-17), 
        CARD_PROTECTED(-18), 
        NO_MORE_MEMORY(-19), 
        PIV_NOT_ALLOWED(-20), 
        SYSTEM_BUSY(-21), 
        APP_NOT_READY(-22), 
        OPERATION_UNSUPPORTED(-23), 
        INVALID_TYPE(-24), 
        INVALID_PARAM(-25), 
        INVALID_PATH(-26), 
        UNKNOWN_ERROR(-27);
        
        private static HashMap<Integer, AmbaRval> map = new HashMap<Integer, AmbaRval>();
        
        private int value; 
        
        AmbaRval(int value) {
        	this.value = value;
        }
        
        public final int getValue() {
        	return this.value;
        }
        
        /**
         * Success is only the value 0. Every other listed code is negative.
         */
        public final boolean isOK() {        	
        	return this.value == OK.getValue();
        }
        
        /**
         * Returns null for codes outside 0 to -27. Callers must check for null before they call
         * isOK.
         */
        public static AmbaRval fromValue(int value) {
        	return map.get(value);
        }
        
        public static class AmbaRvalDeserializer implements JsonDeserializer<AmbaRval> {
			
			public AmbaRval deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				// A code with no matching constant, such as -28, deserializes to null.
				return AmbaRval.fromValue(json.getAsInt());
			}
			
		}
        
        static {
			for (AmbaRval event : AmbaRval.values()) {
				map.put(event.getValue(), event);
			}
		}
    }

    /**
     * Message ids grouped by their high byte: 0x0xx settings and device queries, 0x1xx session and
     * viewfinder, 0x2xx recording, 0x3xx photo, 0x4xx media info, 0x5xx file operations, 0x7xx
     * session holder. The ids are not contiguous; 0x0A has no constant.
     */
    public static enum AmbaMsgId {

        GET_SETTING(0x01), 
        SET_SETTING(0x02),

        GET_ALL(0x03), 
        FORMAT_SD(0x04), 
        GET_SPACE(0x05), 
        GET_NUM_FILES(0x06), 
        NOTIFICATION(0x07), 
        BURN_FW(0x08), 
        GET_OPTIONS(0x09),
        GET_DEVINFO(0x0B),
        POWER_MANAGE(0x0C),
        BATTERY_LEVEL(0x0D),
        ZOOM(0x0E),
        ZOOM_INFO(0x0F),
        SET_BITRATE(0x10),

        START_SESSION(0x101), 
        STOP_SESSION(0x102), 
        RESETVF(0x103), 
        STOP_VF(0x104),
        SET_CLINT_INFO(0x105),

        RECORD_START(0x201), 
        RECORD_STOP(0x202), 
        RECORD_TIME(0x203),
        FORCE_SPLIT(0x204), 

        TAKE_PHOTO(0x301), 
        STOP_PHOTO(0x302),

        GET_THUMB(0x401), 
        GET_MEDIAINFO(0x402), 
        SET_ATTRIBUTE(0x403), 

        DEL(0x501), 
        LS(0x502), 
        CD(0x503), 
        PWD(0x504), 
        GET_FILE(0x505), 
        PUT_FILE(0x506), 
        CANCLE_XFER(0x507), 
        
        QUERY_SESSION_HOLDER(0x701);

		private static HashMap<Integer, AmbaMsgId> map = new HashMap<Integer, AmbaMsgId>();

		private int value;
		
		AmbaMsgId(int value) {
			this.value = value;
		}
		
		public final int getValue() {
			return this.value;
		}

		public static AmbaMsgId fromValue(int value) {
			return map.get(value);
		}
		
		static {
			for (AmbaMsgId event : AmbaMsgId.values()) {
				map.put(event.getValue(), event);
			}
		}
		
		public static class AmbaMsgIdDeserializer implements JsonDeserializer<AmbaMsgId> {
			
			public AmbaMsgId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				return AmbaMsgId.fromValue(json.getAsInt());
			}
			
		}
		
		public static class AmbaMsgIdSerializer implements JsonSerializer<AmbaMsgId> {

			/**
			 * Writes the plain number, so START_SESSION goes out as 257. AmbaMsgIdDeserializer
			 * reads that number back to the same constant.
			 */
			public JsonElement serialize(AmbaMsgId src, Type typeOfSrc, JsonSerializationContext context) {
				return new JsonPrimitive(src.getValue());
			}
			
		}
    }


    /**
     * Application states, with string wire values. Each constant is passed the class's shared map
     * when it is built.
     */
    public static class AppStatus extends CameraSetting<String> {

        /**
         * Declared before the constants because static initializers run in text order. If it came
         * after them, the constructors would pass a null map.
         */
        public static CameraSettingMap<String, AppStatus> map = new CameraSettingMap<String, AppStatus>(); 
        
        public static final AppStatus IDLE = 
        		new AppStatus("idle", "Idle");
        public static final AppStatus VIEW_FINDER = 
        		new AppStatus("vf", "View Finder");
        public static final AppStatus RECORD = 
        		new AppStatus("record", "Record");

        AppStatus(String value, String description) {
            super(value, description, map);
        }
    }

    /**
     * Integer wire values 0 and 1 for two-state settings.
     */
    static class OnOff extends CameraSetting<Integer> {

        public static CameraSettingMap<Integer, OnOff> map = new CameraSettingMap<Integer, OnOff>();
        
        public static final OnOff OFF = 
        		new OnOff(0x00, "off");
        public static final OnOff ON = 
        		new OnOff(0x01, "on");

        OnOff(Integer value, String description) {
            super(value, description, map);
        }
    }

    /**
     * Split length for recordings. The wire value is the number of minutes: 0x0A is 10, 0x0F is
     * 15, 0x1E is 30, and 0 means off.
     */
    static class ChunkTime extends CameraSetting<Integer> {

        public static CameraSettingMap<Integer, ChunkTime> map = new CameraSettingMap<Integer, ChunkTime>();
        
        public static final ChunkTime OFF = 
        		new ChunkTime(0x00, "off");
        public static final ChunkTime MIN1 = 
        		new ChunkTime(0x01, "1min");
        public static final ChunkTime MIN2 = 
        		new ChunkTime(0x02, "2min");
        public static final ChunkTime MIN3 = 
        		new ChunkTime(0x03, "3min");
        public static final ChunkTime MIN5 = 
        		new ChunkTime(0x05, "5min");
        public static final ChunkTime MIN10 = 
        		new ChunkTime(0x0A, "10min");
        public static final ChunkTime MIN15 = 
        		new ChunkTime(0x0F, "15min");
        public static final ChunkTime MIN30 = 
        		new ChunkTime(0x1E, "30min");
        
        /**
         * -1 is outside every real value and is reserved for a value the camera reports that is
         * not listed.
         */
        public static final ChunkTime UNKNOWN = 
        		new ChunkTime(-1, "UNKNOWN");

        ChunkTime(Integer value, String description) {
            super(value, description, map);
        }
    }

    /**
     * Recording quality in which a lower wire value means higher quality: 0 is the finest (S.Fine)
     * and 2 is Normal.
     */
    static class RecQuality extends CameraSetting<Integer> {

        public static CameraSettingMap<Integer, RecQuality> map = new CameraSettingMap<Integer, RecQuality>();
        
        public static final RecQuality HIGH = new RecQuality(0x00, "S.Fine");
        public static final RecQuality MEDIUM = new RecQuality(0x01, "Fine");
        public static final RecQuality LOW = new RecQuality(0x02, "Normal");
        
        public static final RecQuality UNKNOWN = 
        		new RecQuality(-1, "UNKNOWN");

        RecQuality(Integer value, String description) {
            super(value, description, map);
        }

    }

    /**
     * Recording resolution and frame rate codes. Wire value 0x03 has no constant here.
     */
    static class RecSize extends CameraSetting<Integer> {

        public static CameraSettingMap<Integer, RecSize> map = new CameraSettingMap<Integer, RecSize>();
        
        public static final RecSize HD1080p = 
        		new RecSize(0x00, "HD1080p");
        public static final RecSize HD720p60 = 
        		new RecSize(0x01, "HD720p60");
        public static final RecSize HD720p30 = 
        		new RecSize(0x02, "HD720p30");
        public static final RecSize WVGA30 = 
        		new RecSize(0x04, "WVGA30");

        public static final RecSize UNKNOWN = 
        		new RecSize(-1, "UNKNOWN");

        RecSize(Integer value, String description) {
            super(value, description, map);
        }
    }
    
    /**
     * Battery percentage thresholds, plain ints rather than setting objects. BATTERY_EMPTY and
     * BATTERY_EXHAUSTED are both 0, so a level test cannot tell those two apart.
     */
    public static class BatteryStatus {
    	
    	public static final int BATTERY_FULL = 75;
    	public static final int BATTERY_MED = 50;
    	public static final int BATTERY_LOW = 25;
    	public static final int BATTERY_EMPTY = 0;
    	public static final int BATTERY_EXHAUSTED = 0;
    	
    }


}
