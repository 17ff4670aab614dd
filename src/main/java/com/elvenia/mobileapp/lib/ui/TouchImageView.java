package com.elvenia.mobileapp.lib.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows an image fitted to the view. Pinching zooms it up to the maximum zoom and dragging moves
 * the zoomed image. At normal size a horizontal swipe (see FlingListener) sends message 72 (next)
 * or 73 (previous) to the handler.
 */
public class TouchImageView extends ImageView {
    private static final int MSG_NEXT = 72;
    private static final int MSG_PREVIOUS = 73;

    private final Matrix m_Matrix = new Matrix();
    private float m_fZoom = 1f;
    private float m_fMaxZoom = 3f;
    // Offset of the image's centre from the view's centre.
    private float m_fPanX = 0f;
    private float m_fPanY = 0f;
    private Handler m_Handler = null;
    private final ScaleGestureDetector m_ScaleDetector;
    private final GestureDetector m_GestureDetector;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        m_ScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float zoom = Math.max(1f, Math.min(m_fMaxZoom, m_fZoom * detector.getScaleFactor()));
                        float factor = zoom / m_fZoom;
                        // The point under the fingers stays where it is.
                        float fx = detector.getFocusX() - getWidth() / 2f;
                        float fy = detector.getFocusY() - getHeight() / 2f;
                        m_fPanX = fx + (m_fPanX - fx) * factor;
                        m_fPanY = fy + (m_fPanY - fy) * factor;
                        m_fZoom = zoom;
                        updateMatrix();
                        return true;
                    }
                });
        m_GestureDetector = new GestureDetector(context, new FlingListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                m_fPanX -= distanceX;
                m_fPanY -= distanceY;
                updateMatrix();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                super.onFling(e1, e2, velocityX, velocityY);
                if (m_fZoom == 1f && m_Handler != null) {
                    if (isMoveNext()) {
                        m_Handler.sendEmptyMessage(MSG_NEXT);
                    } else if (isMovePrevious()) {
                        m_Handler.sendEmptyMessage(MSG_PREVIOUS);
                    }
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        m_fMaxZoom = maxZoom;
    }

    public void setHandler(Handler handler) {
        m_Handler = handler;
    }

    // A new image starts at normal size.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        m_fZoom = 1f;
        m_fPanX = 0f;
        m_fPanY = 0f;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_ScaleDetector.onTouchEvent(event);
        if (!m_ScaleDetector.isInProgress()) {
            m_GestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Fits the image in the view, zooms it and moves it by the pan, kept so that a larger image
     * leaves no gap at its edges and a smaller one stays centred.
     */
    private void updateMatrix() {
        final Drawable d = getDrawable();
        // Null while ImageView's constructor sets up the view.
        if (m_Matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
                (float) getHeight() / d.getIntrinsicHeight()) * m_fZoom;
        float w = d.getIntrinsicWidth() * scale;
        float h = d.getIntrinsicHeight() * scale;
        float maxX = Math.max(0f, (w - getWidth()) / 2);
        float maxY = Math.max(0f, (h - getHeight()) / 2);
        m_fPanX = Math.max(-maxX, Math.min(maxX, m_fPanX));
        m_fPanY = Math.max(-maxY, Math.min(maxY, m_fPanY));
        m_Matrix.setScale(scale, scale);
        m_Matrix.postTranslate((getWidth() - w) / 2 + m_fPanX, (getHeight() - h) / 2 + m_fPanY);
        setImageMatrix(m_Matrix);
    }
}
