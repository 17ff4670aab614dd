// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.media;

public class DJIVideoDecoder {
    public static int videoHeight;
    public static int videoWidth;
}
