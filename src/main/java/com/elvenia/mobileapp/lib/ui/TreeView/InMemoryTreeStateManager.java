/*
 * Each node is kept in a map from its id to a Node that links it to its parent, its ordered
 * children and its expanded flag, and the null id stands for the root holder. Every change clears
 * the cached visible list, which getVisibleList rebuilds depth-first, going only into expanded
 * nodes. Each public method locks on the manager. The list returned is the cache itself, so it
 * stays current only until the next change.
 */
package com.elvenia.mobileapp.lib.ui.TreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the tree in memory. New nodes start collapsed, so only top-level nodes show at first.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final ArrayList<Node<T>> children = new ArrayList<Node<T>>();
        boolean expanded = false;

        Node(T id, Node<T> parent, int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
        }
    }

    // The holder of the top-level nodes, at level -1.
    private final Node<T> m_Root = new Node<T>(null, null, -1);
    private final HashMap<T, Node<T>> m_Nodes = new HashMap<T, Node<T>>();
    // Rebuilt on the first read after a change.
    private List<T> m_VisibleList = null;

    private Node<T> getNode(final T id) {
        if (id == null) {
            return m_Root;
        }
        final Node<T> node = m_Nodes.get(id);
        if (node == null) {
            // An id that was never added throws, with the id as the message.
            throw new NodeNotInTreeException(String.valueOf(id));
        }
        return node;
    }

    @Override
    public synchronized void addChild(final T parent, final T id) {
        final Node<T> p = getNode(parent);
        final Node<T> node = new Node<T>(id, p, p.level + 1);
        p.children.add(node);
        // Adding an id that is already present maps it to the new node, and the earlier node stays
        // among its parent's children.
        m_Nodes.put(id, node);
        m_VisibleList = null;
    }

    @Override
    public synchronized T getParent(final T id) {
        // A top-level node's parent is the root, whose id is null, so null comes back.
        return getNode(id).parent.id;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(final T id) {
        final Node<T> node = getNode(id);
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public synchronized Integer[] getHierarchyDescription(final T id) {
        final ArrayList<Integer> levels = new ArrayList<Integer>();
        for (Node<T> node = getNode(id); node.parent != null; node = node.parent) {
            // Positions are counted from 1 among siblings; the second child of the first top-level
            // node gives [1, 2] after the reverse.
            levels.add(node.parent.children.indexOf(node) + 1);
        }
        Collections.reverse(levels);
        return levels.toArray(new Integer[levels.size()]);
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (m_VisibleList == null) {
            m_VisibleList = new ArrayList<T>();
            addVisible(m_Root);
        }
        return m_VisibleList;
    }

    private void addVisible(final Node<T> parent) {
        for (Node<T> child : parent.children) {
            m_VisibleList.add(child.id);
            // The children of a collapsed node are left out, even those that are themselves
            // expanded.
            if (child.expanded) {
                addVisible(child);
            }
        }
    }

    @Override
    public synchronized void setExpanded(final T id, final boolean expanded) {
        getNode(id).expanded = expanded;
        m_VisibleList = null;
    }
}
