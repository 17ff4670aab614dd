// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycGetFsAction {
    private static final DataFlycGetFsAction INSTANCE = new DataFlycGetFsAction();
    public static DataFlycGetFsAction getInstance() { return INSTANCE; }
    public void start(DataCallback a0) {}
}
