package dji.internal.countrycode;

/**
 * Verification state of a country code.
 */
public enum VerificationState {
    /**
     * Only VERIFIED codes are committed; INIT and DONE are skipped.
     */
    INIT,
    VERIFIED,
    DONE
}
