// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.log;

public class DJILog {
    public static Object d(String a0, String a1) { return null; }
    public static Object d(String a0, String a1, boolean a2, boolean a3) { return null; }
    public static void e(String a0, String a1) {}
    public static void i(String a0, String a1) {}
}
