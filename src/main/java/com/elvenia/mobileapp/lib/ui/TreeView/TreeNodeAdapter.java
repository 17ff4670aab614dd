/*
 * Binds rows whose ids are TreeNode objects, showing each node's name with a checkbox on every
 * row, and mirrors the checkboxes into a list of selected nodes that the caller owns. In
 * single-choice mode a new tick clears the list first and refreshes the rows so the others show
 * unchecked. Otherwise a tick adds the node and an untick removes it. setLayoutIds must run before
 * rows are built, and a click on a row without children is routed to its checkbox.
 */
package com.elvenia.mobileapp.lib.ui.TreeView;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenia.mobileapp.lib.TreeNode;

import java.util.ArrayList;

public class TreeNodeAdapter extends AbstractTreeViewAdapter<TreeNode> {

    private final CompoundButton.OnCheckedChangeListener onCheckedChange =
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    final TreeNode id = (TreeNode) buttonView.getTag();
                    changeSelected(isChecked, id);
                }
            };
    private int m_rListItem;
    private int m_rListItemDescription;
    private int m_rListCheckbox;
    /**
     * The caller's list, changed in place; as a list it could hold duplicates, and remove drops
     * only the first equal node.
     */
    private final ArrayList<TreeNode> m_SelectedList;
    private boolean m_bSingleChoice;

    public TreeNodeAdapter(final Activity activity,
                           final ArrayList<TreeNode> selected,
                           final boolean singleChoice,
                           final TreeStateManager<TreeNode> treeStateManager,
                           final int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
        m_SelectedList = selected;
        m_bSingleChoice = singleChoice;
    }

    private void changeSelected(final boolean isChecked, final TreeNode ti) {
        if (isChecked) {
            // Clearing before the add keeps at most one node in the list in single-choice mode,
            // and the refresh then re-binds the visible rows so the box that was ticked before
            // shows unchecked.
            if (m_bSingleChoice)
            {
                m_SelectedList.clear();
            }
            m_SelectedList.add(ti);
            if (m_bSingleChoice) {
                refresh();
            }
        } else {
            m_SelectedList.remove(ti);
        }
    }
    public void setLayoutIds(int list_item,
                             int list_item_description,
                             int list_checkbox) {
        m_rListItem = list_item;
        m_rListItemDescription = list_item_description;
        m_rListCheckbox = list_checkbox;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<TreeNode> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) getActivity()
                .getLayoutInflater().inflate(m_rListItem, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(final View view,
                                   final TreeNodeInfo<TreeNode> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView descriptionView = (TextView) viewLayout
                .findViewById(m_rListItemDescription);
        descriptionView.setText(treeNodeInfo.getId().getNodeName());
        final CheckBox box = (CheckBox) viewLayout
                .findViewById(m_rListCheckbox);
        box.setTag(treeNodeInfo.getId());
        box.setVisibility(View.VISIBLE);
        // The listener is detached while the saved state is applied, so restoring a reused row's
        // box does not reach changeSelected, which in single-choice mode would clear the list and
        // start another refresh.
        box.setOnCheckedChangeListener(null);
        box.setChecked(m_SelectedList.contains(treeNodeInfo.getId()));
        box.setOnCheckedChangeListener(onCheckedChange);
        return viewLayout;
    }

    @Override
    public void handleItemClick(final View view, final Object id) {
        final TreeNode treeNode = (TreeNode) id;
        final TreeNodeInfo<TreeNode> info = getManager().getNodeInfo(treeNode);
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        } else {
            final ViewGroup vg = (ViewGroup) view;
            final CheckBox cb = (CheckBox) vg.findViewById(m_rListCheckbox);
            // Turns the row click into a checkbox click, which goes through onCheckedChange like a
            // direct tap.
            cb.performClick();
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id is the node's own id, not its position.
        return getTreeId(position).getNodeId();
    }
}
