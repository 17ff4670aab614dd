package dji.internal.countrycode;

import android.text.TextUtils;

import dji.common.util.CallbackUtils;
import dji.internal.network.callback.NetworkCallback;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent.ResultCallback;

/**
 * Turns a network result into a ResultCallback call and always frees the manager's pending slot.
 */
class IpLookupCallback implements NetworkCallback {
    final CountryCodeLogicManager manager;
    final ResultCallback callback;

    IpLookupCallback(CountryCodeLogicManager manager, ResultCallback callback) {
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
                    // Only the country code string is passed on; the response's code and message
                    // do not affect the outcome.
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
