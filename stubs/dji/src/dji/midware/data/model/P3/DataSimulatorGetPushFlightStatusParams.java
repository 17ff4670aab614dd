// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataSimulatorGetPushFlightStatusParams {
    public Object getResult() { return null; }
    public boolean hasMotorTurnedOn() { return false; }
    public boolean isInTheAir() { return false; }
}
