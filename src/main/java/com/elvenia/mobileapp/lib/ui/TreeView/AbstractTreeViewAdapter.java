package com.elvenia.mobileapp.lib.ui.TreeView;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows the visible nodes of a tree, one row each. A row is the wrapper layout: an indicator
 * layout (indented by level, holding the expand/collapse image) beside a frame that holds the
 * subclass's own view of the node.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
    private final Activity m_Activity;
    private final TreeStateManager<T> m_Manager;
    private final int m_iNumberOfLevels;

    private int m_rSelectorDrawable;
    private int m_rImage;
    private int m_rImageLayout;
    private int m_rFrame;
    private int m_rWrapperLayout;

    private Drawable m_ExpandedDrawable;
    private Drawable m_CollapsedDrawable;
    private Drawable m_IndicatorBackground;
    private Drawable m_RowBackground;
    private int m_iIndentWidth = 0;
    private int m_iIndicatorGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private boolean m_bCollapsible = true;

    public AbstractTreeViewAdapter(final Activity activity,
                                   final TreeStateManager<T> treeStateManager,
                                   final int numberOfLevels) {
        m_Activity = activity;
        m_Manager = treeStateManager;
        m_iNumberOfLevels = numberOfLevels;
    }

    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /**
     * The row's resources: the row background, the indicator ImageView, the LinearLayout holding
     * it, the frame for the node's view, and the wrapper layout holding all three.
     */
    public void setLayoutElements(int selectorDrawable, int imageId, int imageLayoutId,
                                  int frameId, int wrapperLayout) {
        m_rSelectorDrawable = selectorDrawable;
        m_rImage = imageId;
        m_rImageLayout = imageLayoutId;
        m_rFrame = frameId;
        m_rWrapperLayout = wrapperLayout;
    }

    /**
     * Set by TreeViewList from its attributes. An indent width of 0 uses the indicator's width.
     */
    void setStyle(Drawable expanded, Drawable collapsed, int indentWidth, int indicatorGravity,
                  Drawable indicatorBackground, Drawable rowBackground) {
        m_ExpandedDrawable = expanded;
        m_CollapsedDrawable = collapsed;
        m_iIndentWidth = indentWidth;
        m_iIndicatorGravity = indicatorGravity;
        m_IndicatorBackground = indicatorBackground;
        m_RowBackground = rowBackground;
        refresh();
    }

    /**
     * A tree that is not collapsible shows every node and no indicators.
     */
    void setCollapsible(boolean collapsible) {
        m_bCollapsible = collapsible;
        if (!collapsible) {
            // The list grows as nodes open, so the loop reaches every node.
            for (int i = 0; i < getCount(); i++) {
                m_Manager.setExpanded(getTreeId(i), true);
            }
        }
        refresh();
    }

    public Activity getActivity() {
        return m_Activity;
    }

    public TreeStateManager<T> getManager() {
        return m_Manager;
    }

    public T getTreeId(final int position) {
        return m_Manager.getVisibleList().get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Opens a closed node and closes an open one; leaves do nothing.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(final View view, final Object id) {
        final TreeNodeInfo<T> info = m_Manager.getNodeInfo((T) id);
        if (info.isWithChildren() && (m_bCollapsible || !info.isExpanded())) {
            m_Manager.setExpanded(info.getId(), !info.isExpanded());
            refresh();
        }
    }

    @Override
    public int getCount() {
        return m_Manager.getVisibleList().size();
    }

    @Override
    public Object getItem(final int position) {
        return getTreeId(position);
    }

    // One view type per level, so a recycled row keeps its level's child view.
    @Override
    public int getViewTypeCount() {
        return Math.max(1, m_iNumberOfLevels);
    }

    @Override
    public int getItemViewType(final int position) {
        return Math.min(m_Manager.getNodeInfo(getTreeId(position)).getLevel(), getViewTypeCount() - 1);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TreeNodeInfo<T> info = m_Manager.getNodeInfo(getTreeId(position));
        final ViewGroup row;
        if (convertView == null) {
            row = (ViewGroup) m_Activity.getLayoutInflater().inflate(m_rWrapperLayout, null);
            if (m_RowBackground != null) {
                row.setBackgroundDrawable(m_RowBackground.getConstantState().newDrawable());
            } else if (m_rSelectorDrawable != 0) {
                row.setBackgroundDrawable(m_Activity.getResources().getDrawable(m_rSelectorDrawable));
            }
            ((ViewGroup) row.findViewById(m_rFrame)).addView(getNewChildView(info));
        } else {
            row = (ViewGroup) convertView;
            updateView(((ViewGroup) row.findViewById(m_rFrame)).getChildAt(0), info);
        }

        final LinearLayout indicatorLayout = (LinearLayout) row.findViewById(m_rImageLayout);
        final ImageView indicator = (ImageView) row.findViewById(m_rImage);
        int indent = m_iIndentWidth;
        if (indent == 0 && m_ExpandedDrawable != null) {
            indent = m_ExpandedDrawable.getIntrinsicWidth();
        }
        indicatorLayout.setPadding(indent * info.getLevel(), 0, 0, 0);
        indicatorLayout.setGravity(m_iIndicatorGravity);
        indicator.setBackgroundDrawable(m_IndicatorBackground);
        // A leaf keeps the indicator's room, unseen, so its text lines up with its siblings'.
        indicator.setImageDrawable(info.isExpanded() ? m_ExpandedDrawable : m_CollapsedDrawable);
        indicator.setVisibility(info.isWithChildren() && m_bCollapsible ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
