package com.norrotro.techreader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor: each row is bound from the cursor moved to its position.
 */
public abstract class BaseRecyclerCursorAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    public BaseRecyclerCursorAdapter(Context context, Cursor cursor) {
        mCursor = cursor;
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move to the position :" + position);
        }
        onBindViewHolder(holder, mCursor, position);
    }

    /**
     * Takes the new cursor, closes the old one and redraws the rows.
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (oldCursor != null && oldCursor != cursor) {
            oldCursor.close();
        }
        notifyDataSetChanged();
    }
}
