/*
 * Shows the theme choices in a one-column list with dividers, built by ThemeChooseAdapter, on a
 * white background unless night mode is on. It is a framework (android.app) fragment, not a
 * support one. Pressing the action-bar home button closes the host activity.
 */
package com.norrotro.techreader.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.adapter.DividerItemDecoration;
import com.norrotro.techreader.adapter.ThemeChooseAdapter;

public class ThemeChooseFragment extends Fragment {

    private RecyclerView mRecyclerView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would not receive the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_theme_choose, container, false);

        boolean isNightMode = Utility.isNightMode(getActivity());
        mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_theme_choose);
        mRecyclerView.setAdapter(new ThemeChooseAdapter(getActivity()));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // In night mode the layout keeps its own background.
        if (!isNightMode) {
            v.setBackgroundColor(Color.WHITE);
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the host activity and returns true to consume the event; other items
            // go to the superclass.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
