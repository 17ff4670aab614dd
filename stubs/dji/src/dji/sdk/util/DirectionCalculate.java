// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.util;

public class DirectionCalculate {
    public static void updateGimbalParam(float a0, float a1, float a2) {}
}
