/*
 * Lets the user choose which news sources are shown: an "in" list and an "out" list in two
 * four-column grids, read from in.json and out.json in onCreate and written back in onStop. Both
 * lists are static, and each adapter and the drag callback get the same list objects, so every
 * change made through them edits the lists that are saved. The edit button rebuilds the "in"
 * adapter with the editing flag. Dragging reorders the "in" list. upDateSource rebinds both grids
 * and clears "last_close_time".
 */
package com.norrotro.techreader.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.activity.MainActivity;
import com.norrotro.techreader.adapter.SourceInAdapter;
import com.norrotro.techreader.adapter.SourceOutAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SourceFragment extends Fragment {

    private static final String TAG = "SourceFragment";
    public static final String ACTION_SOURCE_CHANGED = "com.norrotro.techreader.fragment.SourceFragment.ACTION_SOURCE_CHANGED";
    public static final String FILENAME_IN = "in.json";
    public static final String FILENAME_Out = "out.json";
    /**
     * Static, so the lists outlive a single fragment instance and are shared by all of them.
     */
    private static ArrayList<String> sInData;
    private static ArrayList<String> sOutData;
    private SourceInAdapter mInAdapter;
    private SourceOutAdapter mOutAdapter;
    private RecyclerView mSourcesIn;
    private RecyclerView mSourcesOut;
    private boolean mEditing;
    private TextView mEdit;
    private Toolbar mToolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            sInData = Utility.readSources(getActivity(), FILENAME_IN);
            sOutData = Utility.readSources(getActivity(), FILENAME_Out);
            // add sources missing from both saved lists to the out list
            if (sInData != null && sOutData != null
                    && !(sInData.contains("数字尾巴") || sOutData.contains("数字尾巴"))) {
                sOutData.add("数字尾巴");
                if (!(sInData.contains("品玩") || sOutData.contains("品玩"))) {
                    sOutData.add("品玩");
                    if (!(sInData.contains("泛科學") || sOutData.contains("泛科學"))) {
                        sOutData.add("泛科學");
                        sOutData.add("科技報橘");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean nightMode = Utility.isNightMode(getActivity());
        View v = inflater.inflate(R.layout.app_bar_source, container, false);
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);

        DrawerLayout drawerLayout = ((MainActivity) getActivity()).mDrawerLayout;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();


        mEdit = (TextView) v.findViewById(R.id.edit_source);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditing = !mEditing;
                // A new adapter over the same lists is built on each toggle, so the grid redraws
                // in the new mode.
                mSourcesIn.setAdapter(new SourceInAdapter(sInData, sOutData, mEditing, SourceFragment.this));
                int res = mEditing ? R.string.complete : R.string.edit;
                mEdit.setText(res);
            }
        });

        TextView dragTips = (TextView) v.findViewById(R.id.source_drag_tips);


        mSourcesIn = (RecyclerView) v.findViewById(R.id.rv_source_in);
        mSourcesOut = (RecyclerView) v.findViewById(R.id.rv_source_out);
        mSourcesIn.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mSourcesOut.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mInAdapter = new SourceInAdapter(sInData, sOutData, false, this);
        mOutAdapter = new SourceOutAdapter(sOutData, sInData, this);
        mSourcesIn.setAdapter(mInAdapter);
        mSourcesOut.setAdapter(mOutAdapter);
        // Drag is allowed in all four directions; swipe directions are 0, so onSwiped is never
        // triggered.
        ItemTouchHelper.SimpleCallback mySimpleCallback = new MySimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                0, sInData);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mySimpleCallback);
        itemTouchHelper.attachToRecyclerView(mSourcesIn);
        if (nightMode) {
            v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkNight));
        } else {
            int themeColorId = Utility.getThemeColorId(getActivity(), false);
            int themeColor = getResources().getColor(themeColorId);
            mEdit.setTextColor(themeColor);
            dragTips.setTextColor(themeColor);
        }
        return v;
    }

    public void upDateSource() {
        // Re-setting the adapters rebinds both grids after items moved between the lists.
        mSourcesIn.setAdapter(new SourceInAdapter(sInData, sOutData, mEditing, this));
        mSourcesOut.setAdapter(mOutAdapter);
        // A close time of 0 makes NewsFragment's 3-minute check fail, so the news lists don't jump
        // back to old positions after the sources change.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("last_close_time", 0L).apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved on every stop. An IOException is only printed, and the lists stay in memory.
        try {
            Utility.writeSources(getActivity(), sInData, FILENAME_IN);
            Utility.writeSources(getActivity(), sOutData, FILENAME_Out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private class MySimpleCallback extends ItemTouchHelper.SimpleCallback {

        private ArrayList<String> mData;

        public MySimpleCallback(int dragDirs, int swipeDirs, ArrayList<String> data) {
            super(dragDirs, swipeDirs);
            mData = data;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Successive swaps shift the item one step at a time so that the others keep their
            // order. E.g. from 1 to 3 swaps (1,2) then (2,3): [A,B,C,D] becomes [A,C,D,B], which
            // is what notifyItemMoved(1,3) expects.
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(mData, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(mData, i, i - 1);
                }
            }
            recyclerView.getAdapter().notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }
}
