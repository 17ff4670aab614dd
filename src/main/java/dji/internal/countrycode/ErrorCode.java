package dji.internal.countrycode;

/**
 * Error code definitions.
 */
public enum ErrorCode {

    /**
     * All was ok
     */
    NO_ERROR(0),

    /**
     * Service unavailable.
     */
    UNAVAILABLE(100),

    /**
     * Parameter error.
     */
    PARAM_ERROR(101);

    /**
     * The code.
     */
    private int code;

    /**
     * Builder.
     *
     * @param code
     */
    ErrorCode(int code) {
        // NO_ERROR is 0 and failure codes start at 100.
        this.code = code;
    }

    /**
     * Accessor for code.
     *
     * @return the code
     */
    public final int getCode() {
        return code;
    }
}
