/*
 * Feeds a RecyclerView with article rows read from a database cursor, followed by one extra row
 * that loads more articles when tapped. getItemViewType picks one of three row kinds from the
 * position and from whether the row's imageUrl column is null. onCreateViewHolder inflates the
 * matching layout, and each holder styles itself from the night-mode flag read once in the
 * constructor. Article rows are passed to the base class binding, while the cursor-taking overload
 * fills in the text and image and sets a click that opens the article in WebActivity. The mCursor
 * field is read directly for the item count and view types, so it must stay the cursor the base
 * class holds.
 */
package com.norrotro.techreader.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.activity.WebActivity;
import com.norrotro.techreader.data.RSSDataBaseHelper;

public class RecyclerCursorAdapter extends BaseRecyclerCursorAdapter<RecyclerView.ViewHolder> {
    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to be distinct.
     */
    private static final int TYPE_NEWS = 0;
    private static final int TYPE_TIPS = 1;
    private static final int TYPE_NEWS_WITHOUT_IMAGE = 2;
    private final static String TAG = "RecyclerCursorAdapter";
    /**
     * Read once in the constructor, so a night-mode change only takes effect when a new adapter is
     * built.
     */
    private boolean mIsNightMode;
    private Context mContext;
    /**
     * Held alongside the base class's cursor; the load-more click replaces it and passes the new
     * one to changeCursor so the two stay the same.
     */
    private Cursor mCursor;
    private RSSDataBaseHelper mDataBaseHelper;
    /**
     * Row limit for the next load-more query; it starts at 30 and grows by 10 after each click
     * whose query returns more than the limit minus 10 rows.
     */
    private int mCurrentLimit = 30;
    private String mSource;

    public RecyclerCursorAdapter(Context context, Cursor cursor, String source) {
        super(context, cursor);
        mContext = context;
        mCursor = cursor;
        mSource = source;
        // Owned by this adapter and used only by the load-more click, which queries articles for
        // mSource.
        mDataBaseHelper = new RSSDataBaseHelper(mContext);
        mIsNightMode = Utility.isNightMode(mContext);
    }

