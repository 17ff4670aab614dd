// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.util;

import dji.common.product.Model;
import dji.common.util.DJICommonCallbacks;
import java.util.concurrent.CountDownLatch;

public class Util {
    public static void cdlAwait(CountDownLatch a0, int a1) {}
    public static void cdlCountDown(CountDownLatch a0) {}
    public static boolean checkProductConnection(Model[] a0, DJICommonCallbacks.DJICompletionCallback a1) { return false; }
    public static Object getDefaultSetCallback(DJICommonCallbacks.DJICompletionCallback a0) { return null; }
}
