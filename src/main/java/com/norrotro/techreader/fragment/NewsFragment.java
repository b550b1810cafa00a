/*
 * Shows the stored articles of one source, taken from the fragment arguments, in a list and
 * refreshes them through FetchRSS. A refresh starts on a swipe, or in onResume when the last one
 * was at least 30 minutes ago and the network is usable. A connectivity broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, keeps the network flag current and turns
 * swiping on or off. Shared preferences keep, per source, the last refresh time and the first
 * fully visible row, so that scrolling can be restored on a quick return.
 */
package com.norrotro.techreader.fragment;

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

import com.norrotro.techreader.FetchRSS;
import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.adapter.RecyclerCursorAdapter;
import com.norrotro.techreader.data.RSSDataBaseHelper;

public class NewsFragment extends Fragment {

    private static final String TAG = "NewsFragment";

    private RSSDataBaseHelper mDataBaseHelper;
    private BroadcastReceiver mNetworkChangedReceiver;
    private boolean mAvailableNetwork;
    private RecyclerView mRecyclerView;
    private TextView mLastRefreshTV;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private FloatingActionButton mFAB;

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;

    private String mSource;
    private long mLastRefresh;
    private SharedPreferences mSharedPreferences;
    /**
     * Preference keys are built as source + suffix, so each source keeps its own saved position.
     */
    private static final String PREF_LAST_VISBLE_ITEM = "_last_visit_item";
    private static final String ARG_SOURCE = "ARG_SOURCE";


    /**
     * Use this factory so that onCreate finds the source in the arguments. A null source makes the
     * list show every stored article.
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
        // This is the first value; onResume relies on it until a connectivity broadcast updates
        // it.
        mAvailableNetwork = Utility.availableNetWorkToLoad(getActivity());
        mNetworkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAvailableNetwork = Utility.availableNetWorkToLoad(getActivity());
                mSwipeRefreshLayout.setEnabled(mAvailableNetwork);
            }
        };

        if (mNetworkChangedReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mNetworkChangedReceiver, intentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean nightMode = Utility.isNightMode(getActivity());
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light
        );
        mSwipeRefreshLayout.setEnabled(Utility.availableNetWorkToLoad(getActivity()));
        mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swiping is turned off while the fetch runs so a second swipe can't start another
                // one. The layout is handed to FetchRSS together with the list.
                mSwipeRefreshLayout.setEnabled(false);
                mSwipeRefreshLayout.setRefreshing(true);

                // The time is saved before the fetch starts, so a failed fetch still delays the
                // automatic refresh in onResume by 30 minutes.
                mSharedPreferences.edit().putLong(mSource + " lastRefresh", System.currentTimeMillis()).apply();
                new FetchRSS(getActivity()).fetch(mRecyclerView, mSource, mSwipeRefreshLayout);
            }
        };
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Only the 20 newest articles of the source are loaded when a source is set.
        RecyclerCursorAdapter adapter = new RecyclerCursorAdapter(getActivity(),
                mDataBaseHelper.queryArticlesBySource(mSource,20), mSource);
        mRecyclerView.setAdapter(adapter);
        // 180000 ms is 3 minutes. SourceFragment.upDateSource writes 0 to "last_close_time", which
        // turns this restore off. Saved positions of 20 or more are skipped, because the list
        // holds at most 20 rows.
        if ((System.currentTimeMillis() - mSharedPreferences.getLong("last_close_time", 0L)) < 180000) {
            int lastVisitItem = mSharedPreferences.getInt(mSource + PREF_LAST_VISBLE_ITEM, 0);
            if (lastVisitItem < 20) mRecyclerView.scrollToPosition(lastVisitItem);
        }

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A dy of 0 also hides the button. mFAB is only assigned below, which works
                // because scroll callbacks arrive after this method returns.
                if (dy >= 0) {
                    mFAB.hide();
                } else if (dy < 0){
                    mFAB.show();
                }
            }
        });
        mFAB = (FloatingActionButton) v.findViewById(R.id.fab);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        });
        if (nightMode){
            v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkNight));
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        mLastRefresh = mSharedPreferences.getLong(mSource + " lastRefresh", 0L);
        // 1000*60*30 = 1,800,000 ms, i.e. 30 minutes. The listener is called directly, so
        // onCreateView must already have created it and the layout it uses.
        if (System.currentTimeMillis() - mLastRefresh >= 1000 * 60 * 30 && mAvailableNetwork) {
            mOnRefreshListener.onRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Records the first row that is fully on screen, which onCreateView uses to restore
        // scrolling when the app is reopened within 3 minutes.
        mSharedPreferences.edit().putInt(mSource + PREF_LAST_VISBLE_ITEM,
                mLayoutManager.findFirstCompletelyVisibleItemPosition()).apply();
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        // Detaches the adapter from the list before the fragment is destroyed.
        mRecyclerView.setAdapter(null);

        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (mNetworkChangedReceiver != null) getActivity().unregisterReceiver(mNetworkChangedReceiver);
    }
}
