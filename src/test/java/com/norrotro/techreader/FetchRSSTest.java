/*
 * Each test serves a feed at a source's URL, runs FetchRSS.fetch for that source with a fresh
 * RecyclerView, waits until the view is given an adapter, and then reads the source's stored rows.
 * Together they check how each source derives dates, links, titles and its three image URLs. They
 * also check that items with the same link collapse to one row, that repeated fetches add no
 * network dispatcher threads, and that an unknown source name stores nothing.
 */
package com.norrotro.techreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.norrotro.techreader.data.RSSDataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Each source's feed, fetched from the local server, parsed and stored. */
@RunWith(RobolectricTestRunner.class)
public class FetchRSSTest {
    private FeedServer mServer;
    private RSSDataBaseHelper mDataBaseHelper;

    /**
     * A new server for each test, so no served body or hold carries over; tearDown stops it.
     */
    @Before
    public void setUp() throws Exception {
        mServer = new FeedServer();
        mDataBaseHelper = new RSSDataBaseHelper(TestSupport.app());
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /** Fetches the source as a refresh does, waits for the list to be handed its rows, returns them. */
    private Cursor fetch(String source) throws Exception {
        final RecyclerView recyclerView = new RecyclerView(TestSupport.app());
        new FetchRSS(TestSupport.app()).fetch(recyclerView, source, null);
        // The database query below runs only once the list has its adapter, which marks the end of
        // the fetch.
        TestSupport.waitFor(() -> recyclerView.getAdapter() != null);
        return mDataBaseHelper.queryArticlesBySource(source, 0);
    }

    /**
     * Columns in a fixed order: 0 title, 1 link, 2 date, 3 imageUrl, 4 imageUrl_small, 5
     * imageUrl_big. The index-based asserts rely on this order.
     */
    private static String[] row(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        return new String[]{cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("link")),
                cursor.getString(cursor.getColumnIndex("date")),
                cursor.getString(cursor.getColumnIndex("imageUrl")),
                cursor.getString(cursor.getColumnIndex("imageUrl_small")),
                cursor.getString(cursor.getColumnIndex("imageUrl_big"))};
    }

    @Test
    public void feedIsStoredWithFormattedDatesTheDescriptionImageAndOneRowPerLink() throws Exception {
        // Three items: the first and third share a link, and the second has an unparsable date and
        // no img in its description.
        mServer.serveFeed(FetchRSS.URL_SSPAI,
                "<title>first</title><link>http://sspai.com/1</link>"
                        + "<pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate>"
                        + "<description>&lt;p&gt;&lt;img src=\"http://cdn.sspai.com/1_800.jpg\"&gt;&lt;/p&gt;</description>",
                "<title>undated</title><link>http://sspai.com/2</link><pubDate>not a date</pubDate>"
                        + "<description>no picture</description>",
                "<title>first again</title><link>http://sspai.com/1</link>"
                        + "<pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate>"
                        + "<description>&lt;img src=\"http://cdn.sspai.com/1_800.jpg\"&gt;</description>");

        Cursor cursor = fetch(FetchRSS.RSS_SSPAI);

        // Date.UTC takes the year minus 1900 and a zero-based month, so 126 and 11 are 2026 and
        // December. The expected text uses the JVM's default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Date.UTC(126, 11, 15, 8, 30, 0)));
        // Two rows for three items: the repeated link keeps one row, and it carries the later
        // item's title.
        assertEquals(2, cursor.getCount());
        // Text order puts the raw date first.
        assertEquals("not a date", row(cursor, 0)[2]);
        // A description without an img leaves imageUrl null.
        assertNull(row(cursor, 0)[3]);
        // The _800 picture stays as the big URL, while imageUrl and the small URL both become its
        // _640 form.
        assertArrayEquals(new String[]{"first again", "http://sspai.com/1", date,
                "http://cdn.sspai.com/1_640.jpg", "http://cdn.sspai.com/1_640.jpg",
                "http://cdn.sspai.com/1_800.jpg"}, row(cursor, 1));
    }

