package dji.internal.countrycode;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Checks the device locale and time zone for consistency.
 * Every time zone put for a country is kept.
 */
public class TimeZoneResolver {
    /**
     * Mappings between country code format and TimeZone id formats.
     */
    private static final Map<String, Set<String>> countryToTimeZone = new HashMap<String, Set<String>>();

    private static void put(String country, String zone) {
        Set<String> zones = countryToTimeZone.get(country);
        if (zones == null) {
            zones = new HashSet<String>();
            countryToTimeZone.put(country, zones);
        }
        zones.add(zone);
    }

    static {
        // A later put for the same key is added to the earlier ones, so each country keeps all of
        // its zones below.
        put("US", "America/New_York");
        put("TH", "Asia/Bangkok");
        put("CN", "Asia/Chongqing");
        put("AE", "Asia/Dubai");
        put("CN", "Asia/Harbin");
        put("ID", "Asia/Jakarta");
        put("MO", "Asia/Macao");
        // Both Macao and Macau are kept for MO.
        put("MO", "Asia/Macau");
        put("KR", "Asia/Seoul");
        // Asia/Shanghai is kept along with Chongqing and Harbin.
        put("CN", "Asia/Shanghai");
        put("SG", "Asia/Singapore");
        put("TW", "Asia/Taipei");

        put("BR", "Brazil/Acre");
        put("BR", "Brazil/DeNoronha");
        put("BR", "Brazil/East");
        // Every Brazil zone above matches Brazil.
        put("BR", "Brazil/West");
        put("CA", "Canada/Atlantic");
        put("CA", "Canada/Central");
        put("CA", "Canada/East-Saskatchewan");
        put("CA", "Canada/Eastern");
        put("CA", "Canada/Mountain");
        put("CA", "Canada/Newfoundland");
        put("CA", "Canada/Pacific");
        put("CA", "Canada/Saskatchewan");
        // Every Canada zone above matches Canada.
        put("CA", "Canada/Yukon");
        put("GB", "Europe/London");
        put("RU", "Europe/Moscow");
        put("JP", "Japan");
        put("MX", "Mexico/BajaNorte");
        put("MX", "Mexico/BajaSur");
        // Every Mexico zone above matches Mexico.
        put("MX", "Mexico/General");
        // Kept along with Asia/Singapore, so both ids match SG.
        put("SG", "Singapore");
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
            return countryToTimeZone.get(country).contains(timeZoneId);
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
