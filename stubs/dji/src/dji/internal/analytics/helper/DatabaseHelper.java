// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.analytics.helper;

import android.content.Context;

public class DatabaseHelper {
    public DatabaseHelper() {}
    public DatabaseHelper(Context a0, String a1) {}
    public boolean belowMemThreshold() { return false; }
    public long getDatabaseFileSize() { return 0; }
}
