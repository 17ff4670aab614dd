// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.airlink;

public class DJISignalInformation {
    public DJISignalInformation() {}
    public DJISignalInformation(int a0, int a1) {}
}
