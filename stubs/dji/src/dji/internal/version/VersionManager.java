// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.version;

import android.content.Context;

public class VersionManager {
    private static final VersionManager INSTANCE = new VersionManager();
    public void destroy() {}
    public static VersionManager getInstance() { return INSTANCE; }
    public void init(Context a0) {}
}
