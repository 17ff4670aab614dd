// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.video;

import android.content.Context;
import dji.midware.media.render.gl.RenderManager;
import dji.sdk.camera.view.CameraLiveView;

public class LiveVideoDecoder {
    public LiveVideoDecoder() {}
    public LiveVideoDecoder(Context a0, RenderManager a1) {}
    public void release() {}
    public void setDecoderListener(CameraLiveView a0) {}
    public void setRenderManager(RenderManager a0) {}
}
