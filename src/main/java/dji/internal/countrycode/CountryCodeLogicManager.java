package dji.internal.countrycode;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import dji.common.util.CallbackUtils;
import dji.internal.network.FeatureFlagsFetcher;
import dji.log.DJILog;
import dji.midware.data.model.P3.DataOsdGetPushCommon;
import dji.midware.product.ProductTypeManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent.ResultCallback;
import dji.sdksharedlib.keys.ParamKeys;
import dji.sdksharedlib.value.ParamValue;
import dji.thirdparty.eventbus.EventBus;
import dji.thirdparty.rx.Observable;
import dji.thirdparty.rx.Subscription;
import dji.thirdparty.rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The manager class responsible for the client-side logic for fetching the
 * country code for a user.
 * <p>
 * When started, a timer fires every five seconds, up to MAX_RETRIES times, and tries to
 * fetch the country code from the network, the aircraft location and the mobile network.
 * The verified code of the highest priority source is committed to the aircraft;
 * a successful commit stops the retries.
 */
public class CountryCodeLogicManager {
    /**
     * Maximum number of retry ticks.
     */
    private static final int MAX_RETRIES = 20;
    /**
     * Tag for top level logging.
     */
    private static final String TAG = "CountryCodeLogicManager";
    /**
     * The country codes found so far, by source.
     */
    Map<CountryCodeSource, String> verifiedCodes;
    /**
     * The verification state of the country code of each source.
     */
    Map<CountryCodeSource, VerificationState> verificationStates;
    /**
     * The subscription to retryObservable.
     */
    private Subscription subscription;
    /**
     * Contains TimeZoneResolver instance.
     */
    private TimeZoneResolver timeZoneResolver;
    /**
     * Whether the drone is in the air or not.
     */
    private boolean airborne = false;
    /**
     * The GPS level from 0 (no signal)-5(full signal)
     * received from the event bus for the DataOsdGetPushCommon object.
     */
    private int gpsLevel = -1;
    /**
     * Whether the feature is enabled or not.
     */
    private boolean enabled = true;
    /**
     * Whether we are waiting for a response.
     * This prevents timers from submitting a second request.
     */
    boolean requestPending = false;

    /**
     * Registration here lets onEventBackgroundThread receive OSD pushes; the isRegistered check
     * keeps a second register call from being made.
     */
    private CountryCodeLogicManager() {
        //Register with Eventbus if not already
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //Init CountryCodes
        verifiedCodes = new HashMap<>();
        verificationStates = new HashMap<>();
    }

    /**
     * Maps gpsNum to gpsLevel.
     * Returns 0 if no signal,
     * Else (1,5) depending on the number of satellites reported by the drone.
     *
     * @param gpsNum The current number of gps satellites
     * @return The map from 0 to 5
     */
    private int gpsNumToLevel(int gpsNum) {
        int gpsLevelOut;

        // Worked mapping: 0 or 50 and up give 0, up to 7 give 1, 8 to 10 give 2 to 4, 11 to 49
        // give 5.
        if (gpsNum == 0 || gpsNum >= 50) {
            gpsLevelOut = 0;
        } else if (gpsNum <= 7) {
            gpsLevelOut = 1;
        } else if (gpsNum > 10) {
            gpsLevelOut = 5;
        } else {
            gpsLevelOut = gpsNum - 6;
        }

        return gpsLevelOut;
    }

    /**
     * Requests the country code from every source that has no code yet,
     * and commits the known codes for the others.
     *
     * @param context the context used for the mobile network lookup
     */
    synchronized void fetchCountryCode(Context context) {
        //If the country code is empty, reset
        if (TextUtils.isEmpty(countryCode)) {
            reset();
        }

        // With a null context no source is queried on this tick, but the timer keeps ticking.
        if (null == context) {
            DJILog.d(TAG, "Context is null!");
        } else {
            //Check to see if we already have an IP country code
            if (!verifiedCodes.containsKey(CountryCodeSource.IP)) {
                // Each source that already holds a code triggers a commit with no listener instead
                // of a new lookup, so one tick may commit up to three times.
                requestCountryCodeFromNetwork(new GpsCountryListener(this));
            } else {
                commitCountryCode(null);
            }

            //Try to Get from GPS
            if (!verifiedCodes.containsKey(CountryCodeSource.GPS)) {
                // The location lookup is skipped silently below GPS level 3, including before any
                // OSD push arrives.
                if (hasEnoughGpsSignal()) {
                    requestCountryCodeFromLocation(new GpsCountryFallback(this));
                }
            } else {
                commitCountryCode(null);
            }

            //Try to get from the mobile network
            if (!verifiedCodes.containsKey(CountryCodeSource.MCC)) {
                // The SIM lookup runs synchronously on every tick until an MCC code is stored.
                getCountryCodeFromSim(context, new MccListener(this));
            } else {
                commitCountryCode(null);
            }
        }
    }

