// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.geofeature.flyforbid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FlyforbidUpdateService extends Service {
    public IBinder onBind(Intent a0) { return null; }
}
