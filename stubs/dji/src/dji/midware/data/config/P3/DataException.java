// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.config.P3;

public class DataException {
    public static Object NOT_SUPPORT_CURRENT_STATE;
    public static Object RETCODE_ERRVALUE;
    public Object getDomain() { return null; }
    public Object getMessage() { return null; }
}
