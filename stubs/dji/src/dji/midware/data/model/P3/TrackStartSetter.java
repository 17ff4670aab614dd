// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class TrackStartSetter {
    public TrackStartSetter setMode(Object a0) { return this; }
    public TrackStartSetter setRect(float a0, float a1, float a2, float a3) { return this; }
    public TrackStartSetter setSequence(short a0) { return this; }
    public void start(DataCallback a0) {}
}
