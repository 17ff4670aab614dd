// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.util;

public class LatchHelper {
    private static final LatchHelper INSTANCE = new LatchHelper();
    public void countDownLatch() {}
    public static LatchHelper getInstance() { return INSTANCE; }
    public void setUpLatch(int a0) {}
    public void waitForLatch(long a0) {}
}
