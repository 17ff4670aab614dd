package dji.sdk.sdkmanager;

import app.media.thumbs.cache.ThumbsManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import dji.common.error.DJIError;
import dji.common.util.DJICommonCallbacks;
import dji.internal.FirmwareInfo;
import dji.internal.analytics.DJIAnalyticsEngine;
import dji.internal.analytics.helper.DJIAnalyticsHeaderManager;
import dji.internal.callbacks.ProductChangeNotifier;
import dji.internal.ratelimit.CountryCodeFacade;
import dji.internal.countrycode.CountryCodeLogicManager;
import dji.internal.registration.RegistrationController;
import dji.internal.registration.RegistrationState;
import dji.internal.geo.login.GeoLoginController;
import dji.internal.geofeature.flyforbid.FlyforbidUpdateService;
import dji.internal.network.DJIFeatureFlags;
import dji.internal.network.FeatureFlagsFetcher;
import dji.internal.sdklogs.DJISDKLogsEngine;
import dji.internal.version.VersionManager;
import dji.log.DJILog;
import dji.log.DJILogHelper;
import dji.midware.debug.DebugConfig;
import dji.midware.product.ProductTypeManager;
import dji.midware.product.ProductTypeManager.ProductType;
import dji.midware.data.manager.P3.ServiceManager;
import dji.midware.natives.SDKRelativeJNI;
import dji.midware.usb.P3.UsbAccessoryService;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.battery.BatteryManager;
import dji.sdk.flightcontroller.DJIFlyZoneManager;
import dji.sdk.products.DJIAircraft;
import dji.sdk.products.DJIHandHeld;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.SDKSharedLibManager;
import dji.sdksharedlib.hardware.HardwareConnectionMonitor.HardwareConnectionEvent;
import dji.thirdparty.eventbus.EventBus;
import dji.thirdparty.rx.Subscription;
import dji.thirdparty.rx.subscriptions.CompositeSubscription;

import java.io.File;

/**
 * Manages the app registration and the connected product, attached over USB or Wi-Fi.
 */

public class DJISDKManager {

    static final String TAG = DJISDKManager.class.getSimpleName();
    /**
     * Resolved through native code when the class is loaded.
     */
    public static final String USB_ACCESSORY_ATTACHED = SDKRelativeJNI.native_getUsbAccessoryAttachedString();
    private static final String SDK_VERSION = "3.4";
    private static Context context;
    private static DJISDKManager instance;
    public DJISDKManagerCallback sdkManagerCallback;
    private boolean isSupportOnlyForBluetoothDevice = false;
    private DJIBaseProduct baseProduct = null;
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private DJIFlyZoneManager flyZoneManager = null;
    private DJIBluetoothProductConnector bluetoothProductConnector = null;
    private Intent globalService;
    DJIFeatureFlags featureFlags;
    private Intent geoFileSyncService;
    private Intent flyForbidUpdateService;
    
    private RegistrationController registrationController;

    /**
     * The callback interface for registering events
     */
    public interface DJISDKManagerCallback {
        /**
         * Called when the connected product changes.
         * 
         * @param oldProduct the previous product, may be null
         * @param product the new product
         */
        void onProductChanged(DJIBaseProduct oldProduct, DJIBaseProduct product);

        /**
         * Get registered result.
         * 
         * @param djiError the registration error, if any
         */
        void onGetRegisteredResult(DJIError djiError);
    }

    private DJISDKManager() {

    }

    private static String getAppID(Context context) {
        // An empty string is returned only when the package lookup fails. A missing API_KEY entry
        // yields whatever getString returns for an absent key.
        String appID = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                                                                                PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            appID = bundle.getString("com.dji.sdk.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            DJILog.e(TAG, "Exception is: " + e.getMessage());
        }
        return appID;
    }

    private void getFeatureFlagsFromServer() {
        String installId = DJIAnalyticsHeaderManager.getInstance().getInstallId();
        String bundleID = DJIAnalyticsHeaderManager.getInstance().getDisplayName();
        String sdkVersion = DJIAnalyticsHeaderManager.getInstance().getSDKVersion();
        String locale = DJIAnalyticsHeaderManager.getInstance().getLocale();
        FeatureFlagsFetcher.getInstance().fetch(getAppID(context), installId, bundleID, sdkVersion, locale,
                                                new FeatureFlagsFetcher.FlagsCallback() {
            @Override
            public void onSucess(DJIFeatureFlags flags) {
                // The field is set before notifyFlagsChange because both engines read featureFlags
                // from it.
                featureFlags = flags;
                notifyFlagsChange();
                DJILog.d(TAG, flags.toJSONString());
            }

            @Override
            public void onError(String errorMsg) {
                DJILog.e(TAG, errorMsg);
            }
        });
    }

