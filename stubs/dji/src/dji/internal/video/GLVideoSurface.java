// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import dji.midware.media.render.gl.RenderManager;
import dji.sdk.camera.view.CameraLiveView;

public class GLVideoSurface extends GLSurfaceView {
    public GLVideoSurface(Context context) { super(context);}
    public void prepare() {}
    public void setRenderListener(CameraLiveView a0) {}
    public void setRotateDegree(int a0) {}
    public interface RenderListener {
        LiveVideoDecoder onRenderCreated(RenderManager a0);
        void onRenderCreatedPrepared();
        void onRenderDestroy();
    }
}
