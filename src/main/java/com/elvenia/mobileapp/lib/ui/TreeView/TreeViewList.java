package com.elvenia.mobileapp.lib.ui.TreeView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView of a tree: it takes only an AbstractTreeViewAdapter and passes each row click to the
 * adapter's handleItemClick.
 */
public class TreeViewList extends ListView {
    private final AttributeSet m_Attrs;
    private AbstractTreeViewAdapter<?> m_TreeAdapter = null;

    private Drawable m_ExpandedDrawable;
    private Drawable m_CollapsedDrawable;
    private Drawable m_IndicatorBackground;
    private Drawable m_RowBackground;
    private int m_iIndentWidth = 0;
    private int m_iIndicatorGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private boolean m_bCollapsible = true;
    private boolean m_bHandleTrackballPress = true;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Attrs = attrs;
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_TreeAdapter.handleItemClick(view, m_TreeAdapter.getTreeId(position));
            }
        });
    }

    /**
     * Reads the list's XML attributes through the caller's styleable; the indexes name its
     * entries: indent width (dimension), indicator gravity (gravity flags), indicator background
     * and row background (drawables), collapsible and handle trackball press (booleans, default
     * true). The expanded and collapsed drawables are the node indicators.
     */
    public void parseAttributes(int[] styleable, Drawable expanded, Drawable collapsed,
                                int indentWidth, int indicatorGravity, int indicatorBackground,
                                int rowBackground, int collapsible, int handleTrackballPress) {
        final TypedArray a = getContext().obtainStyledAttributes(m_Attrs, styleable);
        m_ExpandedDrawable = expanded;
        m_CollapsedDrawable = collapsed;
        m_iIndentWidth = a.getDimensionPixelSize(indentWidth, 0);
        m_iIndicatorGravity = a.getInt(indicatorGravity, m_iIndicatorGravity);
        m_IndicatorBackground = a.getDrawable(indicatorBackground);
        m_RowBackground = a.getDrawable(rowBackground);
        m_bCollapsible = a.getBoolean(collapsible, true);
        m_bHandleTrackballPress = a.getBoolean(handleTrackballPress, true);
        a.recycle();
        if (m_TreeAdapter != null) {
            applyStyle();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof AbstractTreeViewAdapter)) {
            throw new TreeConfigurationException("The adapter is not an AbstractTreeViewAdapter");
        }
        m_TreeAdapter = (AbstractTreeViewAdapter<?>) adapter;
        applyStyle();
        super.setAdapter(adapter);
    }

    public void setCollapsible(boolean collapsible) {
        m_bCollapsible = collapsible;
        if (m_TreeAdapter != null) {
            m_TreeAdapter.setCollapsible(collapsible);
        }
    }

    private void applyStyle() {
        m_TreeAdapter.setStyle(m_ExpandedDrawable, m_CollapsedDrawable, m_iIndentWidth,
                m_iIndicatorGravity, m_IndicatorBackground, m_RowBackground);
        m_TreeAdapter.setCollapsible(m_bCollapsible);
    }

    // The list clicks the selected row on a trackball or D-pad press; without the attribute, the
    // press is left to others.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!m_bHandleTrackballPress
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
}
