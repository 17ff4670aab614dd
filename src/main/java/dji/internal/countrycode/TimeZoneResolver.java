package dji.internal.countrycode;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Checks the device locale and time zone for consistency.
 * Every time zone put for a country is kept.
 */
public class TimeZoneResolver {
    /**
     * Mappings between country code format and TimeZone id formats.
     */
    private static final Map<String, String> countryToTimeZone =
            new HashMap<String, String>() {
                @Override
                public String put(String key, String value) {
                    String zones = get(key);
                    return super.put(key, zones == null ? value : zones + "," + value);
                }
            };

    static {
        // A later put for the same key is added to the earlier ones, so each country keeps all of
        // its zones below.
        countryToTimeZone.put("US", "America/New_York");
        countryToTimeZone.put("TH", "Asia/Bangkok");
        countryToTimeZone.put("CN", "Asia/Chongqing");
        countryToTimeZone.put("AE", "Asia/Dubai");
        countryToTimeZone.put("CN", "Asia/Harbin");
        countryToTimeZone.put("ID", "Asia/Jakarta");
        countryToTimeZone.put("MO", "Asia/Macao");
        // Both Macao and Macau are kept for MO.
        countryToTimeZone.put("MO", "Asia/Macau");
        countryToTimeZone.put("KR", "Asia/Seoul");
        // Asia/Shanghai is kept along with Chongqing and Harbin.
        countryToTimeZone.put("CN", "Asia/Shanghai");
        countryToTimeZone.put("SG", "Asia/Singapore");
        countryToTimeZone.put("TW", "Asia/Taipei");

        countryToTimeZone.put("BR", "Brazil/Acre");
        countryToTimeZone.put("BR", "Brazil/DeNoronha");
        countryToTimeZone.put("BR", "Brazil/East");
        // Every Brazil zone above matches Brazil.
        countryToTimeZone.put("BR", "Brazil/West");
        countryToTimeZone.put("CA", "Canada/Atlantic");
        countryToTimeZone.put("CA", "Canada/Central");
        countryToTimeZone.put("CA", "Canada/East-Saskatchewan");
        countryToTimeZone.put("CA", "Canada/Eastern");
        countryToTimeZone.put("CA", "Canada/Mountain");
        countryToTimeZone.put("CA", "Canada/Newfoundland");
        countryToTimeZone.put("CA", "Canada/Pacific");
        countryToTimeZone.put("CA", "Canada/Saskatchewan");
        // Every Canada zone above matches Canada.
        countryToTimeZone.put("CA", "Canada/Yukon");
        countryToTimeZone.put("GB", "Europe/London");
        countryToTimeZone.put("RU", "Europe/Moscow");
        countryToTimeZone.put("JP", "Japan");
        countryToTimeZone.put("MX", "Mexico/BajaNorte");
        countryToTimeZone.put("MX", "Mexico/BajaSur");
        // Every Mexico zone above matches Mexico.
        countryToTimeZone.put("MX", "Mexico/General");
        // Kept along with Asia/Singapore, so both ids match SG.
        countryToTimeZone.put("SG", "Singapore");
    }

    /**
     * Grabs the time zone id that this class is running on.
     *
     * @return Time zone string
     */
    String getTimeZoneId() {
        // Reads the default time zone each call, so a change on the device shows up on the next
        // check.
        return TimeZone.getDefault().getID();
    }

    /**
     * Grabs the mobile country code.
     *
     * @param context the context to use
     * @return The MCC or null if no network operator
     */
    String getMobileCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string starts with the three MCC digits followed by the network code, and
        // may be empty.
        String networkOperator = tm.getNetworkOperator();

        String mcc = null;

        //The MCC is the first three digits of the network operator, converted to int and back to drop leading zeros
        if (!TextUtils.isEmpty(networkOperator)) {
            // For example "310260" gives "310" and "001xx" gives "1"; fewer than three characters
            // or non-digits throw instead.
            String mccText = String.valueOf(Integer.parseInt(networkOperator.substring(0, 3)));
            mcc = mccText;
        }

        return mcc;
    }

    /**
     * Check whether the country matches with locale based on language, current country.
     *
     * @param currenctMobileCountryCode the current mobile country code to try to match with
     * @param context              the context to substitute on
     * @return true if the code is non-empty and the locale is consistent
     */
    boolean matchesLocale(String currenctMobileCountryCode, Context context) {
        // Only emptiness of the code is checked; the result comes from locale and time zone alone.
        if (TextUtils.isEmpty(currenctMobileCountryCode) || currenctMobileCountryCode.length() <= 0) {
            return false;
        } else {
            return isConsistent(getCountry(context), getLanguage(context), getTimeZoneId());
        }
    }

    /**
     * Checks that language and country non-empty.
     *
     * @param language the language input
     * @param country  the country input
     * @return true if both have a value
     */
    boolean hasBothValues(String language, String country) {
        return !TextUtils.isEmpty(language) && !TextUtils.isEmpty(country);
    }

    /**
     * Checks that country, language, and time zone id match.
     *
     * @param country    country string
     * @param language   language string
     * @param timeZoneId time zone string
     * @return true if all values are consistent with their matching category
     */
    boolean isConsistent(String country, String language, String timeZoneId) {
        // True only when the locale country is a mapped key and the device zone equals one of its
        // kept zones; "US" with America/Chicago gives false.
        return !TextUtils.isEmpty(country) && !TextUtils.isEmpty(language) && !TextUtils.isEmpty(timeZoneId) &&
                hasBothValues(language, country) &&
                isTimeZoneForCountry(timeZoneId, country);
    }

    /**
     * Gets country.
     *
     * @param context is android.content.Context
     * @return the country string
     */
    String getCountry(Context context) {
        // Locale country is an uppercase code or empty, matching the uppercase keys of the map.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * @param timeZoneId is a TimeZone id, it can be retrieved
     *                   from  <code> TimeZone.getDefault().getID();</code>
     *                   .
     * @param country    is a two letter ISO country code
     *                   .
     * @return is  true if the  timeZoneId matches the country's timezone.
     */
    boolean isTimeZoneForCountry(String timeZoneId, String country) {
        if (!TextUtils.isEmpty(timeZoneId) && !TextUtils.isEmpty(country) && countryToTimeZone.containsKey(country)) {
            // Exact, case-sensitive comparison of zone ids.
            return Arrays.asList(countryToTimeZone.get(country).split(",")).contains(timeZoneId);
        }
        return false;
    }

    /**
     * Gets language.
     *
     * @param context the context for checking the locale
     * @return the language string
     */
    String getLanguage(Context context) {
        // The language is only checked for being non-empty.
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
