// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.log;

public class DJILogHelper {
    private static final DJILogHelper INSTANCE = new DJILogHelper();
    public void LOGD(String a0, String a1, boolean a2, boolean a3) {}
    public void closeLog() {}
    public static DJILogHelper getInstance() { return INSTANCE; }
}
