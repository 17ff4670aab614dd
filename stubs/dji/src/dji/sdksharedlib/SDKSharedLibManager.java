// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib;

import android.content.Context;

public class SDKSharedLibManager {
    private static final SDKSharedLibManager INSTANCE = new SDKSharedLibManager();
    public static SDKSharedLibManager getInstance() { return INSTANCE; }
    public void init(Context a0) {}
}
