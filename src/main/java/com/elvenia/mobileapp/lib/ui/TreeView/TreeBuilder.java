package com.elvenia.mobileapp.lib.ui.TreeView;

/**
 * Fills a tree from a depth-first list of nodes with their levels.
 */
public class TreeBuilder<T> {
    private final TreeStateManager<T> m_Manager;
    private T m_LastId = null;
    private int m_iLastLevel = -1;

    public TreeBuilder(final TreeStateManager<T> manager) {
        m_Manager = manager;
    }

    /**
     * Adds id after the node added before it: one level deeper makes it that node's child, the
     * same or a lower level makes it a sibling of that node or of its ancestor at that level. The
     * first node must be at level 0, and a node can go at most one level deeper than the last.
     */
    public void sequentiallyAddNextNode(final T id, final int level) {
        if (level < 0 || level > m_iLastLevel + 1) {
            throw new TreeConfigurationException("Node " + id + " at level " + level
                    + " cannot follow a node at level " + m_iLastLevel);
        }
        T parent = m_LastId;
        for (int i = m_iLastLevel; i >= level; i--) {
            parent = m_Manager.getParent(parent);
        }
        m_Manager.addChild(parent, id);
        m_LastId = id;
        m_iLastLevel = level;
    }
}
