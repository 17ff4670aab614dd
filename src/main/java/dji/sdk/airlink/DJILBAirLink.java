/*
 * Exposes the air-link video transmission settings of a connected product and relays its pushed
 * link telemetry to app callbacks. Most get/set pairs read or write one named parameter through
 * the shared DJISDKCache, under component "AirLink" and sub-component "LBAirLink", and report
 * through the supplied completion callback. Telemetry arrives as EventBus events handled by the
 * onEventBackgroundThread methods. These reshape signal-quality, sweep-frequency and
 * remote-controller parameter pushes for whichever callbacks are set. Each callback setter stores
 * its callback and, when it is non-null, replays the latest pushed singleton at once. The instance
 * registers with the EventBus on construction, and Destroy unregisters it and drops most of the
 * stored callbacks.
 */
package dji.sdk.airlink;

import dji.common.LBAirLinkEncodeMode;
import dji.common.LBAirLinkPIPPosition;
import dji.common.LBAirLinkSecondaryVideoFormat;
import dji.common.VideoDataChannel;
import dji.common.airlink.AirLinkUtils;
import dji.common.airlink.ChannelSelectionMode;
import dji.common.airlink.DJISignalInformation;
import dji.common.airlink.LBAirLinkDataRate;
import dji.common.airlink.LBAirLinkFPVVideoQualityLatency;
import dji.common.airlink.LBAirLinkPIPDisplay;
import dji.common.airlink.LBAirLinkSecondaryVideoOutputPort;
import dji.common.airlink.LBAirLinkUnit;
import dji.common.airlink.SignalQualityUpdatedCallback;
import dji.common.error.DJIAirLinkError;
import dji.common.error.DJIError;
import dji.common.product.Model;
import dji.common.util.DJICommonCallbacks.DJICompletionCallback;
import dji.common.util.DJICommonCallbacks.DJICompletionCallbackWith;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.log.DJILogHelper;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.config.P3.ProductType;
import dji.midware.data.manager.P3.ProductTypeManager;
import dji.midware.data.model.P3.DataOsdGetPushSignalQuality;
import dji.midware.data.model.P3.DataOsdGetPushSweepFrequency;
import dji.midware.data.model.P3.DataRcGetPushParams;
import dji.midware.data.model.P3.DataAirLinkSetConfig;
import dji.midware.media.DJIVideoDataRecver;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.keys.ParamKeys;
import dji.sdksharedlib.keypath.ParamKey;
import dji.sdksharedlib.keypath.ParamKey.ParamKeyBuilder;
import dji.sdksharedlib.listener.GetValueCallback;
import dji.sdksharedlib.listener.ValueChangeListener;
import dji.sdksharedlib.value.ParamValue;
import dji.thirdparty.eventbus.EventBus;

import java.util.ArrayList;

/**
 * 图传父类
 */
public abstract class DJILBAirLink extends DJIBaseComponent {

    /**
     * Log tag used by the signal-quality debug log line in both signal handlers.
     */
    private static final String TAG = "DJILBAirLink";

    /**
     * 遥控器/图传信号强度监听接口
     */
    private DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback updatedRemoteControllerSignalInformationCallback;
    /**
     * Receives the list built from the down-link fields of a signal-quality push; the
     * remote-controller callback above receives the list built from the up-link fields of the same
     * event.
     */
    private DJILBAirLinkUpdatedLightbridgeModuleSignalInformationCallback updatedLightbridgeModuleSignalInformationCallback;

    /**
     * 更新所有8个信道信号强度监听接口.
     */
    private DJILBAirLinkUpdatedAllChannelSignalStrengthsCallback updatedAllChannelSignalStrengthCallback;

