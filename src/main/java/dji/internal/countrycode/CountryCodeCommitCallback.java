package dji.internal.countrycode;

import dji.common.error.DJIError;
import dji.common.util.CallbackUtils;
import dji.log.DJILog;
import dji.sdksharedlib.callback.SetValueCallback;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent.ResultCallback;

/**
 * Implementation To Handle Commitment of the Country Code
 * via <code>DJISDKCache.getInstance().setValue</code>.
 * <p>
 * Set Value Callback
 */
class CountryCodeCommitCallback implements SetValueCallback {
    /**
     * Reference to the manager.
     */
    final CountryCodeLogicManager manager;
    /**
     * Reference to the consumer callback.
     */
    final ResultCallback callback;
    /**
     * The country code, if we succeed, that we sent.
     */

    final String countryCode;

    /**
     * Constructor.
     *
     * @param manager
     * @param callback
     * @param countryCode
     */
    CountryCodeCommitCallback(CountryCodeLogicManager manager, ResultCallback callback, String countryCode) {
        this.manager = manager;
        this.callback = callback;
        // The code sent to the aircraft, reported to the listener only on success.
        this.countryCode = countryCode;
    }

    /**
     * Called on failure.
     *
     * @param error the error
     */
    @Override
    public void onFails(DJIError error) {
        //Just indicate failure to caller
        DJILog.d("CountryCodeLogicManager", "ERROR: " + error.getDescription());
        // Failure leaves the timer running, so a later tick commits the stored code again.
        CallbackUtils.onFailure(callback);
    }

    /**
     * Called on success.
     */
    @Override
    public void onSuccess() {
        //Stop retrying
        manager.unsubscribeRetry();

        //Log
        CallbackUtils.onSuccess(callback, countryCode);
        // Reached after the retries are stopped; the listener is null when the commit came from a
        // tick.
        DJILog.d("CountryCodeLogicManager", "Successfully commit CountryCode" + countryCode);
    }
}