    @Test
    public void imagesComeFromEachSourcesOwnTagAtSmallerSizes() throws Exception {
        String date = "<pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate>";
        mServer.serveFeed(FetchRSS.URL_IFANR, "<title>i</title><link>http://ifanr.com/1</link>" + date
                + "<image>http://ifanr.example/i.jpg</image>"
                + "<description>&lt;img src=\"http://ifanr.example/other.jpg\"&gt;</description>");
        mServer.serveFeed(FetchRSS.URL_GEEKPARK, "<title>g</title><link>http://geekpark.net/1</link>" + date
                + "<content:encoded>&lt;img src=\"http://7xgeek.example/g.png\"&gt;</content:encoded>");
        mServer.serveFeed(FetchRSS.URL_DGTLE, "<title>d</title><link>http://dgtle.com/1</link>" + date
                + "<description>&lt;img src=\"http://s.dgtle.example/d.jpg?imageView2/2/w/600\"&gt;</description>");
        mServer.serveFeed(FetchRSS.URL_HUXIU, "<title>h</title><link>http://huxiu.com/1</link>" + date
                + "<description>&lt;img src=\"http://img.huxiu.example/h.jpg?f=wangzhan\"&gt;</description>");

        // ifanr takes its picture from the image element rather than the description's img, and
        // adds !400 for both smaller sizes.
        assertArrayEquals(new String[]{"http://ifanr.example/i.jpg!400", "http://ifanr.example/i.jpg!400",
                "http://ifanr.example/i.jpg"}, images(fetch(FetchRSS.RSS_IFANR)));
        // geekpark reads content:encoded and adds imageView queries at widths 360 and 240.
        assertArrayEquals(new String[]{"http://7xgeek.example/g.png?imageView/2/w/360/q/100",
                "http://7xgeek.example/g.png?imageView/2/w/240/q/100",
                "http://7xgeek.example/g.png"}, images(fetch(FetchRSS.RSS_GEEKPARK)));
        // dgtle replaces the 600 width in its query with 360 and 240.
        assertArrayEquals(new String[]{"http://s.dgtle.example/d.jpg?imageView2/2/w/360",
                "http://s.dgtle.example/d.jpg?imageView2/2/w/240",
                "http://s.dgtle.example/d.jpg?imageView2/2/w/600"}, images(fetch(FetchRSS.RSS_DGTLE)));
        // huxiu replaces its query with the !220x350 and !124x220 suffixes, while the big URL
        // keeps the query.
        assertArrayEquals(new String[]{"http://img.huxiu.example/h.jpg!220x350",
                "http://img.huxiu.example/h.jpg!124x220",
                "http://img.huxiu.example/h.jpg?f=wangzhan"}, images(fetch(FetchRSS.RSS_HUXIU)));
    }

    /**
     * Only the first row's three image columns, in the order imageUrl, small, big.
     */
    private static String[] images(Cursor cursor) {
        String[] row = row(cursor, 0);
        return new String[]{row[3], row[4], row[5]};
    }

    @Test
    public void cnBetaLinksAreRewrittenAndLeiphoneTitlesTrimmed() throws Exception {
        String date = "<pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate>";
        // The RSS_CNBETA fetch below must reach this domestic URL for its row to exist.
        mServer.serveFeed(FetchRSS.URL_CNBETA_DOMESTIC, "<title>c</title>" + date
                + "<link>http://www.cnbeta.com/articles/123.htm</link>"
                + "<description>&lt;img src=\"http://cnbeta.example/c.jpg\"&gt;</description>");
        mServer.serveFeed(FetchRSS.URL_LEIPHONE, "<title>#雷锋</title><link>http://leiphone.com/1</link>" + date
                + "<description>&lt;img src=\"http://7te8bu.example/l.jpg\"&gt;</description>");

        String[] cnBeta = row(fetch(FetchRSS.RSS_CNBETA), 0);
        // The desktop path /articles/123.htm becomes the mobile /view/123.htm, and the
        // description's picture is not kept.
        assertEquals("http://m.cnbeta.com/view/123.htm", cnBeta[1]);
        assertNull(cnBeta[3]);
        String[] leiphone = row(fetch(FetchRSS.RSS_LEIPHONE), 0);
        // The leading # is removed from the title, and the picture gets a fixed 420x280
        // thumbnail-and-crop query.
        assertEquals("雷锋", leiphone[0]);
        assertEquals("http://7te8bu.example/l.jpg?imageMogr2/thumbnail/!420x280r/gravity/Center/crop/420x280/quality/90",
                leiphone[3]);
    }

    @Test
    public void fetchesShareOneRequestQueue() throws Exception {
        mServer.serveFeed(FetchRSS.URL_SSPAI);
        fetch(FetchRSS.RSS_SSPAI);
        // Volley starts a queue's NetworkDispatcher threads, so an equal count after the second
        // fetch shows that no new queue was started.
        long dispatchers = dispatcherThreads();
        fetch(FetchRSS.RSS_SSPAI);
        assertEquals(dispatchers, dispatcherThreads());
    }

    private static long dispatcherThreads() {
        // Counts the live Volley NetworkDispatcher threads across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void aNameThatIsNoSourceFetchesNothing() {
        RecyclerView recyclerView = new RecyclerView(TestSupport.app());
        // The check runs at once, with no wait for an adapter: finding no source row at all is the
        // expected result.
        new FetchRSS(TestSupport.app()).fetch(recyclerView, "nowhere", null);
        assertFalse(mDataBaseHelper.querySources().moveToFirst());
    }
}
