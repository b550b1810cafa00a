package com.norrotro.techreader.adapter;

import android.content.Context;

/**
 * A line between the rows of a vertical list, drawn with the theme's list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
