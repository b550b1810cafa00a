/*
 * Hosts the main screen: a toolbar wired to the activity's navigation drawer, and a scrollable row
 * of tabs over a ViewPager with one page per source name. The source list is loaded from, or
 * seeded into, saved files in onCreate and shared by reference with the pager adapter, so it must
 * be set before onCreateView runs. Preferences carry the current page and the time the view was
 * torn down from onDestroyView to the next onCreateView, which reopens that page only after a
 * short absence.
 */
package com.norrotro.techreader.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.activity.MainActivity;

import java.util.ArrayList;

public class ViewPagerFragment extends Fragment {
    public static final String PREF_LAST_CLOSE_TIME="last_close_time";
    private static final String PREF_KEY_PAGE = "page";
    private Toolbar mToolbar;
    private ArrayList<String> mSources;
    private SharedPreferences mSharedPreferences;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mSources across configuration changes, so onCreate and the
        // file read run once, while onCreateView runs again for each new activity.
        setRetainInstance(true);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The inner catch lets a failed read leave mSources null, which the check below turns into
        // the default seeding; the outer catch covers failures while seeding or writing.
        try {
            try {
                mSources = Utility.readSources(getActivity(), "in.json");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result from readSources, or a list it could not read, is treated as "no saved
            // list": the defaults are seeded and written once, with in.json holding the tabs shown
            // and out.json holding the rest.
            if (mSources==null){
                mSources=new ArrayList<>();
                ArrayList<String> out=new ArrayList<>();
                mSources.add("少数派");
                mSources.add("瘾科技");
                mSources.add("虎嗅");
                mSources.add("爱范儿");
                mSources.add("cnBeta");
                mSources.add("科技報橘");
                mSources.add("泛科學");
                mSources.add("雷锋网");
                mSources.add("36氪");
                mSources.add("极客公园");
                mSources.add("品玩");
                out.add("知乎日报");
                out.add("奇客");
                out.add("InfoQ");
                Utility.writeSources(getActivity(), mSources, "in.json");
                Utility.writeSources(getActivity(), out, "out.json");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.app_bar_main, container, false);

        // Set the toolbar to be the action_bar
        mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);

        // Set up the hamburger icon to open and close the drawer
        final DrawerLayout drawerLayout = ((MainActivity) getActivity()).mDrawerLayout;
        // The toggle draws the hamburger on this toolbar and opens or closes the drawer owned by
        // MainActivity; syncState makes the icon match the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The adapter holds the same list object as mSources, so edits to mSources change the tabs
        // once the adapter is notified. The pages are this fragment's children and go with it.
        MyFragmentStatePagerAdapter adapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), mSources);
        mViewPager = (ViewPager) root.findViewById(R.id.viewPager_main);
        mViewPager.setAdapter(adapter);
        // With a limit of 2, two pages on each side of the current one are kept alive; the state
        // adapter destroys pages further away and keeps their saved state for later.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener());
        mTabLayout = (TabLayout) root.findViewById(R.id.tab_layout);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);
        // Restore the last page only if the app was closed less than three minutes ago
        if (System.currentTimeMillis()-mSharedPreferences.getLong(PREF_LAST_CLOSE_TIME,0)<180000){
            mViewPager.setCurrentItem(mSharedPreferences.getInt(PREF_KEY_PAGE, 0),false);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Each edit is applied on its own; the page is saved as a position in mSources, so
        // onCreateView reopens whatever source sits at that index then.
        mSharedPreferences.edit().putLong(PREF_LAST_CLOSE_TIME,System.currentTimeMillis()).apply();
        mSharedPreferences.edit().putInt(PREF_KEY_PAGE, mViewPager.getCurrentItem()).apply();
        super.onDestroyView();
    }

    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> sources;

        public MyFragmentStatePagerAdapter(FragmentManager fm, ArrayList<String> sources) {
            super(fm);
            this.sources = sources;
        }

        @Override
        public Fragment getItem(int position) {
            // Called when the pager has no live page at this position; the state adapter gives the
            // new NewsFragment the saved state of the page that was destroyed there.
            return NewsFragment.newInstance(sources.get(position));
        }

        @Override
        public int getCount() {
            return sources.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return sources.get(position);
        }
    }
}
