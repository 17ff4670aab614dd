// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class VoltageWarningSetter {
    private static final VoltageWarningSetter INSTANCE = new VoltageWarningSetter();
    public static VoltageWarningSetter getInstance() { return INSTANCE; }
    public void setFirstLevelFlag(boolean a0) {}
    public void setSecondLevelFlag(boolean a0) {}
    public void setThreshold(int a0) {}
    public void setWarningLevel(DataFlycGetVoltageWarnning.WarnningLevel a0) {}
    public void start(DataCallback a0) {}
}
