/*
 * Shows the news screen as scrollable tabs, one NewsFragment per source name in in.json, in list
 * order. On first run, or when the list cannot be read, onCreate writes default lists for both the
 * in-use and the unused files before the view is built. onCreateView wires the toolbar to the host
 * activity's drawer and fills the pager from mSources.
 */
package com.pellanor.techeader;

import android.os.Bundle;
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

import java.util.ArrayList;

public class ViewPagerFragment extends Fragment {
    private Toolbar  mToolbar;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Source names in tab order.
     */
    private ArrayList<String>  mSources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The inner catch lets a failed read fall through to the seeding below, since mSources
            // then stays null.
            try {
                mSources = Utility.readSources(getActivity(), SourceFragment.FILENAME_IN);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Nothing saved yet, or nothing readable, so both files are seeded with defaults.
            // Because the seeded out list already contains InfoQ, SourceFragment will not add InfoQ
            // or 雷锋网 again.
            if(mSources == null) {
                mSources = new ArrayList<>();
                // The unused sources, written to the out file.
                ArrayList<String> mApprovedSite = new ArrayList<>();

                mSources.add("少数派");
                mSources.add("瘾科技");
                mSources.add("36氪");
                mSources.add("虎嗅");
                mSources.add("爱范儿");
                mSources.add("cnBeta");
                mSources.add("雷锋网");
                mSources.add("极客公园");

                mApprovedSite.add("知乎日报");
                mApprovedSite.add("奇客");
                mApprovedSite.add("InfoQ");

                // If either write throws, the outer catch prints the error while mSources still
                // holds the defaults for the tabs.
                Utility.writeSources(getActivity(), mSources, SourceFragment.FILENAME_IN);
                Utility.writeSources(getActivity(), mApprovedSite, SourceFragment.FILENAME_Out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_bar_main, container, false);

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);

        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);

        DrawerLayout drawerLayout = ((MainActivity) getActivity()).mDrawerLayout;
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity()
                , drawerLayout, mToolbar, R.string.navigation_drawer_open
                , R.string.navigation_drawer_close);

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // The child fragment manager makes each NewsFragment belong to this fragment.
        MyFragmentStatePagerAdapter pagerAdapter = new MyFragmentStatePagerAdapter(
                getChildFragmentManager(), mSources);
        mViewPager = (ViewPager) v.findViewById(R.id.viewPager_main);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener());

        mTabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Builds one tab per page, using getPageTitle, and keeps the tab selection in step with
        // the pager.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(pagerAdapter);

        return v;
    }

    /**
     * FragmentStatePagerAdapter keeps only the saved state of pages that are off screen, not their
     * fragments.
     */
    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> sources;
        public MyFragmentStatePagerAdapter(FragmentManager fm, ArrayList<String> sources) {
            super(fm);
            this.sources = sources;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when a page needs a new fragment, which receives the source name at that
            // position.
            return NewsFragment.newInstance(sources.get(position));
        }

        @Override
        public int getCount() {
            return sources.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the source name itself.
            return sources.get(position);
        }
    }
}
