// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.interfaces;

import dji.midware.data.config.P3.Ccode;

public interface CallbackReceiver {
    void onFailure(Ccode a0);
    void onReceive(Object a0);
}
