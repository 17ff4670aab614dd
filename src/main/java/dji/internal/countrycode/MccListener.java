package dji.internal.countrycode;

import android.text.TextUtils;

import dji.common.error.DJIError;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent.ResultCallback;

/**
 * Listener implementation to handle mcc.
 */
class MccListener implements ResultCallback {
    /**
     * Reference to the manager.
     */
    final CountryCodeLogicManager manager;

    /**
     * Build.
     *
     * @param manager
     */
    MccListener(CountryCodeLogicManager manager) {
        this.manager = manager;
    }

    /**
     * Called back on success.
     *
     * @param result Not typed
     */
    @Override
    public void onSuccess(Object result) {
        String countryCode = (String) result;
        // An empty code is ignored, so the next tick asks the mobile network again.
        if (!TextUtils.isEmpty(countryCode)) {
            //Update Our Internal Representations
            manager.verifiedCodes.put(CountryCodeSource.MCC, countryCode);
            // MCC ranks below GPS, so a stored GPS code still wins at commit time.
            manager.verificationStates.put(CountryCodeSource.MCC, VerificationState.VERIFIED);

            //Commit the verified code
            manager.commitCountryCode(null);
        }
    }

    /**
     * Nothing is stored on failure, so the next tick asks again.
     */
    @Override
    public void onFails(DJIError djiError) {
        //TODO: Handle Error
    }
}
