// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.sdklogs;

import dji.common.util.DJICommonCallbacks;
import dji.internal.network.DJIFeatureFlags;

public class DJISDKLogsEngine {
    private static final DJISDKLogsEngine INSTANCE = new DJISDKLogsEngine();
    public String archiveLogs(DJICommonCallbacks.DJICompletionCallback a0) { return null; }
    public void destroy() {}
    public static DJISDKLogsEngine getInstance() { return INSTANCE; }
    public void updateConfigBasedOnFlags(DJIFeatureFlags a0) {}
    public void uploadArchivedLogs(DJICommonCallbacks.DJICompletionCallback a0) {}
}
