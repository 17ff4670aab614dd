/*
 * Adapts one TreeNode to an ExpandableListView by treating each of its children as a group, and
 * builds the whole subtree up front. The constructor walks the children and, for each child that
 * is not a leaf, creates a CustomExpListView with its own NodeAdapter for that child, recursing
 * until only leaves remain. A non-leaf group then has exactly one child row, which is the nested
 * list view, while a leaf group has none, so expanding a group shows the next level as a whole
 * list. The m_FirstLevel array keeps these entries in the same order as the node's children list,
 * and every lookup by group position relies on that match.
 */
package com.elvenia.mobileapp.lib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elvenia.mobileapp.lib.TreeNode;

public class NodeAdapter
        extends BaseExpandableListAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "NodeAdapter";

    private final LayoutInflater m_Inflater;

    /**
     * One entry per child of m_Node, indexed by group position; leaf entries carry no view or
     * adapter.
     */
    public NodeEntry[] m_FirstLevel;
    private TreeNode m_Node;
    private int m_NodeLayout;
    private int m_NodeTextId;
    private int m_LeafLayout;
    private int m_LeafTextId;
    private int m_LeafBoxId;
    private Context m_Context;

    /**
     * For example, a node with children [leaf A, node B with children C and D] gets a leaf entry
     * at m_FirstLevel[0], and at m_FirstLevel[1] a nested list whose adapter has the two groups C
     * and D; the three listeners are passed down unchanged to each nested adapter.
     */
    public NodeAdapter(Context context, final TreeNode tn,
                       ExpandableListView.OnGroupClickListener onGroupClickListener,
                       ExpandableListView.OnChildClickListener onChildClickListener,
                       ExpandableListView.OnGroupExpandListener onGroupExpandListener,
                       int aNodeLayout, int aNodeTextId, int aLeafLayout,
                       int aLeafTextId, int aLeafBoxId) {
        m_Node = tn;
        m_Inflater = LayoutInflater.from(context);
        m_NodeLayout = aNodeLayout;
        m_NodeTextId = aNodeTextId;
        m_LeafLayout = aLeafLayout;
        m_LeafTextId = aLeafTextId;
        m_LeafBoxId = aLeafBoxId;
        m_Context = context;
        StringBuilder sb = new StringBuilder("Init node ").append(
                m_Node.getNodeId()).append(" name ").append(m_Node.getNodeName());
        m_FirstLevel = new NodeEntry[m_Node.getChildrenList().size()];
        for (int i = 0; i < m_Node.getChildrenList().size(); i++) {
            TreeNode child = m_Node
                    .getChildrenList().get(i);
            if (child.isLeaf()) {
                m_FirstLevel[i] = new NodeEntry(null, null, true);
                sb.setLength(0);
                sb.append("Child ").append(i).append(" with Id ")
                        .append(child.getNodeId()).append(" name ")
                        .append(m_Node.getNodeName()).append(" is leaf");
            } else {
                CustomExpListView celv = new CustomExpListView(context);
                sb.setLength(0);
                sb.append("Child ").append(i).append(" with Id ")
                        .append(child.getNodeId()).append(" name ")
                        .append(m_Node.getNodeName()).append(" is node");
                NodeAdapter adp = new NodeAdapter(context, child,
                        onGroupClickListener, onChildClickListener,
                        onGroupExpandListener, m_NodeLayout, m_NodeTextId,
                        m_LeafLayout, m_LeafTextId, m_LeafBoxId);
                celv.setAdapter(adp);
                celv.setGroupIndicator(null);
                m_FirstLevel[i] = new NodeEntry(celv, adp, false);
            }
        }
    }

    public TreeNode getChild(int groupPosition, int childPosition) {
        TreeNode theNode = m_Node
                .getChildrenList().get(childPosition);
        return (theNode.isLeaf() ?   null : theNode);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    // Each group's child is the nested list view built for it in the constructor
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is ignored because each group owns one fixed nested view; leaf entries hold
        // a null view, but getChildrenCount reports 0 for them, so the list does not ask for their
        // child view.
        return m_FirstLevel[groupPosition].m_CustomExpListView;
    }

    public int getChildrenCount(int groupPosition) {
        return (m_FirstLevel[groupPosition].m_bIsLeaf ?   0 : 1);
    }

    public TreeNode getGroup(int groupPosition) {
        return (m_Node.isLeaf() ?   null : m_Node.getChildrenList().get(groupPosition));
    }

    public int getGroupCount() {
        return (m_Node.isLeaf() ?   0 : m_Node.getChildrenList().size());
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // Inflates the leaf or node layout depending on the group's item
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
           // convertView is returned as is only when the group lookup gives null, which happens
           // when m_Node is a leaf; otherwise a new view is inflated on every call and convertView
           // is not reused.
           View view = convertView;

        TreeNode item = getGroup(groupPosition);

        if (item != null) {
            StringBuilder sb = new StringBuilder("getGroupView of ").append(
                    item.getNodeName()).append(" isExpanded ").append(isExpanded);
            if (item.isLeaf()) {
                view = m_Inflater.inflate(m_LeafLayout, null);
                ((TextView) view.findViewById(m_LeafTextId))
                        .setText(item.getNodeName().trim());
            } else {
                view = m_Inflater.inflate(m_NodeLayout, null);
                ((TextView) view.findViewById(m_NodeTextId))
                        .setText(item.getNodeName().trim());
            }
        } else {
            StringBuilder sb = new StringBuilder(
                    "getGroupView ").append(groupPosition).append(" is null ");
        }
        return view;
    }

    /**
     * The ids are the positions themselves, which line up with the children order captured in the
     * constructor.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static private class GroupViewHolder {
        TextView title;
    }

    /**
     * Pairs a group with the nested list view and adapter built for it; both are null for a leaf
     * group, and m_bIsLeaf tells the two cases apart.
     */
    public class NodeEntry
    {

        public NodeEntry(CustomExpListView listView, NodeAdapter adapter,
                                boolean isLeaf) {
            m_CustomExpListView = listView;
            m_NodeAdapter = adapter;
            m_bIsLeaf = isLeaf;
        }

        public final CustomExpListView m_CustomExpListView;
        public final NodeAdapter m_NodeAdapter;
        public final boolean m_bIsLeaf;
    }

}
