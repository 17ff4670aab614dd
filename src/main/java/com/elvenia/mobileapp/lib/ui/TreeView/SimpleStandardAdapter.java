/*
 * Binds tree rows keyed by Long ids to a row layout that shows a hierarchy description and a
 * checkbox, and keeps the checkboxes in step with a selection set that the caller passes in and
 * owns. A checkbox is shown only for nodes without children. Ticking it adds the id to that set or
 * removes it through the shared listener, which reads the id from the box's tag. setLayoutIds has
 * to be called before any row is built, because the three resource ids start at 0.
 */
package com.elvenia.mobileapp.lib.ui.TreeView;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Set;

public class SimpleStandardAdapter extends AbstractTreeViewAdapter<Long> {

    private final CompoundButton.OnCheckedChangeListener onCheckedChange =
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    final Long id = (Long) buttonView.getTag();
                    changeSelected(isChecked, id);
                }
            };
    private int m_rListItem;
    private int m_rListItemDescription;
    private int m_rListCheckbox;
    /**
     * Shared with the caller and changed in place; as a Set it ignores repeated adds.
     */
    private final Set<Long> selected;

    public SimpleStandardAdapter(final Activity activity,
                                 final Set<Long> selected, final TreeStateManager<Long> treeStateManager,
                                 final int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
        this.selected = selected;
    }

    private void changeSelected(final boolean isChecked, final Long id) {
        if (isChecked) {
            selected.add(id);
        } else {
            selected.remove(id);
        }
    }
    public void setLayoutIds(int list_item,
                             int list_item_description,
                             int list_checkbox) {
        m_rListItem = list_item;
        m_rListItemDescription = list_item_description;
        m_rListCheckbox = list_checkbox;
    }


    /*
     * Get hierarchy in the form
     * Node x [levels...]
     * as returned by the tree state manager's hierarchy description
     */
    private String getDescription(final long id) {
        final Integer[] levels = getManager().getHierarchyDescription(id);
        // Example: id 5 with levels [1, 2] gives "Node 5[1, 2]", since the list's text is appended
        // with no space.
        final String ret = "Node " + id + Arrays.asList(levels);
        return ret;
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) getActivity()
                .getLayoutInflater().inflate(m_rListItem, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(final View view,
                                   final TreeNodeInfo<Long> treeNodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) view;
        final TextView descriptionView = (TextView) viewLayout
                .findViewById(m_rListItemDescription);
        descriptionView.setText(getDescription(treeNodeInfo.getId()));
        final CheckBox box = (CheckBox) viewLayout
                .findViewById(m_rListCheckbox);
        // The tag is set before the checked state. On a reused row, any change reported by a
        // listener still attached from an earlier binding therefore carries this id and matches
        // its current membership, which leaves the set unchanged.
        box.setTag(treeNodeInfo.getId());
        if (treeNodeInfo.isWithChildren()) {
            box.setVisibility(View.GONE);
        } else {
            box.setVisibility(View.VISIBLE);
            box.setChecked(selected.contains(treeNodeInfo.getId()));
        }
        box.setOnCheckedChangeListener(onCheckedChange);
        return viewLayout;
    }

    @Override
    public void handleItemClick(final View view, final Object id) {
        final Long longId = (Long) id;
        final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        } else {
            // A click on a row without children becomes a checkbox click, which fires
            // onCheckedChange and updates the selection just as a direct tap would.
            final ViewGroup vg = (ViewGroup) view;
            final CheckBox cb = (CheckBox) vg.findViewById(m_rListCheckbox);
            cb.performClick();
        }
    }

    @Override
    public long getItemId(int position) {
        // The tree id for the position is unboxed from Long.
        return getTreeId(position);
    }
}
