package com.elvenia.mobileapp.lib.ui.TreeView;

/**
 * What the adapter needs to draw one node: its id, its level (0 for top-level nodes), whether it
 * has children and whether they are shown.
 */
public class TreeNodeInfo<T> {
    private final T m_Id;
    private final int m_iLevel;
    private final boolean m_bWithChildren;
    private final boolean m_bExpanded;

    public TreeNodeInfo(final T id, final int level, final boolean withChildren,
                        final boolean expanded) {
        m_Id = id;
        m_iLevel = level;
        m_bWithChildren = withChildren;
        m_bExpanded = expanded;
    }

    public T getId() {
        return m_Id;
    }

    public int getLevel() {
        return m_iLevel;
    }

    public boolean isWithChildren() {
        return m_bWithChildren;
    }

    public boolean isExpanded() {
        return m_bExpanded;
    }
}
