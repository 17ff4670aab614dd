// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.natives;

public class FPVController {
    public static void native_setDecodeMode(boolean a0) {}
}
