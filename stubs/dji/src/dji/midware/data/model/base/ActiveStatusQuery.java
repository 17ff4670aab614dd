// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.base;

import dji.midware.callback.DataCallback;

public class ActiveStatusQuery {
    public ActiveStatusQuery setDeviceType(Object a0) { return this; }
    public void start(DataCallback a0) {}
}
