// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.util;

public class SimulatorFloatCodec {
    public static float bytesToFloat(byte[] a0) { return 0; }
    public static byte[] subBytes(Object a0, int a1, int a2) { return null; }
}
