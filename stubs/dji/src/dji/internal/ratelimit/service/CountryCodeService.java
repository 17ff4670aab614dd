// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.ratelimit.service;

import android.content.Context;

public class CountryCodeService {
    private static final CountryCodeService INSTANCE = new CountryCodeService();
    public static CountryCodeService getInstance() { return INSTANCE; }
    public Object start(Context a0) { return null; }
    public void stop() {}
}