    /**
     * Restarts the subscription to retryObservable.
     */
    private synchronized void subscribeRetry() {
        // Dropping a live subscription keeps repeated start calls from running two timers, and the
        // new one restarts the count of MAX_RETRIES ticks.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        subscription = retryObservable.subscribe();
    }

    /**
     * Unsubscribes from the periodic retry to get the country code.
     */
    final synchronized void unsubscribeRetry() {
        // Does nothing when there is no subscription or it has already ended.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Whether a test drone is airborne, in which case its results are discarded.
     *
     * @return True if it is an airborne test drone, False Otherwise.
     */
    private boolean isAirborneTest() {
        return airborne && isTestDrone();
    }

    public static CountryCodeLogicManager getInstance() {
        // Instance is created on the first call, by class initialization of LazyHolder2.
        return LazyHolder2.instance;
    }

    /**
     * Is the current aircraft being used is a test drone
     * based on the <code>ProductTypeManager</code>.
     *
     * @return True if the drone is a test drone
     */
    private boolean isTestDrone() {
        return isTest3Type();
    }

    /**
     * Is the current type a test 3 implementation.
     *
     * @return True if the product type is Test3Type
     */
    private boolean isTest3Type() {
        ProductTypeManager.ProductType type = ProductTypeManager.getInstance().getProductType();
        // A null product type counts as not being a test drone.
        if (type != null) {
            return type == ProductTypeManager.ProductType.Test3Type;
        } else {
            return false;
        }
    }

    /**
     * For these three types the GPS level is always derived from the satellite count, whatever the
     * flight controller version.
     */
    private boolean isSupportedDroneType() {
        DataOsdGetPushCommon.DroneType droneType =
                DataOsdGetPushCommon.getInstance().getDroneType();
        return droneType == DataOsdGetPushCommon.DroneType.A2
                || droneType == DataOsdGetPushCommon.DroneType.WKM
                || droneType == DataOsdGetPushCommon.DroneType.NAZA;
    }

    /**
     * Returns internal GPS level number.
     * This number is between 1-5 normally, 0 if not having enough signal,
     * and -1 if no level has been received yet.
     *
     * @return Current GPS level
     */
    private int getGpsLevel() {
        return this.gpsLevel;
    }

    /**
     * Unsubscribes from the EventBus and stops the retry.
     */
    public void stop() {
        //Unregister if necessary from EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            // Once unregistered, airborne and gpsLevel keep their last pushed values.
            EventBus.getDefault().unregister(this);
        }

        unsubscribeRetry();
    }

    /**
     * Enables the feature and starts the periodic retry.
     *
     * @param context the context in which to start
     */
    public void start(Context context) {
        //Re-enable features
        enabled = true;

        //Register with Eventbus if not already
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The observable is built once and reused, so the context given to the first start is the
        // one every later tick uses.
        if (null == retryObservable) {
            // Each tick waits 5 s and runs one fetch, then repeat starts a new timer; take ends it
            // after 20 ticks, about 100 s after subscribing.
            retryObservable = Observable.timer(5, TimeUnit.SECONDS, Schedulers.newThread())
                    .flatMap(new RetryTrigger(this, context)).repeat().take(MAX_RETRIES);
        }
        subscribeRetry();
    }

    public synchronized void requestCountryCodeFromNetwork(ResultCallback mainListener) {

        // Only one lookup, by network or by location, may be in flight; a disabled or busy manager
        // fails the listener at once.
        if (enabled && !requestPending) {
            //Update Country Code
            requestPending = true;
            // requestPending is cleared only by the lookup callback, on success or failure.
            FeatureFlagsFetcher.getInstance().requestCountryCode(new IpLookupCallback(this, mainListener));
        } else {
            CallbackUtils.onFailure(mainListener);
        }
    }

    /**
     * Enables or disables the feature.
     */
    public synchronized void setEnabled(boolean isEnabled) {
        // Disabling does not stop the timer; ticks keep running but lookups fail at once until
        // start re-enables.
        enabled = isEnabled;
    }

    /**
     * Gets the country code of the current mobile network via the Android TelephonyManager.
     *
     * @param context
     * @param listener
     * @return True if a country code was found
     */
    public boolean getCountryCodeFromSim(Context context, ResultCallback listener) {
        boolean success = true;

        if (enabled) {
            // Android returns a lowercase two-letter code here, which may be empty.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = tm.getNetworkCountryIso();

            //If a result, pass it along and return
            if (!TextUtils.isEmpty(countryCode)) {
                // The listener is called before this method returns, on the caller's thread.
                CallbackUtils.onSuccess(listener, countryCode);
            } else {
                //Bad Return
                CallbackUtils.onFailure(listener);
                success = false;
            }
        } else {
            //If not enabled
            CallbackUtils.onFailure(listener);
            success = false;
        }

        return success;
    }

    /**
     * Currently does nothing.
     */
    public void reset() {

    }

