package dji.internal.countrycode;

import android.text.TextUtils;

import dji.common.util.CallbackUtils;
import dji.internal.network.callback.NetworkCallback;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent.ResultCallback;

/**
 * Another instance of this class would be created for every request to the API.
 * Passes a valid country code on to the callback.
 *
 * @see NetworkCallback
 * @see ResultCallback
 */
class LocationLookupCallback implements NetworkCallback {
    /**
     * For access to package fields.
     */
    final CountryCodeLogicManager manager;
    /**
     * Callback.
     */
    final ResultCallback callback;

    /**
     * A new instance is created for each location request, so it needs no reset between requests.
     */
    LocationLookupCallback(CountryCodeLogicManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onFailure() {
        // Cleared before the listener runs so the listener or the next tick can start another
        // lookup.
        manager.requestPending = false;
        CallbackUtils.onFailure(callback);
    }

    @Override
    public void onSuccess(Object result) {
        //Update our internal representation
        boolean success = false;
        // Cleared before the result is inspected, so a malformed response still frees the slot.
        manager.requestPending = false;
        //If we have a real result
        if (null != result && result instanceof LookupResponse) {
            CountryInfo ciObj = ((LookupResponse) result).getCountryInfo();
            if (null != ciObj) {
                //If we have a good code, pass it along back to the caller
                String countryCode = ciObj.getCountryCode();
                if (!TextUtils.isEmpty(countryCode)) {
                    // Only a non-empty code reaches the listener; an empty or missing one becomes
                    // a failure.
                    CallbackUtils.onSuccess(callback, countryCode);
                    success = true;
                }
            }
        }

        //If we reach here, something went wrong
        if (!success) {
            //Bad Return
            CallbackUtils.onFailure(callback);
        }
    }
}
