package com.elvenia.mobileapp.lib.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * The adapter's views in one row, scrolled sideways by dragging or flinging; a tap on a view
 * clicks its item. Only the views in sight are children, laid out at their place in the whole row
 * (x from 0 at the first item), which the view's scroll x moves into sight.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter m_Adapter = null;
    private int m_iScrollX = 0;         // row x at the left edge (after the padding)
    private int m_iFirstPosition = 0;   // item of the first child
    private int m_iFirstLeft = 0;       // row x of the first child
    private int m_iMaxScrollX = Integer.MAX_VALUE;  // known once the last item is laid out
    private boolean m_bDataChanged = false;
    // Views that left the row, by view type, for the adapter to reuse.
    private final SparseArray<ArrayList<View>> m_Recycled = new SparseArray<ArrayList<View>>();
    private final Scroller m_Scroller;
    private final GestureDetector m_GestureDetector;

    private final DataSetObserver m_Observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            m_bDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Scroller = new Scroller(context);
        m_GestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                m_Scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollRow(m_iScrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                m_Scroller.fling(m_iScrollX, 0, (int) -velocityX, 0, 0, m_iMaxScrollX, 0, 0);
                postInvalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The view's scroll x includes the padding, so this is the row x.
                final int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        final int position = m_iFirstPosition + i;
                        performItemClick(child, position, m_Adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return m_Adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (m_Adapter != null) {
            m_Adapter.unregisterDataSetObserver(m_Observer);
        }
        m_Adapter = adapter;
        if (m_Adapter != null) {
            m_Adapter.registerDataSetObserver(m_Observer);
        }
        m_Recycled.clear();
        removeAllViewsInLayout();
        m_iFirstPosition = 0;
        m_iFirstLeft = 0;
        m_iMaxScrollX = Integer.MAX_VALUE;
        m_iScrollX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the row so that the item at position is the first in sight.
     */
    @Override
    public void setSelection(int position) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycle(getChildAt(i), m_iFirstPosition + i);
        }
        removeAllViewsInLayout();
        m_iFirstPosition = position;
        m_iFirstLeft = m_iScrollX;
        m_bDataChanged = true;
        requestLayout();
    }

    // Without an exact height the row takes its first item's height.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && m_Adapter != null && m_Adapter.getCount() > 0) {
            final View child = obtainView(0);
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            recycle(child, 0);
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || m_bDataChanged) {
            // Every view is laid out again from the first item in sight.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                recycle(getChildAt(i), m_iFirstPosition + i);
            }
            removeAllViewsInLayout();
            final int count = m_Adapter == null ? 0 : m_Adapter.getCount();
            m_iFirstPosition = Math.max(0, Math.min(m_iFirstPosition, count - 1));
            m_iMaxScrollX = Integer.MAX_VALUE;
            m_bDataChanged = false;
        }
        scrollRow(m_iScrollX);
    }

    @Override
    public void computeScroll() {
        if (m_Scroller.computeScrollOffset()) {
            scrollRow(m_Scroller.getCurrX());
            if (m_iScrollX == m_Scroller.getCurrX()) {
                postInvalidate();
            } else {
                // The end of the row stops the fling.
                m_Scroller.forceFinished(true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The children see the touch too, but the row always takes it.
        boolean handled = super.dispatchTouchEvent(event);
        return m_GestureDetector.onTouchEvent(event) || handled;
    }

    /**
     * Scrolls to row x (held between 0 and the end of the row) and keeps the views in sight as
     * children.
     */
    private void scrollRow(int x) {
        final int count = m_Adapter == null ? 0 : m_Adapter.getCount();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        x = Math.max(0, Math.min(x, m_iMaxScrollX));

        // Views out of sight leave.
        while (getChildCount() > 0 && getChildAt(0).getRight() <= x) {
            m_iFirstLeft = getChildAt(0).getRight();
            recycle(getChildAt(0), m_iFirstPosition++);
            removeViewsInLayout(0, 1);
        }
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= x + width) {
            final int last = getChildCount() - 1;
            recycle(getChildAt(last), m_iFirstPosition + last);
            removeViewsInLayout(last, 1);
        }

        // Views coming into sight join on the right, then on the left.
        int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : m_iFirstLeft;
        int next = m_iFirstPosition + getChildCount();
        while (right < x + width && next < count) {
            right += addChild(next++, right, -1);
        }
        if (next >= count && count > 0) {
            m_iMaxScrollX = Math.max(0, right - width);
            x = Math.min(x, m_iMaxScrollX);
        }
        while (m_iFirstLeft > x && m_iFirstPosition > 0) {
            m_iFirstPosition--;
            m_iFirstLeft -= addChild(m_iFirstPosition, m_iFirstLeft, 0);
        }
        if (m_iFirstPosition == 0 && m_iFirstLeft != 0) {
            // Items of other widths than before: the row is moved back to start at 0.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(-m_iFirstLeft);
            }
            x = Math.max(0, x - m_iFirstLeft);
            if (m_iMaxScrollX != Integer.MAX_VALUE) {
                m_iMaxScrollX -= m_iFirstLeft;
            }
            m_iFirstLeft = 0;
        }
        m_iScrollX = x;
        // Row x 0 shows at the left padding.
        scrollTo(x - getPaddingLeft(), 0);
    }

    /**
     * Adds the view of item position at index (-1: the end) with its left (or, at index 0, its
     * right) edge at row x, and returns its width.
     */
    private int addChild(int position, int x, int index) {
        final View child = obtainView(position);
        addViewInLayout(child, index, child.getLayoutParams(), true);
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(),
                MeasureSpec.EXACTLY));
        final int w = child.getMeasuredWidth();
        final int left = index == 0 ? x - w : x;
        child.layout(left, getPaddingTop(), left + w, getPaddingTop() + child.getMeasuredHeight());
        return w;
    }

    private View obtainView(int position) {
        final ArrayList<View> recycled = m_Recycled.get(m_Adapter.getItemViewType(position));
        final View convertView = recycled == null || recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        final View child = m_Adapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    private void measureItem(View child, int heightSpec) {
        final LayoutParams lp = child.getLayoutParams();
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
                getChildMeasureSpec(heightSpec, 0, lp.height));
    }

    private void recycle(View child, int position) {
        // After a change of data the position may be gone.
        final int type = position < m_Adapter.getCount() ? m_Adapter.getItemViewType(position) : ITEM_VIEW_TYPE_IGNORE;
        if (type == ITEM_VIEW_TYPE_IGNORE) {
            return;
        }
        ArrayList<View> recycled = m_Recycled.get(type);
        if (recycled == null) {
            recycled = new ArrayList<View>();
            m_Recycled.put(type, recycled);
        }
        recycled.add(child);
    }
}
