// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public class DJILocationCoordinate2D {
    public DJILocationCoordinate2D() {}
    public DJILocationCoordinate2D(double a0, double a1) {}
    public double getLatitude() { return 0; }
    public double getLongitude() { return 0; }
}
