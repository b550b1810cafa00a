/*
 * Shows stored articles from a database cursor in a RecyclerView, with one extra footer row after
 * the last article that loads more rows when tapped. getItemCount adds the footer, getItemViewType
 * picks it out by position, and onCreateViewHolder inflates the matching layout. Article rows are
 * bound from the cursor's named columns and open the link in WebActivity when a network is
 * available. The footer click re-queries the helper with a growing limit and swaps the cursor in.
 * The adapter holds its own cursor reference, which it keeps in step with the one handed to the
 * base class and closes on detach.
 */
package com.pellanor.techeader.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pellanor.techeader.R;
import com.pellanor.techeader.RSSDataBaseHelper;
import com.pellanor.techeader.Utility;
import com.pellanor.techeader.WebActivity;

public class RecyclerCursorAdapter extends BaseRecyclerCursorAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = RecyclerCursorAdapter.class.getSimpleName();
    private static final int TYPE_NEWS = 0;
    private static final int TYPE_TIPS = 1;
    private Context mContext;
    private String mSource;
    /**
     * Row limit for the next footer-triggered query; it starts at 30 and grows by 10 each time a
     * query returns more than limit minus 10 rows.
     */
    private int mCurrentLimit = 30;
    private RSSDataBaseHelper mDataBaseHelper;
    private Cursor mCursor;


    public RecyclerCursorAdapter(Context context, Cursor cursor, String source) {
        super(context,cursor);
        mContext = context;
        mCursor = cursor;
        mSource = source;
        mDataBaseHelper = new RSSDataBaseHelper(mContext);
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, because getItemCount reports one more than the
        // cursor's row count.
        return (position==getItemCount()-1) ? TYPE_TIPS : TYPE_NEWS;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        // Index equal to the row count is the footer, the same position getItemViewType marks as
        // TYPE_TIPS.
        if (i == mCursor.getCount()) {
            final TipsViewHolder tipsViewHolder = (TipsViewHolder) viewHolder;
            tipsViewHolder.mTextView.setText(mContext.getString(R.string.click_to_read_more));
            tipsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reassigning mCursor before changeCursor keeps this class's count, used by
                    // getItemCount and the footer test, in step with the base adapter.
                    mCursor = mDataBaseHelper.queryArticlesBySource(mSource,mCurrentLimit);
                    changeCursor(mCursor);
                    // With a limit of 30, a query returning 30 rows gives 30 > 20, so the limit
                    // rises to 40 for the next click; a return of 20 or fewer rows hides the
                    // footer instead.
                    boolean moreLoaded = (mCursor.getCount()>mCurrentLimit-10);
                    if(moreLoaded) {
                        mCurrentLimit += 10;
                    } else {
                        Toast.makeText(mContext,R.string.click_read_no_more,Toast.LENGTH_SHORT).show();
                        tipsViewHolder.itemView.setVisibility(View.GONE);
                        tipsViewHolder.itemView.setClickable(false);
                    }
                }
            });

        } else {
            super.onBindViewHolder(viewHolder, i);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only TYPE_NEWS and TYPE_TIPS come from getItemViewType, so one of the two branches is
        // taken.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_NEWS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler, parent, false);
            viewHolder = new NewsViewHolder(v);
        } else if (viewType == TYPE_TIPS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_tips, parent, false);
            viewHolder = new TipsViewHolder(v);
        }
        return viewHolder;
    }

    /**
     * Binds one article row from a cursor already positioned on it, reading each value by column
     * name.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor,int position) {
        String titleStr = cursor.getString(cursor.getColumnIndex("title"));
        NewsViewHolder newViewHolder = (NewsViewHolder) holder;
        newViewHolder.mTitle.setText(titleStr);
        final String imageStr = cursor.getString(cursor.getColumnIndex("imageUrl"));
        // A row without an image URL collapses the image view and gives the title extra top and
        // bottom padding in its place.
        if (imageStr != null) {
            newViewHolder.mImage.setVisibility(View.VISIBLE);
            newViewHolder.mTitle.setPadding(10, 10, 10, 10);
            Uri uri = Uri.parse(imageStr);
            // The image is decoded at 350 by 350 pixels rather than at its full size.
            int width = 350;
            int height = 350;
            ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(uri)
                            .setResizeOptions(new ResizeOptions(width, height))
                            .build();
            PipelineDraweeController controller = (PipelineDraweeController)
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(newViewHolder.mImage.getController())
                            .setImageRequest(imageRequest)
                            .build();
            newViewHolder.mImage.setController(controller);
        } else {
            newViewHolder.mImage.setVisibility(View.GONE);
            newViewHolder.mTitle.setPadding(10, 30, 10, 20);
        }
        String sourceStr = cursor.getString(cursor.getColumnIndex("source"));
        newViewHolder.mSource.setText(sourceStr);
        String dateStr = cursor.getString(cursor.getColumnIndex("date"));
        newViewHolder.mDate.setText(dateStr);
        final String link = cursor.getString(cursor.getColumnIndex("link"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a usable network the page is not opened; the user gets a network-state
                // notice instead.
                if (Utility.availableNetWorkToLoad(mContext)) {
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("EXTRA_URL", link);
                    mContext.startActivity(intent);
                } else {
                    Utility.netWorkStateNotification(mContext,true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null cursor, as after detaching, yields zero items, so no footer is shown either.
        return mCursor != null ? mCursor.getCount() + 1 : 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The cursor is closed and cleared here, so any later binding needs a new cursor.
        mCursor.close();
        mCursor = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView mImage;
        private TextView mTitle;
        private TextView mSource;
        private TextView mDate;

        public NewsViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.image_item);
            mTitle = (TextView) itemView.findViewById(R.id.title_item);
            mSource = (TextView) itemView.findViewById(R.id.source_item);
            mDate = (TextView) itemView.findViewById(R.id.date_item);
        }
    }

    public class TipsViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextView;

        public TipsViewHolder(View itemView) {
            super(itemView);
            // The cast requires the root view of item_recycler_tips to be a TextView.
            mTextView = (TextView) itemView;
        }
    }
}
