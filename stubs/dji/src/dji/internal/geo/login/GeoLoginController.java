// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.geo.login;

import android.content.Context;

public class GeoLoginController {
    private static final GeoLoginController INSTANCE = new GeoLoginController();
    public void destroy() {}
    public static GeoLoginController getInstance() { return INSTANCE; }
    public void init(Context a0) {}
}
