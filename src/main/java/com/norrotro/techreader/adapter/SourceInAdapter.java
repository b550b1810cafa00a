/*
 * Lists the sources currently in use and, when delete mode is on, lets each row's icon move its
 * source to the unused list. The constructor stores the caller's own two lists, so the moves made
 * here change those lists directly. The fragment's upDateSource is called after each move so it
 * can act on the updated lists.
 */
package com.norrotro.techreader.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.fragment.SourceFragment;

import java.util.ArrayList;

public class SourceInAdapter extends RecyclerView.Adapter<SourceInAdapter.MyViewHolder> {
    private ArrayList<String> mInSources;
    private ArrayList<String> mOutSources;
    private SourceFragment mSourceFragment;
    /**
     * Controls whether the delete icon is made visible and wired to a listener; when false,
     * binding leaves the icon as the layout defines it.
     */
    private boolean mDeleteShow;
    private boolean mIsNightMode;

    public SourceInAdapter(ArrayList<String> inSources, ArrayList<String> outSources,
                           boolean deleteShow, SourceFragment sourceFragment) {
        mSourceFragment = sourceFragment;
        mInSources = inSources;
        mOutSources = outSources;
        mDeleteShow = deleteShow;
        mIsNightMode = Utility.isNightMode(mSourceFragment.getActivity());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_source, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(v);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.mTextView.setText(mInSources.get(position));
        if (mDeleteShow) {
            holder.mImageView.setVisibility(View.VISIBLE);
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions shift after removals, so use the holder's current one
                    int currentPosition = holder.getAdapterPosition();
                    // NO_POSITION means the row is already being removed or the data changed
                    // before layout, so the tap is ignored.
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The source is added to the out list before it is removed, because remove
                    // shifts later items and the same index would then point at the next source.
                    mOutSources.add(mInSources.get(currentPosition));
                    mInSources.remove(currentPosition);
                    // Animates only this row away; the positions bound to later rows go stale,
                    // which is why the listener reads getAdapterPosition instead of the captured
                    // position.
                    notifyItemRemoved(currentPosition);
                    mSourceFragment.upDateSource();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mInSources.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextView;
        private ImageView mImageView;

        public MyViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.source_item_text);
            // mIsNightMode is read once in the adapter's constructor, so every holder is styled
            // from that value.
            if (mIsNightMode) {
                mTextView.setBackgroundColor(mSourceFragment.getResources().getColor(R.color.colorPrimaryNight));
            }
            mImageView = (ImageView) itemView.findViewById(R.id.source_item_image);
        }
    }
}
