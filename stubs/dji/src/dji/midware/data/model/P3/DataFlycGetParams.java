// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycGetParams {
    private static final DataFlycGetParams INSTANCE = new DataFlycGetParams();
    public static DataFlycGetParams getInstance() { return INSTANCE; }
    public DataFlycGetParams setInfos(String[] a0) { return this; }
    public void start(DataCallback a0) {}
}
