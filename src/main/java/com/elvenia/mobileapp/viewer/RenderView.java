/*
 * Shows the latest video frame: getBitmap scales the given bitmap, stores it and calls invalidate,
 * and onDraw then paints it at the top-left corner.
 */
package com.elvenia.mobileapp.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RenderView extends View {

    private final static String TAG = "RenderView";

    /**
     * Bitmap filtering smooths the frame when it is drawn.
     */
    private final Paint prFramePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap prBitmap;

    public RenderView(Context _context) {
        super(_context);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The height comes before the width here, the reverse of createScaledBitmap; for example,
     * (bmp, 480, 640) gives a 640×480 frame. A null bitmap is ignored.
     */
    public void getBitmap(Bitmap _bitmap, int _height, int _width) {
        if(_bitmap != null) {
            try{
                prBitmap = Bitmap.createScaledBitmap(_bitmap, _width, _height, true);
                invalidate();
            } catch (Exception _e) {
                // scaling failures are ignored; the previous frame stays on screen
            }
        }
    }

    @Override
    protected void onDraw(Canvas _canvas) {
        // Nothing is drawn until the first frame arrives.
        if (prBitmap != null) {
            _canvas.drawBitmap(prBitmap, 0, 0, prFramePaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
