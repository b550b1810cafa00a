/*
 * Shows the article list for one source, first from the database and then from a fresh download. A
 * pull-to-refresh, or onResume when the last refresh is at least 30 minutes old and the network is
 * usable, starts a FetchRSS that replaces the adapter when done. A connectivity receiver
 * registered in onCreate and unregistered in onDestroy keeps the network flag and the swipe's
 * enabled state current. The last refresh time is stored per source in the default shared
 * preferences.
 */
package com.pellanor.techeader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellanor.techeader.adapter.RecyclerCursorAdapter;

public class NewsFragment extends Fragment {

    private static final String TAG = "NewsFragment";
    private static final String ARG_SOURCE = "ARG_SOURCE";

    private RSSDataBaseHelper mDataBaseHelper;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFAB;
    private TextView mLastRefreshTV;

    private SharedPreferences mSharedPreferences;

    private String mSource;
    private boolean mAvailableNetwork;
    private BroadcastReceiver mNetworkChangedReceiver;
    private long mLastRefresh;

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;

    /**
     * The source should be one of the FetchRSS keys; any other name makes refreshes do nothing.
     */
    public static NewsFragment newInstance(String source) {
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE, source);

        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataBaseHelper = new RSSDataBaseHelper(getActivity());
        mSource = getArguments().getString(ARG_SOURCE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAvailableNetwork = Utility.availableNetWorkToLoad(getActivity());

        mNetworkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The swipe is allowed only while Utility reports a network fit for loading.
                mAvailableNetwork = Utility.availableNetWorkToLoad(getActivity());
                mSwipeRefreshLayout.setEnabled(mAvailableNetwork);
            }
        };

        if (mNetworkChangedReceiver != null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mNetworkChangedReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(Utility.availableNetWorkToLoad(getActivity()));
        // Disables further swipes until FetchRSS re-enables them, and stores the time before
        // fetching, so a failed fetch still counts toward the 30-minute wait.
        mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setEnabled(false);
                mSwipeRefreshLayout.setRefreshing(true);
                mSharedPreferences.edit().putLong(mSource + " lastRefresh", System.currentTimeMillis()).apply();
                new FetchRSS(getActivity()).
                        fetch(mRecyclerView, mSource, mSwipeRefreshLayout);
            }
        };
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Shows up to 20 stored articles at once, before any download.
        mRecyclerView.setAdapter(new RecyclerCursorAdapter(getActivity(),
                mDataBaseHelper.queryArticlesBySource(mSource, 20),
                mSource));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy of zero also hides the button.
                if (dy >= 0) {//向下滑为正
                    mFAB.hide();
                } else if (dy < 0) {//向上滑为负
                    mFAB.show();
                }
            }
        });

        // Assigned after the scroll listener is added; the listener only uses it once scrolling
        // happens.
        mFAB = (FloatingActionButton) v.findViewById(R.id.fab);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible()) {
            mLastRefresh = mSharedPreferences.getLong(mSource + " lastRefresh", 0);
            // 1800000 ms is 30 minutes; with no stored time the default 0 makes the difference
            // huge, so a first visit refreshes whenever the network allows.
            if (System.currentTimeMillis() - mLastRefresh >= 1800000 && mAvailableNetwork) {
                mOnRefreshListener.onRefresh();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the view goes away; the receiver is unregistered from the
        // activity it was registered with.
        mRecyclerView.setAdapter(null);
        super.onDestroy();
        if (mNetworkChangedReceiver != null) {
            getActivity().unregisterReceiver(mNetworkChangedReceiver);
        }
    }
}
