// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class PicStyleSetter {
    public void setParams(byte[] a0) {}
    public void start(DataCallback a0) {}
}
