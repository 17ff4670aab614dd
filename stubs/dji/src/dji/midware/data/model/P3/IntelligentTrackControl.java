// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class IntelligentTrackControl {
    private static final IntelligentTrackControl INSTANCE = new IntelligentTrackControl();
    public static IntelligentTrackControl getInstance() { return INSTANCE; }
    public IntelligentTrackControl setEnabled(boolean a0) { return this; }
    public void start(DataCallback a0) {}
}
