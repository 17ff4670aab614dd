// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public class DJIIMUState {
    public DJIIMUState() {}
    public DJIIMUState(int a0) {}
    public DJIIMUState[] getSubIMUState() { return null; }
    public void setAcceleratorState(DJIIMUSensorState a0) {}
    public void setCalibrationProgress(int a0) {}
    public void setCalibrationStatus(DJIIMUCalibrationStatus a0) {}
    public void setGyroscopeState(DJIIMUSensorState a0) {}
    public void setImuID(int a0) {}
    public void setIsConnected(boolean a0) {}
    public void setMultiSideCalibrationType(boolean a0) {}
}
