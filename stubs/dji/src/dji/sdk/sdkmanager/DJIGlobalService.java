// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.sdkmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DJIGlobalService extends Service {
    public IBinder onBind(Intent a0) { return null; }
}
