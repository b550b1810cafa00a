/*
 * Rows are bound as SourceInAdapter binds them, with false as its third argument. This class then
 * sets its own tap handler on each row, which moves the name and asks the fragment to update.
 */
package com.norrotro.techreader.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norrotro.techreader.fragment.SourceFragment;

import java.util.ArrayList;

/**
 * Lists the sources not in use, the mirror of SourceInAdapter: a tap on one moves it to the in
 * list. Both lists are the caller's own objects.
 */
public class SourceOutAdapter extends SourceInAdapter {
    private ArrayList<String> mOutSources;
    private ArrayList<String> mInSources;
    private SourceFragment mSourceFragment;

    public SourceOutAdapter(ArrayList<String> outSources, ArrayList<String> inSources,
                            SourceFragment sourceFragment) {
        super(outSources, inSources, false, sourceFragment);
        mOutSources = outSources;
        mInSources = inSources;
        mSourceFragment = sourceFragment;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, because earlier removals shift the
                // rows. NO_POSITION means the row is already leaving the list, so the tap is
                // ignored.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // The name is appended to the end of the in list, and this adapter announces only
                // its own removal.
                mInSources.add(mOutSources.remove(currentPosition));
                notifyItemRemoved(currentPosition);
                mSourceFragment.upDateSource();
            }
        });
    }
}
