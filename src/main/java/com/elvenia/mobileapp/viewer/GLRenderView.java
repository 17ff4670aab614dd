/*
 * A surface view that renders bitmaps through GLRenderer with an OpenGL ES 2.0 context and redraws
 * only on request; each non-null bitmap passed to getBitmap goes to the renderer and triggers one
 * redraw.
 */
package com.elvenia.mobileapp.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLRenderView extends GLSurfaceView {
  private GLRenderer m_Renderer;
  public GLRenderView(Context context) {
    super(context);
    // The client version must be set before setRenderer, which starts the render thread.
    setEGLContextClientVersion(2);
    m_Renderer = new GLRenderer();
    setRenderer(m_Renderer);
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
  }

  public GLRenderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setEGLContextClientVersion(2);
    m_Renderer = new GLRenderer();
    setRenderer(m_Renderer);
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
  }

  /**
   * The height and width arguments are unused, and a null bitmap causes no redraw.
   */
  public void getBitmap(Bitmap bitmap, int height, int width) {
    if (null != bitmap) {
      m_Renderer.loadBitmap(bitmap);
      requestRender();
    }
  }

}
