// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.video;

public interface VideoDecoderListener {
    void oneFrameComeIn();
    void resetVideoSurface(int a0, int a1);
}
