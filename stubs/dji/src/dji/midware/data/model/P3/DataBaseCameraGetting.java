// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataBaseCameraGetting {
    public Object getValue() { return null; }
}
