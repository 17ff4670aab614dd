package dji.internal.countrycode;

import dji.thirdparty.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * POJO used to deserialize a lookup's JSON response.
 */
public class LookupResponse implements Serializable {

    /**
     * Response code.
     */
    private int code;

    /**
     * Holds the message of the response from the lookup.
     */
    private String message;

    /**
     * The information about the country identified by the lookup.
     */
    private CountryInfo countryInfo;

    /**
     * The extra message supplied by the lookup, if any.
     */
    @SerializedName("extra_msg")
    private String extraMessage;

    /**
     * Public code accessor.
     *
     * @return The code
     */
    public int getCode() {
        // Gson sets the fields directly, so the class has no setters.
        return code;
    }

    /**
     * Public message accessor.
     *
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Public country accessor.
     *
     * @return The country information
     */
    public CountryInfo getCountryInfo() {
        // Null when the JSON has no country info; both lookup callbacks then report failure.
        return countryInfo;
    }

    /**
     * Public extra message accessor.
     *
     * @return The extra message
     */
    public String getExtraMessage() {
        // Filled from the JSON key extra_msg; the other fields map by their own names.
        return extraMessage;
    }
}
