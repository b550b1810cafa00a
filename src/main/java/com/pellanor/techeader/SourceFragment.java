/*
 * Lets the user manage news sources in two four-column grids: sources in use, saved in in.json,
 * and unused sources, saved in out.json. onCreate loads both lists into static fields, both
 * adapters receive these same list objects, and onStop writes them back. Drag-and-drop in the
 * in-use grid reorders that list in place. The edit label switches a mode flag and rebuilds the
 * in-use adapter, and upDateSource rebinds both grids from the current lists.
 */
package com.pellanor.techeader;

import android.os.Bundle;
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

import com.pellanor.techeader.adapter.SourceInAdapter;
import com.pellanor.techeader.adapter.SourceOutAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SourceFragment extends Fragment {
    /**
     * ViewPagerFragment reads this same file to build its tabs and seeds both files with defaults.
     */
    public static final String FILENAME_IN  = "in.json";
    public static final String FILENAME_Out = "out.json";

    private Toolbar     mToolbar;
    private TextView    mEdit;
    private RecyclerView mSourcesIn;
    private RecyclerView mSourcesOut;

    private SourceInAdapter mInAdapter;
    private SourceOutAdapter mOutAdapter;

    /**
     * Static, so both lists outlive this fragment instance; the adapters and the drag callback
     * hold these same objects, and onStop writes whatever they then contain.
     */
    private static ArrayList<String> sInData;
    private static ArrayList<String> sOutData;

    private static final String TAG = "SourceFragment";
    /**
     * Flipped by each tap on mEdit and passed to every new in-use adapter.
     */
    private boolean mEditing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // readSources returns null for a file that was never written, in which case the
            // following addition is skipped.
            sInData = Utility.readSources(getActivity(), FILENAME_IN);
            sOutData = Utility.readSources(getActivity(), FILENAME_Out);

            // Add the newer sources to the unused list if neither list has them yet
            if (sInData != null && sOutData != null &&
                    !sInData.contains("InfoQ") && !sOutData.contains("InfoQ")) {
                sOutData.add("InfoQ");
                sOutData.add("雷锋网");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_bar_source, container, false);

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);


        DrawerLayout drawerLayout = ((MainActivity) getActivity()).mDrawerLayout;
        // Ties the toolbar's navigation icon to the activity's drawer; syncState then sets the
        // icon to match whether the drawer is open.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity()
                , drawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        mEdit = (TextView) v.findViewById(R.id.edit_source);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditing = !mEditing;
                // A new adapter is built on each tap so that every cell is bound again with the
                // new mode.
                mSourcesIn.setAdapter(new SourceInAdapter(sInData
                        , sOutData, mEditing, SourceFragment.this));
                int id = mEditing ? R.string.complete : R.string.edit;
                mEdit.setText(id);
            }
        });

        mSourcesIn = (RecyclerView) v.findViewById(R.id.rv_source_in);
        mSourcesOut = (RecyclerView) v.findViewById(R.id.rv_source_out);
        mSourcesIn.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mSourcesOut.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        
        mInAdapter   = new SourceInAdapter(sInData, sOutData, false, this);
        // Receives the lists in swapped order: unused first, then in use.
        mOutAdapter  = new SourceOutAdapter(sOutData, sInData, this);

        mSourcesIn.setAdapter(mInAdapter);
        mSourcesOut.setAdapter(mOutAdapter);

        // Allows dragging in all four directions and no swipe directions, since swipeDirs is 0.
        MySimpleCallback simpleCallback = new MySimpleCallback(ItemTouchHelper.LEFT |
                ItemTouchHelper.RIGHT | ItemTouchHelper.UP |ItemTouchHelper.DOWN, 0, sInData);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleCallback);
        mItemTouchHelper.attachToRecyclerView(mSourcesIn);

        return v;
    }

    private class MySimpleCallback extends ItemTouchHelper.SimpleCallback {
        private ArrayList<String> mData;

        public MySimpleCallback(int dragDirs, int swipeDirs, ArrayList<String> data) {
            super(dragDirs, swipeDirs);
            mData = data;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int start = viewHolder.getAdapterPosition();
            int end   = target.getAdapterPosition();

            // Moves the item by adjacent swaps so that the others keep their order; for example,
            // start 1 and end 3 swap (1,2) and then (2,3), putting the dragged item at 3 and
            // shifting items 2 and 3 up by one.
            if (start < end) {
                for (int i = start; i < end; i++) {
                    Collections.swap(mData, i, i + 1);
                }
            }
            else {
                for (int i = start; i > end; i--) {
                    Collections.swap(mData, i, i - 1);
                }
            }
            // The list is already updated, so the adapter only needs to animate the move.
            recyclerView.getAdapter().notifyItemMoved(start, end);

            // Returning true tells ItemTouchHelper that the move happened, so the drag continues
            // from the new position.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }
    
    /**
     * Rebuilds the in-use adapter with the current edit mode and re-sets the existing unused
     * adapter, so both grids rebind from sInData and sOutData.
     */
    public void upDateSource() {
        mSourcesIn.setAdapter(new SourceInAdapter(sInData, sOutData, mEditing, this));
        mSourcesOut.setAdapter(mOutAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Saves both lists each time the fragment stops; a list that is still null is written
            // as an empty array.
            Utility.writeSources(getActivity(), sInData, FILENAME_IN);
            Utility.writeSources(getActivity(), sOutData, FILENAME_Out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
