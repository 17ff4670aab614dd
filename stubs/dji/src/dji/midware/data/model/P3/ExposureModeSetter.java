// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class ExposureModeSetter {
    public ExposureModeSetter setExposureMode(int a0) { return this; }
    public void start(DataCallback a0) {}
    public enum ExposureMode {
        P;
        public int value() { return ordinal(); }
    }
}
