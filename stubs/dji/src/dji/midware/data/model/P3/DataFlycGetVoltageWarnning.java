// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycGetVoltageWarnning {
    private static final DataFlycGetVoltageWarnning INSTANCE = new DataFlycGetVoltageWarnning();
    public static DataFlycGetVoltageWarnning getInstance() { return INSTANCE; }
    public void setWarnningLevel(DataFlycGetVoltageWarnning.WarnningLevel a0) {}
    public void start(DataCallback a0) {}
    public enum WarnningLevel {
        First, Second;
    }
}