    /**
     * Moves the cursor to the position before reading imageUrl, so the cursor's position is left
     * changed; a failed move means the cursor and the item count disagree, and it throws.
     */
    @Override
    public int getItemViewType(int position) {
        // The last item is the "read more" tip after all articles
        if (position == getItemCount() - 1) {
            return TYPE_TIPS;
        } else {
            if (mCursor.moveToPosition(position)) {
                String imageUrl = mCursor.getString(mCursor.getColumnIndex("imageUrl"));
                // Example: with 25 articles, positions 0 to 24 are news rows and 25 is the tips
                // row; a null imageUrl picks the layout that has no image view.
                return imageUrl == null ? TYPE_NEWS_WITHOUT_IMAGE : TYPE_NEWS;
            } else {
                throw new IllegalStateException("Could not move to the position :" + position);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for an unknown view type, but getItemViewType only returns the three
        // constants above.
        RecyclerView.ViewHolder holder = null;
        View v;
        if (viewType == TYPE_NEWS) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_news, parent, false);
            holder = new NewsViewHolder(v);
        } else if (viewType == TYPE_TIPS) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_news_more_tips, parent, false);
            holder = new TipsViewHolder(v);
        } else if (viewType == TYPE_NEWS_WITHOUT_IMAGE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_news_no_image, parent, false);
            holder = new NewsNoImageViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // mCursor.getCount() equals getItemCount() - 1, so this is the same tips position that
        // getItemViewType checks.
        if (position == mCursor.getCount()) {
            final TipsViewHolder tipsViewHolder = (TipsViewHolder) viewHolder;
            tipsViewHolder.mTextView.setText(mContext.getString(R.string.click_to_read_more));
            tipsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requery with the current limit and swap the cursor in; the size of the
                    // result decides whether further loads are offered.
                    mCursor = mDataBaseHelper.queryArticlesBySource(mSource, mCurrentLimit);
                    changeCursor(mCursor);
                    // Example: with a limit of 30 and 30 rows returned, 30 > 20, so the limit
                    // becomes 40; if only 18 rows come back, a toast is shown and the tips row is
                    // hidden and made unclickable.
                    boolean moreLoaded = mCursor.getCount() > mCurrentLimit - 10;
                    if (moreLoaded) mCurrentLimit += 10;
                    else {
                        Toast.makeText(mContext, R.string.click_read_no_more, Toast.LENGTH_SHORT).show();
                        tipsViewHolder.itemView.setVisibility(View.GONE);
                        tipsViewHolder.itemView.setClickable(false);
                    }
                }
            });
        } else {
            super.onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor, int position) {
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
        final String link = cursor.getString(cursor.getColumnIndex("link"));
        String source = cursor.getString(cursor.getColumnIndex("source"));
        String date = cursor.getString(cursor.getColumnIndex("date"));
        // Only this layout has a SimpleDraweeView; imageUrl is non-null here because
        // getItemViewType returns TYPE_NEWS only for a non-null value.
        if (holder instanceof NewsViewHolder) {
            NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
            newsViewHolder.mTitle.setText(title);
            Uri uri = Uri.parse(imageUrl);
            // Fresco downsamples the decoded bitmap toward 350 by 350 pixels, which keeps the
            // memory per thumbnail bounded whatever the source size.
            final int width = 350;
            final int height = 350;
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            // Passing the holder's old controller lets a recycled view reuse it instead of
            // building a fresh one on every bind.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco
                    .newDraweeControllerBuilder()
                    .setOldController(newsViewHolder.mImage.getController())
                    .setImageRequest(request)
                    .build();
            newsViewHolder.mImage.setController(controller);
            newsViewHolder.mSource.setText(source);
            newsViewHolder.mDate.setText(date);
        }
        if (holder instanceof NewsNoImageViewHolder) {
            NewsNoImageViewHolder noImageViewHolder = (NewsNoImageViewHolder) holder;
            noImageViewHolder.mTitle.setText(title);
            noImageViewHolder.mSource.setText(source);
            noImageViewHolder.mDate.setText(date);
        }
        // Set for every row kind; link, title and imageUrl are captured from this bind, so a
        // recycled holder gets a new listener with the new row's values.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a usable network the page is not opened, and a network-state
                // notification is shown instead.
                if (Utility.availableNetWorkToLoad(mContext)) {
                    Intent i = new Intent(mContext, WebActivity.class);
                    i.putExtra("EXTRA_URL", link);
                    i.putExtra("EXTRA_TITLE", title);
                    i.putExtra("EXTRA_IMAGE_URL", imageUrl);
                    mContext.startActivity(i);
                } else {
                    Utility.netWorkStateNotification(mContext, true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Adds one for the tips row; a null cursor, as after detach, gives zero rows, so the tips
        // row is not shown either.
        return mCursor != null ? mCursor.getCount() + 1 : 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Closes the cursor when the list releases the adapter, and clears the field so
        // getItemCount reports zero from then on.
        if (mCursor != null) mCursor.close();
        mCursor = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Holder for article rows with a thumbnail; as an inner class it reads the adapter's mContext
     * and mIsNightMode when it is created.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mSource;
        private TextView mDate;
        private SimpleDraweeView mImage;

        public NewsViewHolder(View itemView) {
            super(itemView);
            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.card_leanerLayout);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.image_item);
            mTitle = (TextView) itemView.findViewById(R.id.title_item);
            mSource = (TextView) itemView.findViewById(R.id.source_item);
            mDate = (TextView) itemView.findViewById(R.id.date_item);
            // Night mode recolours the card background; otherwise the source label takes the
            // current theme's colour.
            if (mIsNightMode) {
                linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryNight));
            } else {
                int colorId = Utility.getThemeColorId(mContext, true);
                mSource.setTextColor(mContext.getResources().getColor(colorId));
            }
        }
    }

    public class TipsViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextView;

        public TipsViewHolder(View itemView) {
            super(itemView);
            // The tips layout's root view is the TextView itself, so it is cast directly instead
            // of being looked up by id.
            mTextView = (TextView) itemView;
        }
    }

    /**
     * Same styling as NewsViewHolder but with no image view, for rows whose imageUrl is null.
     */
    private class NewsNoImageViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mSource;
        private TextView mDate;

        public NewsNoImageViewHolder(View itemView) {
            super(itemView);
            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.card_leanerLayout);
            mTitle = (TextView) itemView.findViewById(R.id.title_item);
            mSource = (TextView) itemView.findViewById(R.id.source_item);
            mDate = (TextView) itemView.findViewById(R.id.date_item);
            if (mIsNightMode) {
                linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryNight));
            } else {
                int colorId = Utility.getThemeColorId(mContext, true);
                mSource.setTextColor(mContext.getResources().getColor(colorId));
            }
        }
    }
}