    /**
     * Package-visible field read by the cache listener created in
     * setVideoSignalStrengthChangeCallback. Replacing it redirects later updates without
     * registering that listener again.
     */
    SignalQualityUpdatedCallback videoSignalStrengthChangeCallback;
    /**
     * Created once and registered with the cache for "VideoSignalStrength". It forwards each
     * update to whatever videoSignalStrengthChangeCallback holds at that moment.
     */
    private ValueChangeListener videoSignalStrengthChangeListener;

    /**
     * Wrapper handed to the DJIVideoDataRecver singleton. It is kept so the same object can be
     * reattached on later calls.
     */
    private DJIVideoDataRecver.VideoDataListener videoDataListener;

    /**
     * Registers this instance so the EventBus delivers push events to its onEventBackgroundThread
     * handlers, matched by event type. The isRegistered check avoids a second registration.
     */
    public DJILBAirLink() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregisters from the EventBus so no further pushes reach this instance. It then nulls the
     * callbacks, so handlers that still run find null and skip delivery.
     */
    public void Destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        updatedRemoteControllerSignalInformationCallback = null;
        updatedLightbridgeModuleSignalInformationCallback = null;
        FPVBandwidthPercentChangedCallback = null;
        videoSignalStrengthChangeCallback = null;
        onVideoReceivedCallback = null;
    }

    /**
     * Implemented by each subclass for its own hardware.
     */
    public abstract boolean isLightbridge2();

    /**
     * Gates setDJIOnReceivedVideoCallback. When this returns false, the raw video callback is
     * ignored unless the product model is Matrice_100.
     */
    public abstract boolean isSecondaryVideoOutputSupported();

    /**
     * Defaults to false; subclasses that support dual encoding override it.
     */
    public boolean isDualEncodeModeSupported() {
        return false;
    }


    /**
     * 接收原始视频数据的回调接口
     */
    public interface DJIOnReceivedVideoCallback {
        /**
         * Called with the receiver's buffer and the size that the receiver reported for that
         * buffer.
         */
        void onResult(byte[] binary, int length);
    }

    /**
     * 接收视频数据回调
     */
    DJIOnReceivedVideoCallback onVideoReceivedCallback;


    /**
     * Synchronized so that concurrent calls cannot interleave their detach and reattach steps on
     * the shared receiver singleton. If the product neither supports secondary output nor is a
     * Matrice_100, the call does nothing. A null callback turns raw data off and detaches the
     * listener. A non-null callback first resets the receiver to that same off state, then turns
     * raw data back on and attaches the wrapper.
     */
    public synchronized void setDJIOnReceivedVideoCallback(DJIOnReceivedVideoCallback callback) {
        if (this.isSecondaryVideoOutputSupported() || DJISDKManager.getInstance().getDJIProduct().getModel().equals(Model.Matrice_100)) {
            if (callback == null) {
                DJIVideoDataRecver.getInstance().setNeedRawVideoData(false);
                DJIVideoDataRecver.getInstance().setVideoDataListener(true, null);
            } else {
                //reset callback
                this.onVideoReceivedCallback = callback;
                // Raw output and the listener are cleared first so that the receiver restarts from
                // a known state before raw data is requested again.
                DJIVideoDataRecver.getInstance().setNeedRawVideoData(false);
                DJIVideoDataRecver.getInstance().setVideoDataListener(true, null);
                DJIVideoDataRecver.getInstance().setNeedRawVideoData(true);
                // The wrapper listener is built only once per instance and attached again on each
                // call, since the receiver's listener was cleared above.
                if (this.videoDataListener == null) {
                    this.videoDataListener = new DJIVideoDataRecver.VideoDataListener() {
                        @Override
                        public void onReceive(byte[] videoBuffer, int size) {
                            // The field is read on each frame, so replacing the callback takes
                            // effect without rebuilding the wrapper.
                            if (onVideoReceivedCallback != null) {
                                onVideoReceivedCallback.onResult(videoBuffer, size);
                            }
                        }
                    };
                }
                DJIVideoDataRecver.getInstance().setVideoDataListener(true, this.videoDataListener);
            }
        }
    }

    /**
     * A non-null callback triggers an immediate replay of the last signal-quality push, so the
     * caller gets a value without waiting for the next push. The replay runs on the calling
     * thread, not on the EventBus background thread.
     */
    public void setDJILBAirLinkUpdatedLightbridgeModuleSignalInformationCallback(DJILBAirLinkUpdatedLightbridgeModuleSignalInformationCallback updatedLightbridgeModuleSignalInformationCallback) {
        this.updatedLightbridgeModuleSignalInformationCallback = updatedLightbridgeModuleSignalInformationCallback;
        if (this.updatedLightbridgeModuleSignalInformationCallback != null) {
            onEventBackgroundThread(DataOsdGetPushSignalQuality.getInstance());
        }
    }

    /**
     * Same replay as the Lightbridge setter. Both callbacks share one handler, so setting either
     * one also redelivers to the other if it is set.
     */
    public void setLBAirLinkUpdatedRemoteControllerSignalInformationCallback(DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback updatedRemoteControllerSignalInformationCallback) {
        this.updatedRemoteControllerSignalInformationCallback = updatedRemoteControllerSignalInformationCallback;
        if (this.updatedRemoteControllerSignalInformationCallback != null) {
            onEventBackgroundThread(DataOsdGetPushSignalQuality.getInstance());
        }
    }

    /**
     * Builds one of two lists from a single push. If the push carries no remote-controller
     * quality, the Lightbridge list gets the down-link quality, passed through
     * AirLinkUtils.transformRadioSignal, paired with the Aerial1 value. It gets a second entry
     * with the Aerial2 value when the raw payload is longer than 2 bytes. Otherwise the
     * remote-controller list gets two up-link entries. Each callback is called only when its list
     * is non-empty, so a push reaches exactly one of the two callbacks.
     */
    public void onEventBackgroundThread(DataOsdGetPushSignalQuality event) {
        // Nothing is built when neither listener is set.
        if (this.updatedRemoteControllerSignalInformationCallback == null && this.updatedLightbridgeModuleSignalInformationCallback == null) {
            return;
        }

        ArrayList<DJISignalInformation> lbSignals = new ArrayList<DJISignalInformation>();
        ArrayList<DJISignalInformation> rcSignals = new ArrayList<>();
        if (!event.isGetRcQuality()) {
            DJILogHelper.getInstance().LOGD(TAG, "Source1Only Airlink: " + event.getDownSignalQuality(), true, true);
            lbSignals.add(new DJISignalInformation(AirLinkUtils.transformRadioSignal(event.getDownSignalQuality()), event.getAerial1DownSignalQuality()));
            // The null check means a push with no raw payload yields a single entry. For example,
            // a payload of length 3 gives two entries and one of length 2 gives one.
            if (event.getRecData() != null && event.getRecData().length > 2) {
                lbSignals.add(new DJISignalInformation(AirLinkUtils.transformRadioSignal(event.getDownSignalQuality()), event.getAerial2DownSignalQuality()));
            }

        } else if (ProductTypeManager.getInstance().getProductType().equals(ProductType.Grape2)) {
            rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), event.getAerial1UpSignalQuality()));
            rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), event.getAerial2UpSignalQuality()));
        } else {
            // Other products get two entries with the same up-link quality and 0 as the second
            // value, so the remote-controller list always has two entries on this path.
            rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), 0));
            rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), 0));
        }

        // The size checks keep a down-link-only push from calling the remote-controller callback
        // with an empty list, and the reverse.
        if (this.updatedRemoteControllerSignalInformationCallback != null && rcSignals.size()>0) {
            this.updatedRemoteControllerSignalInformationCallback.onResult(rcSignals);
        }

        if (this.updatedLightbridgeModuleSignalInformationCallback != null && lbSignals.size()>0) {
            this.updatedLightbridgeModuleSignalInformationCallback.onResult(lbSignals);
        }
    }

    public interface DJILBAirLinkUpdatedLightbridgeModuleSignalInformationCallback {
        void onResult(ArrayList<DJISignalInformation> array);
    }


    public interface DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback {
        void onResult(ArrayList<DJISignalInformation> array);
    }

    /**
     * 更新8个信号强度值监听回调
     */
    public interface DJILBAirLinkUpdatedAllChannelSignalStrengthsCallback {
        /**
         * Receives eight values, one per channel, copied out of the sweep-frequency push.
         */
        public void onResult(int[] array);
    }

    /**
     * Copies entries 13 through 20 of the pushed signal list into a new eight-element array. For
     * example, k=0 reads index 13 and k=7 reads index 20, so the pushed list must hold at least 21
     * entries. Nothing is built when no callback is set.
     */
    public void onEventBackgroundThread(DataOsdGetPushSweepFrequency event) {
        if (this.updatedAllChannelSignalStrengthCallback != null) {
            int[] chSignal = new int[8];
            int[] rcSignal = event.getSignalList();
            for (int k =0;k<8;k++){
                chSignal[k] = rcSignal[k+13];
            }
            this.updatedAllChannelSignalStrengthCallback.onResult(chSignal);
        }
    }

    /**
     * Stores the callback and, when it is non-null, replays the latest sweep-frequency push at
     * once on the calling thread.
     */
    public void setDJILBAirLinkUpdatedAllChannelSignalStrengthsCallback(DJILBAirLinkUpdatedAllChannelSignalStrengthsCallback updatedAllChannelSignalStrengthCallback) {
        this.updatedAllChannelSignalStrengthCallback = updatedAllChannelSignalStrengthCallback;
        if (this.updatedAllChannelSignalStrengthCallback != null) {
            onEventBackgroundThread(DataOsdGetPushSweepFrequency.getInstance());
        }
    }

    /**
     * Writes the mode through the shared parameter cache. The completion callback is handed along
     * wrapped in a handler object, so the result arrives asynchronously and not on return.
     */
    public void setChannelSelectionMode(ChannelSelectionMode mode,
                                        DJICompletionCallback callback) {
        // A key is built fresh on each call from component "AirLink", sub-component "LBAirLink"
        // and the parameter name. The getter and setter for one setting must use the identical
        // name to reach the same cached value.
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("ChannelSelectionMode").build();
        DJISDKCache.getInstance().setValue(key, mode, new DJILBAirLink$3(this, callback));
    }

    public void setChannel(int channel, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("Channel").build();
        DJISDKCache.getInstance().setValue(key, channel, new DJILBAirLink$5(this, callback));
    }

    /**
     * Reads the same "ChannelSelectionMode" key that setChannelSelectionMode writes.
     */
    public void getChannelSelectionMode(
            DJICompletionCallbackWith<ChannelSelectionMode> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("ChannelSelectionMode").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$4(this, callback));
    }

    /**
     * The inline handler shows the read pattern: the cached value is cast to Integer and delivered
     * through ProductChangeNotifier, and a cache failure is passed on as its DJIError.
     */
    public void getChannel(DJICompletionCallbackWith<Integer> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("Channel").build();
        DJISDKCache.getInstance().getValue(key, new GetValueCallback() {
            @Override
            public void onSuccess(ParamValue paramValue) {
                Integer i = (Integer) paramValue.getData();
                ProductChangeNotifier.notifySuccess(callback, i);
            }

            @Override
            public void onFails(DJIError djiError) {
                ProductChangeNotifier.notifyFailure(callback, djiError);
            }
        });
    }


    /**
     * Stored under "DataRate"; getDataRate reads the same key and returns an LBAirLinkDataRate.
     */
    public void setDataRate(LBAirLinkDataRate rate, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("DataRate").build();
        DJISDKCache.getInstance().setValue(key, rate, new DJILBAirLink$7(this, callback));
    }

    public void getDataRate(DJICompletionCallbackWith<LBAirLinkDataRate> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("DataRate").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$8(this, callback));
    }

    /**
     * Stored under "TransmissionMode", a name that does not match the method; getFPVQualityLatency
     * reads the same key.
     */
    public void setFPVQualityLatency(LBAirLinkFPVVideoQualityLatency fpvVideoQualityLatency,
                                     DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("TransmissionMode").build();
        DJISDKCache.getInstance().setValue(key, fpvVideoQualityLatency, new DJILBAirLink$9(this, callback));
    }

    public void getFPVQualityLatency(DJICompletionCallbackWith<LBAirLinkFPVVideoQualityLatency> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("TransmissionMode").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$10(this, callback));
    }

    /**
     * A boolean under "SecondaryVideoOutputEnabled"; the port and the HDMI/SDI formats below are
     * separate keys written independently.
     */
    public void setSecondaryVideoOutputEnabled(boolean enabled, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("SecondaryVideoOutputEnabled").build();
        DJISDKCache.getInstance().setValue(key, enabled, new DJILBAirLink$11(this, callback));
    }

    public void getSecondaryVideoOutputEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("SecondaryVideoOutputEnabled").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$12(this, callback));
    }

    public void setSecondaryVideoOutputPort(LBAirLinkSecondaryVideoOutputPort port,
                                            DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("SecondaryVideoOutputPort").build();
        DJISDKCache.getInstance().setValue(key, port, new DJILBAirLink$13(this, callback));
    }

    public void getSecondaryVideoOutputPort(
            DJICompletionCallbackWith<LBAirLinkSecondaryVideoOutputPort> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("SecondaryVideoOutputPort").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$14(this, callback));
    }

    /**
     * The PIP display and the PIP position further down are stored under different keys,
     * "PIPDisplay" and "PIPPosition".
     */
    public void setPIPDisplay(LBAirLinkPIPDisplay display, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("PIPDisplay").build();
        DJISDKCache.getInstance().setValue(key, display, new DJILBAirLink$15(this, callback));
    }

    public void getPIPDisplay(DJICompletionCallbackWith<LBAirLinkPIPDisplay> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("PIPDisplay").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$16(this, callback));
    }

    /**
     * The int reaches the cache unchanged under "FPVVideoBandwidthPercent"; no range check happens
     * here.
     */
    public void setFPVVideoBandwidthPercent(int percent, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("FPVVideoBandwidthPercent").build();
        DJISDKCache.getInstance().setValue(key, percent, new DJILBAirLink$17(this, callback));
    }

    public void getFPVVideoBandwidthPercent(DJICompletionCallbackWith<Integer> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("FPVVideoBandwidthPercent").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$18(this, callback));
    }


    /**
     * A boolean under "DisplayOSDEnabled"; the four margin keys below are stored separately from
     * it.
     */
    public void setDisplayOSDEnabled(boolean enabled, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("DisplayOSDEnabled").build();
        DJISDKCache.getInstance().setValue(key, enabled, new DJILBAirLink$19(this, callback));
    }

    public void getDisplayOSDEnabled(DJICompletionCallbackWith<Boolean> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("DisplayOSDEnabled").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$20(this, callback));
    }

    /**
     * Each OSD margin has its own key, so setOSDTopMargin(10) changes only "OSDTopMargin" and
     * leaves the other three margins as they were.
     */
    public void setOSDTopMargin(int topMargin, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDTopMargin").build();
        DJISDKCache.getInstance().setValue(key, topMargin, new DJILBAirLink$21(this, callback));
    }

    public void getOSDTopMargin(DJICompletionCallbackWith<Integer> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDTopMargin").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$22(this, callback));
    }

    public void setOSDLeftMargin(int leftMargin, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDLeftMargin").build();
        DJISDKCache.getInstance().setValue(key, leftMargin, new DJILBAirLink$23(this, callback));
    }

    public void getOSDLeftMargin(DJICompletionCallbackWith<Integer> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDLeftMargin").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$24(this, callback));
    }

    public void setOSDBottomMargin(int bottomMargin, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDBottomMargin").build();
        DJISDKCache.getInstance().setValue(key, bottomMargin, new DJILBAirLink$25(this, callback));
    }

    public void getOSDBottomMargin(DJICompletionCallbackWith<Integer> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDBottomMargin").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$26(this, callback));
    }

    public void setOSDRightMargin(int rightMargin, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDRightMargin").build();
        DJISDKCache.getInstance().setValue(key, rightMargin, new DJILBAirLink$27(this, callback));
    }

    public void getOSDRightMargin(DJICompletionCallbackWith<Integer> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDRightMargin").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$28(this, callback));
    }

    /**
     * The key is the plural "OSDUnits" although the method name is singular; getOSDUnit uses the
     * same key.
     */
    public void setOSDUnit(LBAirLinkUnit unit, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDUnits").build();
        DJISDKCache.getInstance().setValue(key, unit, new DJILBAirLink$29(this, callback));
    }

    public void getOSDUnit(DJICompletionCallbackWith<LBAirLinkUnit> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("OSDUnits").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$30(this, callback));
    }

    /**
     * HDMI and SDI formats share the LBAirLinkSecondaryVideoFormat type but are stored under
     * separate keys, "HDMIOutputFormat" and "SDIOutputFormat".
     */
    public void setHDMIOutputFormat(LBAirLinkSecondaryVideoFormat format, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("HDMIOutputFormat").build();
        DJISDKCache.getInstance().setValue(key, format, new DJILBAirLink$31(this, callback));
    }

    public void getHDMIOutputFormat(DJICompletionCallbackWith<LBAirLinkSecondaryVideoFormat> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("HDMIOutputFormat").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$32(this, callback));
    }

    public void setSDIOutputFormat(LBAirLinkSecondaryVideoFormat format, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("SDIOutputFormat").build();
        DJISDKCache.getInstance().setValue(key, format, new DJILBAirLink$33(this, callback));
    }

    public void getSDIOutputFormat(DJICompletionCallbackWith<LBAirLinkSecondaryVideoFormat> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("SDIOutputFormat").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$34(this, callback));
    }

    public void setPIPPosition(LBAirLinkPIPPosition position, DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("PIPPosition").build();
        DJISDKCache.getInstance().setValue(key, position, new DJILBAirLink$35(this, callback));
    }

    public void getPIPPosition(DJICompletionCallbackWith<LBAirLinkPIPPosition> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("PIPPosition").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$36(this, callback));
    }

    /**
     * Stored under "VideoDataChannel"; getVideoDataChannel reads it back as a VideoDataChannel.
     */
    public void setVideoDataChannel(VideoDataChannel videoDataChannel,
                                    DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("VideoDataChannel").build();
        DJISDKCache.getInstance().setValue(key, videoDataChannel, new DJILBAirLink$37(this, callback));
    }

    public void getVideoDataChannel(DJICompletionCallbackWith<VideoDataChannel> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("VideoDataChannel").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$38(this, callback));
    }

    /**
     * Stored under "EncodeMode"; isDualEncodeModeSupported is not consulted before the write.
     */
    public void setEncodeMode(
            LBAirLinkEncodeMode encodeMode,
            DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("EncodeMode").build();
        DJISDKCache.getInstance().setValue(key, encodeMode, new DJILBAirLink$39(this, callback));
    }

    public void getEncodeMode(
            DJICompletionCallbackWith<LBAirLinkEncodeMode> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("EncodeMode").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$40(this, callback));
    }

    /**
     * Stored as a float under "DualEncodeModePercent", a shorter name than the method's; the
     * getter returns Float. The value reaches the cache without a range check.
     */
    public void setDualEncodeModePercentage(float percentage,
                                            DJICompletionCallback callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("DualEncodeModePercent").build();
        DJISDKCache.getInstance().setValue(key, percentage, new DJILBAirLink$41(this, callback));
    }

    public void getDualEncodeModePercentage(
            DJICompletionCallbackWith<Float> callback) {
        ParamKey key = new ParamKeyBuilder().component("AirLink").subComponent("LBAirLink").paramKey("DualEncodeModePercent").build();
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$42(this, callback));
    }

    /**
     * Sends one setting directly as a DataAirLinkSetConfig request instead of through the cache,
     * and is available to subclasses. Success reports a null error, and failure maps the
     * DataException through DJIAirLinkError.getDJIError. A null callback is allowed, in which case
     * the result is dropped.
     */
    protected void setter(DataAirLinkSetConfig.Setting setting, int value,
                       DJICompletionCallback callback) {
        DataAirLinkSetConfig req = new DataAirLinkSetConfig();
        req.set(setting, value);
        req.start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onFailure(DataException error) {
                if (callback != null) {
                    callback.onResult(DJIAirLinkError.getDJIError(error));
                }
            }
        });
    }

    /**
     * Uses ParamKeys.getValueKey rather than the builder. The change listener set up below watches
     * the same "VideoSignalStrength" name through getListeningKey.
     */
    public void getVideoSignalStrength(
            DJICompletionCallbackWith<Integer> callback) {
        ParamKey key = ParamKeys.getValueKey("VideoSignalStrength");
        DJISDKCache.getInstance().getValue(key, new DJILBAirLink$43(this, callback));
    }

    /**
     * Stores the callback. If the signal-quality push has already been received (isGetted), it
     * delivers that push's raw down-link quality right away, without transformRadioSignal. The
     * cache listener is created and registered only on the first call, even when that call passes
     * null; later calls only swap the field it reads.
     */
    public synchronized void setVideoSignalStrengthChangeCallback(SignalQualityUpdatedCallback callback) {
        this.videoSignalStrengthChangeCallback = callback;
        if (this.videoSignalStrengthChangeCallback != null) {
            if (DataOsdGetPushSignalQuality.getInstance().isGetted()) {
                this.videoSignalStrengthChangeCallback
                        .onChange(DataOsdGetPushSignalQuality
                                .getInstance().getDownSignalQuality());
            }
        }
        if (this.videoSignalStrengthChangeListener == null) {
            this.videoSignalStrengthChangeListener = new ValueChangeListener() {
                @Override
                public void onSuccess(ParamValue paramValue) {
                    // The cached value is cast to Integer before it is forwarded.
                    Integer knob = (Integer) paramValue.getData();
                    if (videoSignalStrengthChangeCallback != null) {
                        videoSignalStrengthChangeCallback.onChange(knob);
                    }
                }

                @Override
                public void onFails(DJIError djiError) {
                }
            };
            DJISDKCache.getInstance().startListeningForUpdates(ParamKeys.getListeningKey
                            ("VideoSignalStrength"),
                    this.videoSignalStrengthChangeListener, false);
        }
    }

    /**
     * Handler object with its own EventBus registration that mirrors the outer handlers and reads
     * the outer instance's callback fields. Its constructor registers without an isRegistered
     * check, so each instance needs its Destroy called to unregister it.
     */
    private class InnerEventBus {
        public InnerEventBus() {
            EventBus.getDefault().register(this);
        }

        public void Destroy() {
            EventBus.getDefault().unregister(this);
        }

        public void onEventBackgroundThread(DataRcGetPushParams event) {
            if (FPVBandwidthPercentChangedCallback != null) {
                // Same scaling as the outer handler; for example, a pushed bandwidth of 50 gives
                // 5.0.
                FPVBandwidthPercentChangedCallback.onResult(event.getBandWidth() * 0.1f);
            }
        }

        /**
         * Same list-building as the outer signal-quality handler. It reports down-link entries to
         * the Lightbridge callback, or two up-link entries to the remote-controller callback.
         */
        public void onEventBackgroundThread(DataOsdGetPushSignalQuality event) {

            if (updatedRemoteControllerSignalInformationCallback == null && updatedLightbridgeModuleSignalInformationCallback == null) {
                return;
            }

            ArrayList<DJISignalInformation> lbSignals = new ArrayList<DJISignalInformation>();
            ArrayList<DJISignalInformation> rcSignals = new ArrayList<>();
            if (!event.isGetRcQuality()) {
                DJILogHelper.getInstance().LOGD(TAG, "Source1Only Airlink: " + event.getDownSignalQuality(), true, true);
                lbSignals.add(new DJISignalInformation(AirLinkUtils.transformRadioSignal(event.getDownSignalQuality()), event.getAerial1DownSignalQuality()));
                if (event.getRecData().length > 2) {
                    lbSignals.add(new DJISignalInformation(AirLinkUtils.transformRadioSignal(event.getDownSignalQuality()), event.getAerial2DownSignalQuality()));
                }

            } else if (ProductTypeManager.getInstance().getProductType().equals(ProductType.Grape2)) {
                rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), event.getAerial1UpSignalQuality()));
                rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), event.getAerial2UpSignalQuality()));
            } else {
                rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), 0));
                rcSignals.add(new DJISignalInformation(event.getUpSignalQuality(), 0));
            }
            if (updatedRemoteControllerSignalInformationCallback != null && rcSignals.size() > 0) {
                updatedRemoteControllerSignalInformationCallback.onResult(rcSignals);
            }

            if (updatedLightbridgeModuleSignalInformationCallback != null && lbSignals.size() > 0) {
                updatedLightbridgeModuleSignalInformationCallback.onResult(lbSignals);
            }
        }

        /**
         * Same index 13–20 copy as the outer sweep-frequency handler, giving eight values per
         * push.
         */
        public void onEventBackgroundThread(DataOsdGetPushSweepFrequency event) {
            if (mALUpdatedAllChannelSignalStrenthsCallback != null) {
                int[] chSignal = new int[8];
                int[] rcSignal = event.getSignalList();
                for (int k = 0; k < 8; k++) {
                    chSignal[k] = rcSignal[k + 13];
                }
                mALUpdatedAllChannelSignalStrenthsCallback.onResult(chSignal);
            }
        }
    }

    /**
     * Receives bandwidth pushes after scaling by 0.1; Destroy clears it.
     */
    private DJILBAirLinkFPVBandwidthPercentChangedCallback FPVBandwidthPercentChangedCallback;
    /**
     * A non-null callback triggers an immediate replay of the last remote-controller parameter
     * push, on the calling thread.
     */
    public void setDJILBAirLinkFPVBandwidthPercentChangedCallback(DJILBAirLinkFPVBandwidthPercentChangedCallback callback) {
        this.FPVBandwidthPercentChangedCallback = callback;
        if (this.FPVBandwidthPercentChangedCallback != null) {
            onEventBackgroundThread(DataRcGetPushParams.getInstance());
        }
    }

    /**
     * Multiplies the pushed bandwidth by 0.1f; for a raw value of 75 the callback receives 7.5.
     * Nothing happens when no callback is set.
     */
    public void onEventBackgroundThread(DataRcGetPushParams event) {
        if (this.FPVBandwidthPercentChangedCallback != null) {
            this.FPVBandwidthPercentChangedCallback.onResult(event.getBandWidth() * 0.1f);
        }
    }

    public interface DJILBAirLinkFPVBandwidthPercentChangedCallback {
        /**
         * percent is the scaled float produced by getBandWidth() * 0.1f.
         */
        void onResult(float percent);
    }
}
