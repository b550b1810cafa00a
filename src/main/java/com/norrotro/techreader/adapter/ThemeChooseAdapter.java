/*
 * Shows a list of colour themes, one row per entry of the colors_text array, and lets the user
 * switch theme with a row's use button. Each row index is also the index into the circle, colour
 * and background typed arrays, so those arrays need at least as many entries as colors_text.
 * Picking a different theme saves it with Utility.setTheme, restarts MainActivity in a cleared
 * task and sets the change-theme flag. mCurrentTheme then follows the chosen row, so both the old
 * row and the new row are rebound.
 */
package com.norrotro.techreader.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.activity.MainActivity;

public class ThemeChooseAdapter extends RecyclerView.Adapter<ThemeChooseAdapter.ViewHolder> {
    private Context mContext;
    private TypedArray mCircles;
    private TypedArray mColors;
    private TypedArray mColorBG;
    private String[] mColorText;
    /**
     * Index of the row marked as in use; it is forced to 0 in night mode, whatever theme is saved.
     */
    private int mCurrentTheme;

    public ThemeChooseAdapter(Context context) {
        mContext=context;
        mCircles = context.getResources().obtainTypedArray(R.array.circles_drawable);
        mColors = context.getResources().obtainTypedArray(R.array.colors_theme);
        mColorText = context.getResources().getStringArray(R.array.colors_text);
        mColorBG = context.getResources().obtainTypedArray(R.array.use_background);
        mCurrentTheme = Utility.getThemeCurrentType(context);
        if (Utility.isNightMode(context))
            mCurrentTheme = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_choose_theme, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mImageView.setBackgroundDrawable(mCircles.getDrawable(position));
        holder.mColorText.setText(mColorText[position]);
        // getColor falls back to 0, a fully transparent colour, if the entry at this index is not
        // a colour.
        holder.mColorText.setTextColor(mColors.getColor(position, 0));
        if (position == mCurrentTheme) {
            holder.mUseText.setText(mContext.getString(R.string.theme_using));
            holder.mUseText.setActivated(true);
            holder.mUseText.setTextColor(mColors.getColor(position, 0));
        } else {
            holder.mUseText.setText(mContext.getString(R.string.theme_use));
            holder.mUseText.setActivated(false);
            // Every unselected row takes the background of the current theme's entry, not its own,
            // so all the use buttons match the active theme.
            holder.mUseText.setBackgroundDrawable(mColorBG.getDrawable(mCurrentTheme));
        }
        // In night mode, row 0's texts are forced to white, overriding the colours set above.
        if (Utility.isNightMode(mContext) && position == 0) {
            holder.mColorText.setTextColor(Color.WHITE);
            holder.mUseText.setTextColor(Color.WHITE);
        }
        holder.mUseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previously selected row is rebound before mCurrentTheme changes, so it goes
                // back to the use label.
                notifyItemChanged(mCurrentTheme);
                Utility.setTheme(mContext, position);
                // Tapping the row already in use still saves the theme but skips the restart.
                if (position != mCurrentTheme) {
                    Intent i = new Intent(mContext, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears the existing task and starts
                    // MainActivity fresh, so the new theme applies from the first screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mContext.startActivity(i);
                    Utility.setChangeTheme(mContext, true);
                }
                mCurrentTheme = position;
                notifyItemChanged(mCurrentTheme);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes only from the text array.
        return mColorText.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mColorText;
        private TextView mUseText;
        private ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mColorText = (TextView) itemView.findViewById(R.id.tv_choose_theme);
            mUseText = (TextView) itemView.findViewById(R.id.tv_use_choose_theme);
            mImageView = (ImageView) itemView.findViewById(R.id.iv_choose_theme);
        }
    }
}
