// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycActiveStatus {
    private static final DataFlycActiveStatus INSTANCE = new DataFlycActiveStatus();
    private int version;
    public static DataFlycActiveStatus getInstance() { return INSTANCE; }
    public int getVersion() { return version; }
    public DataFlycActiveStatus setType(Object a0) { return this; }
    public DataFlycActiveStatus setVersion(int version) { this.version = version; return this; }
    public void start(DataCallback a0) {}
}
