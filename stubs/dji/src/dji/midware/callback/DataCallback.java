// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.callback;

import dji.midware.data.config.P3.DataException;

public interface DataCallback {
    void onFailure(DataException a0);
    void onSuccess(Object a0);
}
