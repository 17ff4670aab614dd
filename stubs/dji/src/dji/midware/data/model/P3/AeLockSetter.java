// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class AeLockSetter {
    private static final AeLockSetter INSTANCE = new AeLockSetter();
    public static AeLockSetter getInstance() { return INSTANCE; }
    public AeLockSetter setLock(boolean a0) { return this; }
    public void start(DataCallback a0) {}
}
