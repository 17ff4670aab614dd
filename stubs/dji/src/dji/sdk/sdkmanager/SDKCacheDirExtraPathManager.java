// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.sdkmanager;

public class SDKCacheDirExtraPathManager {
    private static final SDKCacheDirExtraPathManager INSTANCE = new SDKCacheDirExtraPathManager();
    public static SDKCacheDirExtraPathManager getInstance() { return INSTANCE; }
    public String getThumbnailPath() { return null; }
}
