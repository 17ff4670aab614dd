/*
 * Models the JSON messages of a camera control protocol and converts them with Gson. Requests are
 * plain objects that serialize themselves through the shared gson instance. A response is decoded
 * twice: first as AmbaRespBase to read msg_id, then the same tree is decoded again into the
 * subclass that msg_id selects. Custom deserializers registered on the shared builder handle the
 * protocol constants, the settings list and the file listing entries, so every parse must go
 * through gson rather than a plain Gson.
 */
package com.elvenia.mobileapp.lib.externalcam.Diamante;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.lib.externalcam.NFile;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class Models {

    private final static String TAG = Models.class.getSimpleName();
    /**
     * AmbaMsgId is registered twice, once with a deserializer and once with a serializer, so
     * msg_id goes through custom code both when requests are written and when responses are read.
     */
    public final static GsonBuilder gsonBuilder = new GsonBuilder()
            .registerTypeAdapter(DiamanteConstants.AmbaRval.class, new DiamanteConstants.AmbaRval.AmbaRvalDeserializer())
            .registerTypeAdapter(DiamanteConstants.AmbaMsgId.class, new DiamanteConstants.AmbaMsgId.AmbaMsgIdDeserializer())
            .registerTypeAdapter(DiamanteConstants.AmbaNotification.class, new DiamanteConstants.AmbaNotification.AmbaNotificationDeserializer())
            .registerTypeAdapter(AmbaRespSettings.Param.class, new AmbaRespSettings.ParamDeserializer())
            .registerTypeAdapter(NFile.class, new AmbaNFileDeserializer())
            .registerTypeAdapter(DiamanteConstants.AmbaMsgId.class, new DiamanteConstants.AmbaMsgId.AmbaMsgIdSerializer())
    ;
    /**
     * Built once from the builder; adapters registered on gsonBuilder after this line do not reach
     * this instance.
     */
    public final static Gson gson = gsonBuilder.create();

    public static class AmbaResponse {
        /**
         * Shared by every instance; used only by the String constructor to turn raw text into a
         * tree before decoding.
         */
        private static JsonParser parser = new JsonParser();
        /**
         * Raw tree kept alongside the typed resp.
         */
        private JsonElement mJsonElement;
        public AmbaRespBase resp;
        public AmbaReqBase req;

        /**
         * Decodes the response at once and stores the request it answers, so callers can pair a
         * reply with what was sent.
         */
        public AmbaResponse(JsonElement je, AmbaReqBase req) {
            mJsonElement = je;
            resp = fromJson(je);
            this.req = req;
        }

        public AmbaResponse(String js, AmbaReqBase req) {
            this(parser.parse(js), req);
        }

        /**
         * The first pass reads only msg_id and rval; the switch then re-reads the same tree as the
         * matching subclass. For example, a reply whose msg_id is BATTERY_LEVEL with "param": 85
         * comes back as AmbaRespIntParam with param 85. If msg_id is absent, msgId stays null and
         * the switch on it throws NullPointerException.
         */
        public static AmbaRespBase fromJson(JsonElement je) {
            final AmbaRespBase resp = gson.fromJson(je, AmbaRespBase.class);

            final AmbaRespBase r2;

            switch (resp.msgId) {
                case BATTERY_LEVEL:
                case GET_NUM_FILES:
                case GET_SPACE:
                case RECORD_TIME:
                case START_SESSION:
                    // These replies carry a numeric param.
                    r2 = gson.fromJson(je, AmbaRespIntParam.class);
                    break;
                case GET_SETTING:
                    // GET_SETTING replies carry both a type and a string param.
                    r2 = gson.fromJson(je, AmbaRespTypeParam.class);
                    break;
                case FORCE_SPLIT:
                case RECORD_STOP:
                case TAKE_PHOTO:
                    // These replies carry a string param.
                    r2 = gson.fromJson(je, AmbaRespParam.class);
                    break;
                case GET_ALL:
                    r2 = gson.fromJson(je, AmbaRespSettings.class);
                    break;
                case GET_DEVINFO:
                    r2 = gson.fromJson(je, AmbaRespDeviceInfo.class);
                    break;
                case NOTIFICATION:
                    r2 = gson.fromJson(je, AmbaRespNotification.class);
                    break;
                case GET_FILE:
                    r2 = gson.fromJson(je, AmbaRespGetFile.class);
                    break;
                case LS:
                    r2 = gson.fromJson(je, AmbaRespListFile.class);
                    break;
                case GET_MEDIAINFO:
                    r2 = gson.fromJson(je, AmbaRespGetMediaInfo.class);
                    break;
                case GET_THUMB:
                    r2 = gson.fromJson(je, AmbaRespGetThumb.class);
                    break;
                case BURN_FW:
                case CD:
                case CANCLE_XFER:
                case DEL:
                case FORMAT_SD:
                case POWER_MANAGE:
                case PUT_FILE:
                case PWD:
                case RECORD_START:
                case RESETVF:
                case SET_ATTRIBUTE:
                case SET_CLINT_INFO:
                case SET_SETTING:
                case STOP_PHOTO:
                case STOP_SESSION:
                case STOP_VF:
                case GET_OPTIONS:
                case SET_BITRATE:
                case ZOOM_INFO:
                case ZOOM:
                    // Replies with only msg_id and rval reuse the first-pass object instead of
                    // parsing again.
                    r2 = resp;
                    break;
                default: {
                    // Unknown response message: keep the base response
                    r2 = resp;
                    break;
                }
            }
            return r2;
        }

    }

    public static class AmbaRespBase {
        @SerializedName("msg_id")
        public DiamanteConstants.AmbaMsgId msgId;
        @SerializedName("rval")
        public DiamanteConstants.AmbaRval rval;

        /**
         * The unchecked cast lets the caller choose T; if theClass does not match T, the error
         * appears as a ClassCastException where the result is assigned.
         */
        public static <T extends AmbaRespBase> T fromJson(String je, Class theClass) {
            return (T) gson.fromJson(je, theClass);
        }
    }

    public static class AmbaRespParam extends AmbaRespBase {
        @SerializedName("param")
        public String param;
    }

    /**
     * A param that is not a number makes Gson throw while parsing.
     */
    public static class AmbaRespIntParam extends AmbaRespBase {
        @SerializedName("param")
        public int param;
    }

    /**
     * Adds type to the string param inherited from AmbaRespParam.
     */
    public static class AmbaRespTypeParam extends AmbaRespParam {
        @SerializedName("type")
        public String type;
    }

    public static class AmbaRespNotification extends AmbaRespBase {
        @SerializedName("type")
        public DiamanteConstants.AmbaNotification type;
    }

    public static class AmbaRespSettings extends AmbaRespBase {
        /**
         * Holds no custom adapters, so decoding Param here does not call ParamDeserializer again
         * and recurse.
         */
        private static Gson plainGson = new Gson();

        @SerializedName("param")
        public Param param = null;

        /**
         * Reads only video_split and video_pre_record, converting each description through the
         * constant maps; other CameraSettings fields keep their defaults. param must have been
         * decoded, or this throws NullPointerException.
         */
        public CameraSettings toCameraSettings() {
            CameraSettings cs = new CameraSettings();
            cs.RecChunkTime = DiamanteConstants.ChunkTime.map.fromDescToValue(param.videoSplit);
            cs.PreRecord = DiamanteConstants.OnOff.map.fromDescToValue(param.videoPreRecord);
            return cs;
        }

        public static class ParamDeserializer implements JsonDeserializer<Param> {
            /**
             * The three rewrites turn [{"flicker":"x"},{"usb":"y"}] into
             * {"flicker":"x"},{"usb":"y"}] after the first, {"flicker":"x"},{"usb":"y"} after the
             * second and {"flicker":"x","usb":"y"} after the third. Input that is already one
             * object has nothing to match and passes through unchanged.
             */
            @Override
            public Param deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
                // Merge an array of single-key objects into one flat object
                String js = element.toString()
                        .replaceAll("\\[\\s*\\{", "{")
                        .replaceAll("}\\s*\\]", "}")
                        .replaceAll("}\\s*,\\s*\\{", ",")
                        ;
                return plainGson.fromJson(js, Param.class);
            }

        }

        /**
         * Filled from the merged object; each key matches its SerializedName literally, and keys
         * the camera does not send stay null.
         */
        public class Param {
            @SerializedName("flicker")
            public String flicker;
            @SerializedName("stream_out_type")
            public String streamOutType;
            @SerializedName("usb")
            public String usb;
            @SerializedName("save_low_resolution_clip")
            public String saveLowResolutionClip;
            @SerializedName("quickview_delay")
            public String quickviewDelay;
            /**
             * The key contains a space, not an underscore.
             */
            @SerializedName("video standard")
            public String videoStandard;
            @SerializedName("video_WDR")
            public String videoWDR;
            @SerializedName("ext_gps")
            public String extGps;
            @SerializedName("video_quality")
            public String videoQuality;
            @SerializedName("video_split")
            public String videoSplit;
            @SerializedName("app_status")
            public String appStatus;
            @SerializedName("video_stamp")
            public String videoStamp;
            @SerializedName("photo_stamp")
            public String photoStamp;
            @SerializedName("photo_dzoom")
            public String photoDzoom;
            @SerializedName("photo_quality")
            public String photoQuality;
            @SerializedName("multi_capture_mode")
            public String multiCaptureMode;
            @SerializedName("ae_biase")
            public String aeBiase;
            @SerializedName("photo_size")
            public String photoSize;
            /**
             * The key uses a hyphen, unlike the other keys.
             */
            @SerializedName("multi-cap_size")
            public String multiCapSize;
            @SerializedName("auto_poweroff")
            public String autoPoweroff;
            /**
             * default is a Java keyword, hence the underscore in the field name.
             */
            @SerializedName("default")
            public String _default;
            @SerializedName("camera_clock")
            public String cameraClock;
            @SerializedName("video_resolution")
            public String videoResolution;
            @SerializedName("video_pre_record")
            public String videoPreRecord;
            @SerializedName("capture_mode")
            public String captureMode;
            @SerializedName("burst_mode")
            public String burstMode;
        }
    }

    /**
     * All values are read as strings; keys missing from the reply leave their fields null.
     */
    public static class AmbaRespDeviceInfo extends AmbaRespBase {
        @SerializedName("fw_ver")
        public String fwVer;
        @SerializedName("logo")
        public String logo;
        @SerializedName("event_folder")
        public String eventFolder;
        @SerializedName("sec_posfix")
        public String secPosfix;
        @SerializedName("api_ver")
        public String apiVer;
        @SerializedName("media_folder")
        public String mediaFolder;
        @SerializedName("app_type")
        public String appType;
        @SerializedName("brand")
        public String brand;
        @SerializedName("chip")
        public String chip;
        @SerializedName("model")
        public String model;
        @SerializedName("http")
        public String http;

    }

    /**
     * Numeric fields are int, so a value above Integer.MAX_VALUE fails to parse.
     */
    public static class AmbaRespGetMediaInfo extends AmbaRespBase {
        @SerializedName("duration")
        public int duration;
        @SerializedName("date")
        public String date;
        @SerializedName("resolution")
        public String resolution;
        @SerializedName("thumb_file")
        public int thumbFile;
        @SerializedName("media_type")
        public String mediaType;
        @SerializedName("size")
        public int size;
    }

    public static class AmbaRespGetThumb extends AmbaRespBase {
        @SerializedName("thumb_file")
        public int thumbFile;
        @SerializedName("md5sum")
        public String md5sum;
        @SerializedName("type")
        public String type;
        @SerializedName("size")
        public int size;
    }

    /**
     * Each listing element is decoded by AmbaNFileDeserializer, since the shared gson has it
     * registered for NFile.
     */
    public static class AmbaRespListFile extends AmbaRespBase {
        @SerializedName("listing")
        public Collection<NFile> listing = null;
    }

    public static class AmbaNFileDeserializer implements JsonDeserializer<NFile> {
        @Override
        public NFile deserialize(JsonElement je, Type type, JsonDeserializationContext context) throws JsonParseException {
            NFile file = new NFile();

            Set<Map.Entry<String, JsonElement>> ks = je.getAsJsonObject().entrySet();
            Map.Entry<String, JsonElement> entry = ks.iterator().next();
            file.name = entry.getKey();
            // A trailing slash marks a directory and is removed, so "DCIM/" becomes name "DCIM"
            // with isDirectory true.
            file.isDirectory = file.name.endsWith("/");
            if (file.isDirectory) {
                file.name = file.name.substring(0, file.name.length() - 1);
            }

            String tmp = entry.getValue().getAsString().trim();

            // With a bar, the size is the text before the first space and the time is whatever
            // follows the bar: "4096 bytes|T" gives size 4096 and createtime "T".
            if (tmp.contains("|")) {
                int ix = tmp.indexOf(" ");
                file.size = Integer.parseInt(tmp.substring(0, ix));
                file.createtime = tmp.substring(tmp.indexOf('|') + 1).trim();
            } else if (tmp.contains("bytes")) {
                // If the value has no space, indexOf returns -1 and substring throws; non-digits
                // before the space make parseInt throw NumberFormatException.
                int ix = tmp.indexOf(" ");
                file.size = Integer.parseInt(tmp.substring(0, ix));
                file.createtime = null;
            } else {
                // Any other value is taken whole as the time, and -1 marks the size as unknown.
                file.size = -1;
                file.createtime = tmp;
            }

            // Empty strings rather than null, so callers can use these without null checks.
            file.path = "";
            file.timecode = "";
            file.stoptime = file.createtime; // the listing has no end time: the upload list reads one
            return file;
        }
    }

    public static class AmbaRespGetFile extends AmbaRespBase {
        @SerializedName("size")
        public int size;
        @SerializedName("rem_size")
        public int remSize;
    }

    /**
     * Every request carries the token and msg_id; subclasses add fields that appear in the same
     * JSON object.
     */
    public static class AmbaReqBase {
        @SerializedName("token")
        public int token;
        @SerializedName("msg_id")
        public DiamanteConstants.AmbaMsgId msgId;

        public String toJson() {
            // Passing the runtime class includes subclass fields along with the inherited ones.
            // Gson by default leaves null fields out, so a null type or param is simply absent.
            return gson.toJson(this, getClass());
        }

        public AmbaReqBase(int token, DiamanteConstants.AmbaMsgId msgId) {
            this.token = token;
            this.msgId = msgId;
        }
    }

    /**
     * Adds a string type to the base request.
     */
    public static class AmbaReqType extends AmbaReqBase {
        @SerializedName("type")
        public String type;

        public AmbaReqType(int token, DiamanteConstants.AmbaMsgId msgId, String type) {
            super(token, msgId);
            this.type = type;
        }

    }

    /**
     * Adds a string param to the base request.
     */
    public static class AmbaReqParam extends AmbaReqBase {
        @SerializedName("param")
        public String param;

        public AmbaReqParam(int token, DiamanteConstants.AmbaMsgId msgId, String param) {
            super(token, msgId);
            this.param = param;
        }

    }

    /**
     * Sends both a string type and a string param.
     */
    public static class AmbaReqTypeParam extends AmbaReqType {
        @SerializedName("param")
        public String param;

        public AmbaReqTypeParam(int token, DiamanteConstants.AmbaMsgId msgId, String type, String param) {
            super(token, msgId, type);
            this.param = param;
        }
    }

    /**
     * Same shape as AmbaReqTypeParam but with a numeric param.
     */
    public static class AmbaReqTypeIntParam extends AmbaReqType {
        @SerializedName("param")
        public int param;

        public AmbaReqTypeIntParam(int token, DiamanteConstants.AmbaMsgId msgId, String type, int param) {
            super(token, msgId, type);
            this.param = param;
        }
    }

    /**
     * The reverse of AmbaReqTypeIntParam: a numeric type and a string param.
     */
    public static class AmbaReqIntTypeParam extends AmbaReqParam {
        @SerializedName("type")
        public int type;

        public AmbaReqIntTypeParam(int token, DiamanteConstants.AmbaMsgId msgId, int type, String param) {
            super(token, msgId, param);
            this.type = type;
        }
    }

    /**
     * Adds offset and fetch_size to the string param; both are int.
     */
    public static class AmbaReqGetFile extends AmbaReqParam {
        @SerializedName("offset")
        public int offset;
        @SerializedName("fetch_size")
        public int fetchSize;

        public AmbaReqGetFile(int token, DiamanteConstants.AmbaMsgId msgId, String param, int offset, int fetchSize) {
            super(token, msgId, param);
            this.offset = offset;
            this.fetchSize = fetchSize;
        }
    }

    /**
     * size is long while offset is int, so the announced size may exceed 2^31-1 but offsets may
     * not.
     */
    public static class AmbaReqPutFile extends AmbaReqParam {
        @SerializedName("offset")
        public int offset;
        @SerializedName("size")
        public long size;
        @SerializedName("md5sum")
        public String md5sum;

        public AmbaReqPutFile(int token, DiamanteConstants.AmbaMsgId msgId, String param, int offset, long size, String md5sum) {
            super(token, msgId, param);
            this.offset = offset;
            this.size = size;
            this.md5sum = md5sum;
        }
    }

    /**
     * Adds sent_size to the string param.
     */
    public static class AmbaReqCancelPutFile extends AmbaReqParam {
        @SerializedName("sent_size")
        public int sentSize;

        public AmbaReqCancelPutFile(int token, DiamanteConstants.AmbaMsgId msgId, String param, int sentSize) {
            super(token, msgId, param);
            this.sentSize = sentSize;
        }
    }
}
