/*
 * Runs MainActivity through Robolectric and finds the tab for SOURCE among the pager fragment's
 * children, then drives its list, pull-to-refresh, read-more row, floating button and row taps.
 * Articles come either from storeArticles writing straight to the database or from a FeedServer
 * serving the source's feed. Network state is changed with TestSupport.setNetwork and a
 * connectivity broadcast. Asynchronous work is awaited with TestSupport.waitFor or by idling the
 * main looper.
 */
package com.norrotro.techreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.norrotro.techreader.activity.MainActivity;
import com.norrotro.techreader.activity.WebActivity;
import com.norrotro.techreader.data.RSSDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * A tab of MainActivity and its NewsFragment: the list, refresh, read more, network changes and
 * a tap on a row.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The tab is found by this source name, and articles are stored under it.
     */
    private static final String SOURCE = FetchRSS.RSS_SSPAI;

    /** Stores count articles of the first tab's source, one a minute back from now; even ones have a picture. */
    private static void storeArticles(int count) {
        RSSDataBaseHelper dataBaseHelper = new RSSDataBaseHelper(TestSupport.app());
        for (int i = 0; i < count; i++) {
            // Article i is dated i minutes before now, so article 0 is the newest and comes first.
            String date = DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis() - i * 60000L).toString();
            dataBaseHelper.addArticle(SOURCE, "article " + i, date, "http://sspai.com/" + i,
                    i % 2 == 0 ? "http://cdn.sspai.com/" + i + ".jpg" : null, null, null);
        }
    }

    private static View newsView(MainActivity activity) {
        // At start this is the pager fragment. Its tabs live in its child fragment manager, and
        // each tab keeps its source under ARG_SOURCE in its arguments.
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && SOURCE.equals(fragment.getArguments().getString("ARG_SOURCE"))) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab of " + SOURCE);
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) newsView(activity).findViewById(R.id.recycler_view);
    }

    private static SwipeRefreshLayout swipe(MainActivity activity) {
        return (SwipeRefreshLayout) newsView(activity).findViewById(R.id.swipe_refresh);
    }

    /** What SwipeRefreshLayout does at the end of a pull, whose animation Robolectric does not draw. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Reflection is needed because the listener field is private and has no getter.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void waitForSpinnerToStop(final SwipeRefreshLayout swipe) throws Exception {
        // A refresh also disables the pull, so the spinner counts as stopped only when refreshing
        // has ended and the pull is enabled again.
        TestSupport.waitFor(() -> !swipe.isRefreshing() && swipe.isEnabled());
    }

    @Test
    public void tabShowsTheNewestTwentyAsCardsThenReadMoreUntilNoneAreLeft() throws Exception {
        storeArticles(25);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(activity);

        // 25 stored articles give the newest 20 rows plus the read-more row: 21.
        assertEquals(21, list.getAdapter().getItemCount());
        View imageCard = TestSupport.row(list, 0).itemView;
        assertEquals("article 0", ((TextView) imageCard.findViewById(R.id.title_item)).getText().toString());
        assertEquals(SOURCE, ((TextView) imageCard.findViewById(R.id.source_item)).getText().toString());
        assertNotNull(imageCard.findViewById(R.id.image_item));
        // Row 1 is article 1, which has no picture, so its card has no image view.
        assertNull(TestSupport.row(list, 1).itemView.findViewById(R.id.image_item));
        TextView tip = (TextView) TestSupport.row(list, 20).itemView;
        assertEquals(activity.getString(R.string.click_to_read_more), tip.getText().toString());

        tip.performClick();
        // One tap loads the remaining five: 25 articles plus the tip make 26.
        assertEquals(26, list.getAdapter().getItemCount());
        tip = (TextView) TestSupport.row(list, 25).itemView;
        // With nothing left to load, the tip shows the no-more toast and hides itself.
        tip.performClick();
        assertEquals(activity.getString(R.string.click_read_no_more), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tip.getVisibility());

        activity.findViewById(R.id.fab).performClick();
        // Two seconds of main-looper time let any posted scroll run before the first visible row
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void pullFetchesTheFeedShowsItAndStopsTheSpinner() throws Exception {
        // try-with-resources stops the server and moves the proxy port away even when an assert
        // fails.
        try (FeedServer server = new FeedServer()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            SwipeRefreshLayout swipe = swipe(activity);
            // The refresh on resume found nothing served.
            waitForSpinnerToStop(swipe);
            // The unserved feed got a 500, which ends in the time-out toast and leaves a single
            // row.
            assertEquals(activity.getString(R.string.toast_network_time_out), ShadowToast.getTextOfLatestToast());
            assertEquals(1, list(activity).getAdapter().getItemCount());

            server.serveFeed(FetchRSS.URL_SSPAI,
                    "<title>new</title><link>http://sspai.com/new</link><pubDate>Tue, 15 Dec 2026 09:30:00 +0000</pubDate>",
                    "<title>older</title><link>http://sspai.com/older</link><pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate>");
            pull(swipe);
            // Right after the pull the spinner shows, and further pulls stay disabled until the
            // fetch ends.
            assertTrue(swipe.isRefreshing());
            assertFalse(swipe.isEnabled());
            final RecyclerView list = list(activity);
            // Two new articles plus the extra row make three, with the newer pubDate first.
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
            waitForSpinnerToStop(swipe);
            assertEquals("new", ((TextView) TestSupport.row(list, 0).itemView.findViewById(R.id.title_item)).getText().toString());
        }
    }

    @Test
    public void resumeRefreshesOnlyWhenTheLastRefreshIsThirtyMinutesOld() throws Exception {
        try (FeedServer server = new FeedServer()) {
            server.serveFeed(FetchRSS.URL_SSPAI, "<title>new</title><link>http://sspai.com/new</link><pubDate>x</pubDate>");
            // Twenty-nine minutes is under the limit, so the resume must not refresh; a refresh
            // would overwrite this time with its own start.
            long recently = System.currentTimeMillis() - 29 * 60000L;
            PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                    .putLong(SOURCE + " lastRefresh", recently).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A refresh would have stored its start time.
            assertEquals(recently, PreferenceManager.getDefaultSharedPreferences(activity)
                    .getLong(SOURCE + " lastRefresh", 0L));

            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putLong(SOURCE + " lastRefresh", System.currentTimeMillis() - 30 * 60000L).commit();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final RecyclerView list = list(activity);
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        }
    }

    @Test
    public void aFeedThatFailsToParseLeavesAnEmptyListAndNoCrashLater() throws Exception {
        try (FeedServer server = new FeedServer()) {
            // The feed is cut off inside its first item, so it cannot be parsed.
            server.serveFeed(FetchRSS.URL_SSPAI, "<title>broken</channel>");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            SwipeRefreshLayout swipe = swipe(controller.get());
            waitForSpinnerToStop(swipe);
            // Unlike the time-out case, which keeps one row, a parse failure leaves the adapter
            // with no rows.
            assertEquals(0, list(controller.get()).getAdapter().getItemCount());

            // A second pull, followed by pause, stop and destroy, must all complete without
            // throwing after the failed parse.
            pull(swipe);
            waitForSpinnerToStop(swipe);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tapOpensTheArticleOrTellsThatNoNetworkIsThere() {
        storeArticles(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = TestSupport.row(list(activity), 0).itemView;

        // The tapped row's link, title and picture go into WebActivity's extras.
        card.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://sspai.com/0", intent.getStringExtra("EXTRA_URL"));
        assertEquals("article 0", intent.getStringExtra("EXTRA_TITLE"));
        assertEquals("http://cdn.sspai.com/0.jpg", intent.getStringExtra("EXTRA_IMAGE_URL"));

        // With no active network the tap starts nothing and only shows a toast.
        TestSupport.setNetwork(null);
        card.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.toast_no_available_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityBroadcastEnablesThePullOnlyWithAUsableNetwork() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout swipe = swipe(activity);

        TestSupport.setNetwork(null);
        // The broadcast is delivered through the main looper, which is idled before the pull's
        // state is read.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isEnabled());

        // A Wi-Fi network reported as both available and connected turns the pull back on.
        TestSupport.setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(swipe.isEnabled());
    }
}
