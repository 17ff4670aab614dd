// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public class DJISimulatorInitializationData {
    public Object latitude;
    public Object longitude;
    public int numOfSatellites;
    public int simulationStateUpdateFrequency;
}
