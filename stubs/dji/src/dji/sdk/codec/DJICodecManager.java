// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

/**
 * Preview decoder. The stand-in draws nothing on the surface: it counts the bytes it is given.
 */
public class DJICodecManager {
    private long bytesReceived;
    private boolean destroyed;

    public DJICodecManager(Context context, SurfaceTexture surface, int width, int height) {}
    public synchronized void sendDataToDecoder(byte[] buffer, int size) { if (!destroyed) bytesReceived += size; }
    public void cleanSurface() {}
    public synchronized void destroyCodec() { destroyed = true; }
    public synchronized long getBytesReceived() { return bytesReceived; }
}