    /**
     * Retrieves the country code from the aircraft's last known GPS location.
     *
     * @param listener
     */
    public synchronized void requestCountryCodeFromLocation(ResultCallback listener) {
        if (enabled && !requestPending) {
            //Latitude and Longitude
            DJISDKCache cache = DJISDKCache.getInstance();
            // Missing cache values leave latitude or longitude at 0.
            double latitude = 0;
            ParamValue latDangerVal = cache.getAvailableValue(ParamKeys
                    .createAircraftKey("AircraftLocationLatitude"));
            if (null != latDangerVal) {
                // The cast assumes the cached value holds a Double.
                latitude = (double) latDangerVal.getData();
            }
            double longitude = 0;
            ParamValue longDangerVal = cache.getAvailableValue(ParamKeys
                    .createAircraftKey("AircraftLocationLongitude"));
            if (null != longDangerVal) {
                longitude = (double) longDangerVal.getData();
            }

            //Check For Lock here
            boolean hasGPSLock = hasEnoughGpsSignal();
            // Without enough GPS signal no request is made and the listener is not called at all.
            if (!hasGPSLock) {
                //No GPS Lock, don't call
            } else {
                //Update Country Code
                requestPending = true;
                FeatureFlagsFetcher.getInstance().requestCountryCodeByLocation(latitude, longitude, new LocationLookupCallback(this, listener));
            }
        } else {
            //Invalid Request
            CallbackUtils.onFailure(listener);
        }
    }

    /**
     * Commits the countryCode to the aircraft via <code>DJISDKCache</code>.
     * Uses the first verified value of verifiedCodes in source priority order.
     *
     * @param listener
     */
    public synchronized void commitCountryCode(ResultCallback listener) {
        //Results of an airborne test drone are discarded
        if (isAirborneTest()) {
            // Results of an airborne test drone are discarded and the listener gets a failure.
            CallbackUtils.onFailure(listener);
            return;
        }


        // values() runs in declaration order GPS, MCC, IP, which is descending priority; if GPS
        // and MCC are both verified, the GPS code is committed.
        for (CountryCodeSource source: CountryCodeSource .values()) {
            //If we have an entry
            if (verifiedCodes.containsKey(source)) {
                String code = verifiedCodes.get(source);
                VerificationState state = verificationStates.get(source);

                // Empty codes and codes in any state other than VERIFIED are skipped.
                if (!TextUtils.isEmpty(code) && state == VerificationState.VERIFIED) {
                    DJISDKCache mCache = DJISDKCache.getInstance();
                    // The write is asynchronous; CountryCodeCommitCallback stops the retries once
                    // it succeeds.
                    mCache.setValue(ParamKeys.createWiFiKey("WiFiCountryCode"), code, new CountryCodeCommitCallback
                            (this, listener, code));
                    // At most one code is committed per call; with no verified code the listener
                    // is never called.
                    return;
                }
            }
        }
    }

    /**
     * Whether the latest <code>DataOsdGetPushCommon</code> reported enough gps signal
     * to be used or not.
     *
     * @return True if the gps signal is good
     */
    public boolean hasEnoughGpsSignal() {
        // For a level derived from satellites this needs at least 9 satellites; the initial -1
        // never passes.
        return getGpsLevel() >= 3;
    }

    /**
     * Is the drone the air or not.
     *
     * @return True if drone is airborne
     * False Otherwise
     */
    public boolean isAirborne() {
        return airborne;
    }

    /**
     * Updates the airborne state and the GPS level from the pushed OSD data.
     *
     * @param msg
     */
    public void onEventBackgroundThread(DataOsdGetPushCommon msg) {
        //groundOrSky() reports 2 when the aircraft is in the air
        boolean isInAir = msg.groundOrSky() == 2;
        boolean isMotorUp = msg.isMotorUp();
        // Airborne only when the aircraft reports it is in the air and its motors are up.
        airborne = isInAir && isMotorUp;

        //Flight controller versions 6 and up report the GPS level directly, except for A2, WKM and NAZA
        if (DataOsdGetPushCommon.getInstance().getFlycVersion() >= 6 && !isSupportedDroneType()) {
            gpsLevel = msg.getGpsLevel();
        }
        //Otherwise the level is derived from the number of satellites
        else {
            int gpsNum = msg.getGpsNum();
            // Negative counts fall into the up-to-7 branch and give level 1.
            gpsLevel = gpsNumToLevel(gpsNum);
        }
    }

    /**
     * When this observable is subscribed to, it tries to fetch the country code every five seconds, up to 20 times.
     */
    private Observable retryObservable;

    /**
     * Holds a LazyHolder singleton.
     */
    private static final class LazyHolder {
        private static CountryCodeLogicManager instance = new CountryCodeLogicManager();
    }

    /**
     * The last country code that was fully verified.
     */
    private String countryCode;

    /**
     * For Singleton Holder Pattern.
     */
    private static class LazyHolder2 {
        /**
         * Instance created on first access of this holder class.
         */
        private static final CountryCodeLogicManager instance = new CountryCodeLogicManager();
    }
}
