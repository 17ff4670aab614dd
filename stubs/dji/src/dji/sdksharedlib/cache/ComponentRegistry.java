// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.cache;

public class ComponentRegistry {
    public static Object getValue(String a0) { return null; }
    public static boolean toBoolean(Object a0) { return false; }
    public static int toInt(Object a0) { return 0; }
}
