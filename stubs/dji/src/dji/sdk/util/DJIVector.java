// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.util;

public class DJIVector {
    public DJIVector() {}
    public DJIVector(Object a0, Object a1, Object a2) {}
}
