package com.elvenia.mobileapp.lib.ui;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * An expandable list nested in another list's row: it takes the full height of its rows instead
 * of scrolling inside the row.
 */
public class CustomExpListView extends ExpandableListView {

    public CustomExpListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a measure spec holds.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
