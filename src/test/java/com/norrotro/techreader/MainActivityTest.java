/*
 * Each test builds MainActivity through Robolectric's full setup and inspects the first screen.
 * The tests cover the toolbar, the drawer menu, and tab titles that match the seeded in and out
 * source lists. They also show that a corrupted saved list is replaced by the seeded one, and that
 * a quick reopen returns to the tab shown last.
 */
package com.norrotro.techreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.norrotro.techreader.activity.MainActivity;
import com.norrotro.techreader.data.RSSDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The app started from its launcher activity. Also the start command of the README: it prints
 * what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarDrawerAndOneTabPerSeededSource() throws Exception {
        RSSDataBaseHelper dataBaseHelper = new RSSDataBaseHelper(TestSupport.app());
        // An article dated 2000 gives the cleanup in onCreate something to remove; the final count
        // of zero shows that it ran.
        dataBaseHelper.addArticle("36氪", "old", "2000-01-01 10:00", "http://36kr.com/p/old",
                null, null, null);

        // setup takes the activity to a resumed, visible state, so the fragments and their tabs
        // exist before the asserts run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        List<String> tabs = TestSupport.tabTitles(activity);
        System.out.println("Toolbar: " + toolbar.getTitle());
        System.out.println("Tabs: " + tabs);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        NavigationView drawer = (NavigationView) activity.mDrawerLayout.findViewById(R.id.nav_view);
        assertEquals(3, drawer.getMenu().size());
        List<String> seeded = Arrays.asList("少数派", "瘾科技", "虎嗅", "爱范儿", "cnBeta", "科技報橘",
                "泛科學", "雷锋网", "36氪", "极客公园", "品玩");
        assertEquals(seeded, tabs);
        // The eleven seeded names are also written to in.json, and the three others to out.json.
        assertEquals(seeded, Utility.readSources(activity, "in.json"));
        assertEquals(Arrays.asList("知乎日报", "奇客", "InfoQ"), Utility.readSources(activity, "out.json"));
        // Articles older than ten days are gone at start.
        assertEquals(0, dataBaseHelper.queryArticlesBySource(null, 0).getCount());
    }

    @Test
    public void anUnreadableSavedListIsSeededAgain() throws Exception {
        try (OutputStream out = TestSupport.app().openFileOutput("in.json", Context.MODE_PRIVATE)) {
            // The array is cut off inside a string, so it cannot be read and the eleven seeded
            // sources are used instead.
            out.write("[\"少数派\", \"瘾".getBytes(StandardCharsets.UTF_8));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(11, TestSupport.tabTitles(activity).size());
    }

    @Test
    public void reopenedWithinThreeMinutesShowsTheLastTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewPager_main)).setCurrentItem(4, false);
        controller.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, ((ViewPager) again.findViewById(R.id.viewPager_main)).getCurrentItem());
    }
}
