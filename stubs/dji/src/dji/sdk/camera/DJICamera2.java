// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.camera;

import dji.common.error.DJIError;
import dji.common.util.DJICommonCallbacks;

public class DJICamera2 {
    public static DJICommonCallbacks.DJICompletionCallback pendingCallback;
    public static DJIError pendingResult;
}
