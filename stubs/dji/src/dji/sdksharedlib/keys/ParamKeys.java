// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.keys;

public class ParamKeys {
    public static ParamKey createAircraftKey(String a0) { return null; }
    public static <T> T createKey(String a0) { return null; }
    public static <T> T createWiFiKey(String a0) { return null; }
    public static Object getListeningKey(String a0) { return null; }
    public static dji.sdksharedlib.keypath.ParamKey getValueKey(String a0) { return null; }
    public static Object key(String a0) { return null; }
    public static String keyFor(String a0) { return null; }
}
