// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycStopIoc {
    private static final DataFlycStopIoc INSTANCE = new DataFlycStopIoc();
    public static DataFlycStopIoc getInstance() { return INSTANCE; }
    public int getResult() { return 0; }
    public void start(DataCallback a0) {}
}
