/*
 * Video side of a renderer: it takes a Handler, a SurfaceView, a frame size, a time offset and
 * bitmap frames, and checks frame timing against a reference clock time.
 */
package com.elvenia.mobileapp.lib.renderer;

import android.os.Handler;
import android.view.SurfaceView;

import com.elvenia.mobileapp.lib.data.BitmapFrame;

public interface IVideoRenderer {

  public void setup(Handler handler, SurfaceView view, int width,
      int height);

  public boolean enqueueVideoBuffer(BitmapFrame buffer);

  public boolean isVideoFrameOnTime(long lastRefClockTime);

  public void setParamVideoFormat(Handler handler, SurfaceView view,
      int width, int height);
  public void setConfigVideoOffset(long timeInNanoSec);
}
