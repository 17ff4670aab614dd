package dji.internal.countrycode;

import dji.common.error.DJIError;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent.ResultCallback;

/**
 * Fallback listener implementation for country code by gps.
 */
class GpsCountryFallback implements ResultCallback {
    /**
     * Reference to the manager.
     */
    final CountryCodeLogicManager manager;

    /**
     * Build.
     *
     * @param manager
     */
    GpsCountryFallback(CountryCodeLogicManager manager) {
        this.manager = manager;
    }

    /**
     * Called back on success.
     *
     * @param result Not typed
     */
    @Override
    public void onSuccess(Object result) {
        //Update Our Internal Representations
        manager.verifiedCodes.put(CountryCodeSource.GPS, (String) result);
        // Once stored under GPS, later ticks commit this code instead of requesting a location
        // lookup again.
        manager.verificationStates.put(CountryCodeSource.GPS, VerificationState.VERIFIED);

        //Commit the verified code
        manager.commitCountryCode(null);
    }

    /**
     * Nothing is stored on failure, so the next tick requests again.
     */
    @Override
    public void onFails(DJIError djiError) {
        //TODO: Handle Error
    }
}