    /**
     * Get DJISDKManager Instance.
     * 
     * 
     * @return DJISDKManager Instance.
     */
    public static synchronized DJISDKManager getInstance() {
        // Synchronized so that concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new DJISDKManager();
        }
        return instance;
    }

    private void initParams() {
        // The Bluetooth-only flag is read here, during initSDKManager. Calling
        // setSupportOnlyForBluetoothDevice afterwards does not reach ServiceManager.
        ServiceManager.getInstance().setSupportOnlyForBluetoothDevice(isSupportOnlyForBluetoothDevice);

        SDKSharedLibManager.getInstance().init(context);
        ThumbsManager.register(2, new ThumbsManager.ThumbPathGetter() {
            @Override
            public String call() {
                return SDKCacheDirExtraPathManager.getInstance().getThumbnailPath();
            }
        });
        VersionManager.getInstance().init(context);
        globalService = new Intent(context, DJIGlobalService.class);
        context.startService(globalService);
        BatteryManager.getInstance().init();
        DJIAnalyticsEngine.getInstance().init(context);
        DJISDKLogsEngine.getInstance();

        // The fetcher is initialised with the context before the first fetch is issued.
        FeatureFlagsFetcher.getInstance().init(context);
        getFeatureFlagsFromServer();

        GeoLoginController.getInstance().init(context);
        DJIFlyZoneManager.getInstance();

        flyForbidUpdateService = new Intent(context, FlyforbidUpdateService.class);
        context.startService(flyForbidUpdateService);
        geoFileSyncService = new Intent(context, GeoSyncFileService.class);
        context.startService(geoFileSyncService);
        FirmwareInfo.getInstance().registerFirmwareListeners();
        CountryCodeFacade.getInstance().start(context);
        
        // Registration starts last, after the services and engines above are started. Its listener
        // forwards results to sdkManagerCallback, which initSDKManager sets before this runs.
        registrationController = new RegistrationController();
        registrationController.init(context, onRegistrationResultListener);
        registrationController.register();
    }

    /**
     * Assigned as a field initialiser, so the listener exists before initParams passes it to the
     * controller.
     */
    private RegistrationController.RegistrationResultListener onRegistrationResultListener = new RegistrationController.RegistrationResultListener() {
        @Override
        public void onRegisteredStateChanged(boolean registered, DJIError djiError) {
            sdkManagerCallback.onGetRegisteredResult(djiError);
        }
    };

    private boolean isIVT() {
        String path = Environment.getExternalStorageDirectory().toString() + File.separator + "DJI/" + getInstance().getContext().getPackageName() + "/configure.txt";
        File file = new File(path);
        return file.exists();
    }

    private void log(String msg) {
        DJILog.d(TAG, msg);
    }

    final void notifyFlagsChange() {
        DJIAnalyticsEngine.getInstance().updateConfigBasedOnFlags(featureFlags);
        DJISDKLogsEngine.getInstance().updateConfigBasedOnFlags(featureFlags);
    }

    private void updateValue() {
        boolean isOldValueBluetooth;
        ProductType productType = ProductTypeManager.getInstance().getProductType();
        // A null product type falls back to the default type, so a product object is still created
        // when nothing is identified yet.
        if (productType == null) {
            productType = ProductTypeManager.getInstance().getDefaultProductType();
        }
        // A new product object is needed when none exists or its kind no longer matches the product type
        isOldValueBluetooth = baseProduct == null ? true : (baseProduct instanceof DJIAircraft ? (productType == ProductType.OSMO || productType == ProductType.OSMOMobile) : (baseProduct instanceof DJIHandHeld)
                && (productType != ProductType.OSMO && productType != ProductType.OSMOMobile));
        // A new product object is built only when none exists or the old one's class no longer
        // fits the type. Otherwise the existing object is kept, so listeners holding it stay
        // valid.
        if (isOldValueBluetooth) {
            DJIBaseProduct oldValue = baseProduct;
            DJIBaseProduct newValue;
            // Only OSMO and OSMOMobile map to a handheld; every other type, including the default,
            // becomes an aircraft.
            if (productType == ProductType.OSMO || productType == ProductType.OSMOMobile) {
                newValue = new DJIHandHeld();
            } else {
                newValue = new DJIAircraft();
            }
            baseProduct = newValue;
            DJILog.i(TAG, "step 3 ");
            if (sdkManagerCallback != null) {
                DJILogHelper.getInstance().LOGD(TAG, String.format("oldProduct : %s, product : %s", String.valueOf(oldValue), String.valueOf(newValue)), false, true);
                // The product is swapped even before registration finishes, but the callback only
                // hears of it once RegistrationState.value is above zero. getDJIProduct hides it
                // until then.
                if(RegistrationState.value > 0){
                    ProductChangeNotifier.notifyProductChanged(sdkManagerCallback, oldValue, newValue);
                }
            }
            DJILog.i(TAG, "step 4 ");
            // The old product is destroyed only after the callback has been handed it, so the
            // callback still receives the previous object.
            if (oldValue != null) {
                oldValue.destroy();
            }

        } else if (baseProduct != null) {
            DJILog.i(TAG, "step 5 ");
            // When the product kind is unchanged, no change is reported to the callback.
            // Subscribers are told through the EventBus with this manager as the event.
            EventBus.getDefault().post(this);
        }
    }

    /**
     * Adds a subscription that is unsubscribed when the manager is destroyed.
     * 
     * @param subscription the subscription to keep
     */
    public void addSubscription(Subscription subscription) {
        // Once destroy has unsubscribed the set, RxJava unsubscribes anything added afterwards at
        // once, because the composite is never replaced.
        this.subscriptions.add(subscription);
    }

    /**
     * This is used to archive SDK logs.
     * 
     * @param callback completion callback
     */
    public String archiveLogs(DJICommonCallbacks.DJICompletionCallback callback) {
        return DJISDKLogsEngine.getInstance().archiveLogs(callback);
    }

    /**
     * Closes the AOA (USB accessory) connection.
     */
    public void closeAoaConnection() {
        UsbAccessoryService.getInstance().destroy();
    }

    /**
     * Stops the services and releases the resources held by the manager.
     */
    public void destroy() {
        CountryCodeFacade.getInstance().stop();
        if (DJISDKManager.context != null) {
            if (geoFileSyncService != null) {
                DJISDKManager.context.stopService(geoFileSyncService);
            }
            if (flyForbidUpdateService != null) {
                DJISDKManager.context.stopService(flyForbidUpdateService);
            }
        }
        DJIFlyZoneManager.getInstance().destroy();
        GeoLoginController.getInstance().destroy();
        FeatureFlagsFetcher.getInstance().destroy();
        DJISDKLogsEngine.getInstance().destroy();
        // The connector is null unless the SDK is registered.
        DJIBluetoothProductConnector connector = getDJIBluetoothProductConnector();
        if (connector != null) {
            connector.destroy();
        }
        DJIAnalyticsEngine.getInstance().destroy();
        DJISDKCache.getInstance().destroy();
        // The global service is stopped only after the engines and cache above are destroyed.
        if (DJISDKManager.context != null) {
            if (globalService != null) {
                DJISDKManager.context.stopService(globalService);
            }
        }
        VersionManager.getInstance().destroy();
        UsbAccessoryService.release();
        ServiceManager.Destroy();
        DJILogHelper.getInstance().closeLog();
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        // The singleton is unregistered, matching the object registered in initSDKManager.
        EventBus.getDefault().unregister(DJISDKManager.getInstance());
        // The context is cleared last because the steps above stop services through it. After
        // this, getContext returns null.
        context = null;
        sdkManagerCallback = null;
    }

    /**
     * Disables the country code check.
     */
    public void disableCountryCodeCheck() {
        CountryCodeLogicManager.getInstance().setEnabled(false);
        DJIAnalyticsEngine.getInstance().trackDisableCountryCode();
    }

    /**
     * Enter debug mode with an IP.
     * 
     * @param debugIP the debug IP address
     */
    public void enterDebugModeWithDebugIP(String debugIP) {
        DebugConfig.debugIp = debugIP;
    }

    /**
     * Get memory cache
     */
    public DJISDKCache getCache() {
        return DJISDKCache.getInstance();
    }

    /**
     * Get Android device Context.
     * 
     * @return Android device Context.
     */
    public Context getContext() {
        return DJISDKManager.context;
    }

    /**
     * Get the Bluetooth product connector.
     * 
     * @return the Bluetooth product connector, or null if the SDK is not registered
     */
    public DJIBluetoothProductConnector getDJIBluetoothProductConnector() {
        // "Registered" means RegistrationState.value is above zero throughout this class.
        return RegistrationState.value > 0 ? DJIBluetoothProductConnector.getInstance() : null;
    }

    /**
     * Get the connected product, an aircraft or a handheld device.
     * 
     * @return The connected product, or null if the SDK is not registered.
     */
    public DJIBaseProduct getDJIProduct() {
        return RegistrationState.value > 0 ? baseProduct : null;
    }

    /**
     * FlyZone Manager
     * 
     * @return FlyZone Manager, or null if the SDK is not registered
     */
    public DJIFlyZoneManager getFlyZoneManager() {
        return RegistrationState.value > 0 ? DJIFlyZoneManager.getInstance() : null;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Check the registered SDK state.
     * 
     * @return If return value is true, SDK registration is finished
     */
    public boolean hasSDKRegistered() {
        return RegistrationState.value > 0;
    }

    /**
     * Initialize SDKManager.
     * 
     * @param context Android device context.
     * @param callback A callback interface for registering product.
     */
    public void initSDKManager(Context context, DJISDKManagerCallback callback) {
        this.sdkManagerCallback = callback;
        DJISDKManager.context = context;
        try {
            // A failed EventBus registration is only logged and initialisation carries on, so
            // updateValue will then never run from connection events.
            EventBus.getDefault().register(DJISDKManager.getInstance());
        } catch (Exception e) {
            DJILog.e(TAG, "Failed to register event, Exception is: " + e.getMessage());
        }
        initParams();
    }

    /**
     * Called on the main thread when the hardware connection changes.
     * 
     * @param event the connection event
     */
    public void onEventMainThread(HardwareConnectionEvent event) {
        // Every hardware connection event re-runs the product check. This only arrives while the
        // singleton is registered on the EventBus.
        updateValue();
    }

    /**
     * Starts the registration of the app.
     */
    public void registerApp() {
        // registrationController is created in initParams, so initSDKManager must run before this.
        registrationController.register();
    }

    /**
     * Set callback run in the UI Thread
     * 
     * @param isCallbackRunInUIThread whether callbacks run in the UI thread
     */
    public void setCallbackRunInUIThread(boolean isCallbackRunInUIThread) {
        ProductChangeNotifier.setCallbackRunInUIThread(isCallbackRunInUIThread);
    }

    /**
     * Support only for bluetooth device.
     * 
     * @param support If support bluetooth working.
     */
    public void setSupportOnlyForBluetoothDevice(boolean support) {
        // This takes effect only if called before initSDKManager.
        this.isSupportOnlyForBluetoothDevice = support;
    }

    /**
     * Start connection to the connected product.
     */
    public boolean startConnectionToProduct() {
        // This notifies whenever the state is non-zero and a callback is set. The product passed
        // may still be null if no connection event has arrived yet. The method always returns
        // false.
        if (RegistrationState.value != 0 && sdkManagerCallback != null) {
            ProductChangeNotifier.notifyProductChanged(sdkManagerCallback, null, baseProduct);
        }
        return false;
    }

    /**
     * Stop connection to the connected product.
     */
    public void stopConnectionToProduct() {
        // This requires a context, so it must be called after initSDKManager and before destroy.
        // Unregistering here stops further product updates.
        getContext().stopService(flyForbidUpdateService);
        getContext().stopService(globalService);
        getContext().stopService(geoFileSyncService);
        EventBus.getDefault().unregister(this);
    }

    /**
     * This is used to upload archived SDK logs to the server.
     * 
     * @param callback The callback when uploading task is finished.
     */
    public void uploadArchivedLogs(DJICommonCallbacks.DJICompletionCallback callback) {
        DJISDKLogsEngine.getInstance().uploadArchivedLogs(callback);
    }
}
