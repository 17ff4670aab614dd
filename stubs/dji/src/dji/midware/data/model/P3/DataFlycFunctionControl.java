// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycFunctionControl {
    private static final DataFlycFunctionControl INSTANCE = new DataFlycFunctionControl();
    public static DataFlycFunctionControl getInstance() { return INSTANCE; }
    public DataFlycFunctionControl setCommand(DataFlycFunctionControl.FLYC_COMMAND a0) { return this; }
    public void start(DataCallback a0) {}
    public enum FLYC_COMMAND {
        AUTO_FLY, AUTO_LANDING, Calibration, DropCalibration, DropGohome, DropLanding, DropTakeOff, ForceLanding, GOHOME, HOMEPOINT_LOC, START_MOTOR, STOP_MOTOR;
    }
}
