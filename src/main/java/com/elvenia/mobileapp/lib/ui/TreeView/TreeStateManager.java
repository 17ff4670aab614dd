package com.elvenia.mobileapp.lib.ui.TreeView;

import java.util.List;

/**
 * A tree of node ids and which of its nodes are expanded. Unknown ids throw
 * NodeNotInTreeException.
 */
public interface TreeStateManager<T> {

    /**
     * Adds id as the last child of parent; a null parent makes it a top-level node.
     */
    void addChild(T parent, T id);

    /**
     * Null for a top-level node.
     */
    T getParent(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * The 1-based position of the node among its siblings at each level, from the top: the second
     * child of the first top-level node gives {1, 2}.
     */
    Integer[] getHierarchyDescription(T id);

    /**
     * The nodes shown in the list, in tree order: top-level nodes and the children of expanded
     * nodes whose ancestors are all expanded.
     */
    List<T> getVisibleList();

    void setExpanded(T id, boolean expanded);
}
