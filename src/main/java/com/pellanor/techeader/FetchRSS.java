/*
 * Fetches an RSS feed for one named source, stores its items in the local database and shows the
 * newest ones in a list. fetch maps the source name to a feed URL, records the source and queues a
 * GET on a shared Volley queue that decodes the body as UTF-8. On success, ParseXmlTask runs
 * parseXml off the main thread, then reads back up to 20 articles and, on the main thread, swaps
 * in a new adapter and stops the refresh spinner. On failure the spinner is stopped and a toast is
 * shown. The RecyclerView and SwipeRefreshLayout fields are set by fetch and read later by these
 * callbacks.
 */
package com.pellanor.techeader;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Xml;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pellanor.techeader.adapter.RecyclerCursorAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FetchRSS {

    private static final String TAG = "FetchRSS";

    /**
     * Source keys: fetch switches on them, parseXml picks its image rules by them, and they are
     * stored as the source of each article row.
     */
    public static final String RSS_ENGADGET = "瘾科技";
    public static final String RSS_IFANR = "爱范儿";
    public static final String RSS_GEEKPARK = "极客公园";
    public static final String RSS_ZHIHU_DAILY = "知乎日报";
    public static final String RSS_CNBETA = "cnBeta";
    public static final String RSS_SSPAI = "少数派";
    public static final String RSS_HUXIU = "虎嗅";
    public static final String RSS_LEIPHONE = "雷锋网";
    public static final String RSS_INFOQ = "InfoQ";
    public static final String RSS_SOLIDOT = "奇客";
    public static final String RSS_36KR = "36氪";

    /**
     * Feed addresses; the two cnBeta ones are chosen between by the proxy setting.
     */
    public static final String URL_ENGADGET = "http://cn.engadget.com/rss.xml";
    public static final String URL_IFANR = "http://www.ifanr.com/feed";
    public static final String URL_GEEKPARK = "http://www.geekpark.net/rss";
    public static final String URL_ZHIHU_DAILY = "http://dailyrss.example/dailyrss";
    public static final String URL_CNBETA = "http://feeds2.feedburner.com/cnbeta-full";
    public static final String URL_CNBETA_DOMESTIC = "http://rss.cnbeta.com/rss";
    public static final String URL_SSPAI = "http://sspai.com/feed";
    public static final String URL_HUXIU = "http://www.huxiu.com/rss/0.xml";
    public static final String URL_LEIPHONE = "http://www.leiphone.com/feed";
    public static final String URL_INFOQ = "http://www.infoq.com/cn/feed?token=YOUR_INFOQ_FEED_TOKEN";
    public static final String URL_SOLIDOT = "http://solidot.org.feedsportal.com/c/33236/f/556826/index.rss";
    public static final String URL_36KR = "http://36kr.com/feed";

    /**
     * Overwritten by each fetch and read only when a response arrives, so callbacks use the views
     * from the latest fetch on this instance.
     */
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RSSDataBaseHelper mDataBaseHelper;

    /**
     * Read once in the constructor, so a changed proxy setting takes effect only for a new
     * FetchRSS.
     */
    private boolean mProxyOn;

    /**
     * Static, so all FetchRSS instances share one queue; it is created on the first fetch.
     */
    private static RequestQueue sQueue;
    private Context mContext;

    public FetchRSS(Context context) {
        mContext = context;
        mProxyOn = Utility.getNetworkProxySetting(context);
        mDataBaseHelper = new RSSDataBaseHelper(context);
    }

    /**
     * Must be called on the main thread, since ParseXmlTask is started from the Volley listener
     * and AsyncTask expects to be created there.
     */
    public void fetch(RecyclerView recyclerView, final String rss, SwipeRefreshLayout swipeRefreshLayout) {
        mRecyclerView = recyclerView;
        mSwipeRefreshLayout = swipeRefreshLayout;
        final String url;

        // An unknown name returns here: no source row is added, no request is sent and the views
        // are left as they are.
        switch (rss) {
            case RSS_ENGADGET:
                url = URL_ENGADGET;
                // The source row is added before the request, so it exists even when the download
                // fails.
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_IFANR:
                url = URL_IFANR;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_GEEKPARK:
                url = URL_GEEKPARK;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_ZHIHU_DAILY:
                url = URL_ZHIHU_DAILY;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_CNBETA:
                // With the proxy on, the feed for the full articles is used; otherwise the other
                // cnBeta address.
                if (mProxyOn) {
                    url = URL_CNBETA;
                } else {
                    url = URL_CNBETA_DOMESTIC;
                }
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_SSPAI:
                url = URL_SSPAI;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_HUXIU:
                url = URL_HUXIU;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_LEIPHONE:
                url = URL_LEIPHONE;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_INFOQ:
                url = URL_INFOQ;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_SOLIDOT:
                url = URL_SOLIDOT;
                mDataBaseHelper.addSource(rss);
                break;
            case RSS_36KR:
                url = URL_36KR;
                mDataBaseHelper.addSource(rss);
                break;
            default:
                return;
        }

        // Every fetch shares one queue. It is given the application context so the queue holds
        // no reference to the activity.
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }

        StringRequest request = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Parsing and database writes move to a background thread; the source key
                        // travels as the second parameter.
                        new ParseXmlTask().execute(response, rss);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Stops the spinner and re-enables the swipe that NewsFragment disabled
                        // when the refresh began.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setEnabled(true);
                        // cnBeta gets its own timeout message, since its address depends on the
                        // proxy setting.
                        if (rss.equals(RSS_CNBETA)) {
                            Toast.makeText(mContext, R.string.toast_network_time_out_cnbeta, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(mContext, R.string.toast_network_time_out, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                Response<String> stringResponse = null;
                try {
                    parsed = new String(response.data, "UTF-8");  //在此处进行字符集的映射，以达到将其他字符集改写为UTF-8
                    stringResponse = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {

                }
                return stringResponse;
            }
        };

        sQueue.add(request);
    }

    /**
     * Takes the XML text as params[0] and the source key as params[1]; as an inner class it writes
     * through the outer helper and views.
     */
    public class ParseXmlTask extends AsyncTask<String, Void, Cursor> {

        private String mSource;

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor result;
            // Kept in a field because onPostExecute needs the source for the adapter.
            mSource = params[1];
            try {
                parseXml(params[0], mSource);
                // Queried after parsing so the new rows are included: at most 20, newest date text
                // first.
                result = mDataBaseHelper.queryArticlesBySource(mSource, 20);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Cursor c) {
            // c is null when doInBackground failed.
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(new RecyclerCursorAdapter(mContext, c, mSource));
            }
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * Walks the pull events once; for every item element it gathers title, link, date and image
     * until the matching end tag, then inserts one row. Fields are reset per item, so a value
     * never leaks from the previous item.
     */
    public void parseXml(final String response, final String source) throws XmlPullParserException, IOException {
        String title, link, date, imageUrl;
        Pattern p;
        Matcher m;

        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(new StringReader(response));
        // The first next() moves past START_DOCUMENT.
        int eventType = xmlPullParser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG &&
                    "item".equals(xmlPullParser.getName())) {

                title = null;
                link = null;
                date = null;
                imageUrl = null;
                // Each pass checks the current event against the tag rules below and then
                // advances; nextText leaves the parser on the element's end tag, so the later
                // checks in the same pass see that name and do not match again.
                while (!(eventType == XmlPullParser.END_TAG && "item".equals(xmlPullParser.getName()))) {
                    if (eventType == XmlPullParser.START_TAG && "title".equals(xmlPullParser.getName())) {
                        title = xmlPullParser.nextText();
                    }
                    if (eventType == XmlPullParser.START_TAG && "link".equals(xmlPullParser.getName())) {
                        link = xmlPullParser.nextText();
                        if (source.equals(RSS_CNBETA)) {
                            // Rewrites the first "www" to "m" and the first "articles/" to
                            // "view_", so a www host with an articles/123 path becomes an m host
                            // with view_123.
                            link = link.replaceFirst("www", "m").replaceFirst("articles/", "view_");
                        }
                    }

                    // iFanr supplies its picture in a separate image element, which is why its
                    // description is skipped below.
                    if (source.equals(RSS_IFANR) && eventType == XmlPullParser.START_TAG && "image".equals(xmlPullParser.getName())) {
                        imageUrl = xmlPullParser.nextText();
                    }

                    if (source.equals(RSS_GEEKPARK) && eventType == XmlPullParser.START_TAG && "encoded".equals(xmlPullParser.getName())) {
                        // The match includes the src=" prefix and the closing quote; substring(5,
                        // length - 1) strips both, leaving the bare address.
                        String p1 = "src=\"http://7(.*?)(jpg|png|gif|jpeg|JPG)\"";
                        String description = xmlPullParser.nextText();
                        p = Pattern.compile(p1);
                        m = p.matcher(description);
                        if (m.find()) {
                            imageUrl = m.group();
                            imageUrl = imageUrl.substring(5, imageUrl.length() - 1);
                        }
                    }

                    // Takes the first picture address found in the description HTML, with a rule
                    // per source; iFanr, GeekPark and InfoQ are skipped, so imageUrl keeps what
                    // their other tags gave, or null.
                    if (eventType == XmlPullParser.START_TAG && "description".equals(xmlPullParser.getName())) {
                        String description = xmlPullParser.nextText();
                        switch (source) {
                            case RSS_IFANR:
                            case RSS_GEEKPARK:
                            case RSS_INFOQ:
                                break;
                            case RSS_HUXIU:
                                // The lazy match stops at the first occurrence of the literal
                                // after src; substring(5) drops src=" but keeps that literal at
                                // the end.
                                p = Pattern.compile("src(.*?)wangzhan");
                                m = p.matcher(description);
                                if (m.find()) {
                                    imageUrl = m.group();
                                    imageUrl = imageUrl.substring(5, imageUrl.length());
                                }
                                break;
                            case RSS_ZHIHU_DAILY:
                                p = Pattern.compile("src(.*?)(b.)(jpg|png|gif|jpeg)\"");
                                m = p.matcher(description);
                                if (m.find()) {
                                    imageUrl = m.group();
                                    imageUrl = imageUrl.substring(5, imageUrl.length() - 1);
                                }
                                break;
                            case RSS_CNBETA:
                                // The match starts at the address itself, so only the closing
                                // quote is cut off.
                                p = Pattern.compile("http://static(.*?)(jpg|png|jpeg|gif)(\")");
                                m = p.matcher(description);
                                if (m.find()) {
                                    imageUrl = m.group();
                                    imageUrl = imageUrl.substring(0, imageUrl.length() - 1);
                                }
                                // This one fixed picture address is stored as no image.
                                if ("http://www.cnbeta.com/assets/images/wdj_670_90.jpg".equals(imageUrl)) {
                                    imageUrl = null;
                                }
                                break;
                            default:
                                // Lazy match from the first src to the first extension followed by
                                // a quote: for src="a.png" the group is src="a.png" and
                                // substring(5, length - 1) gives a.png. If the first src is not an
                                // image, the match can run on to a later one.
                                p = Pattern.compile("src(.*?)(jpg|png|gif|jpeg)\"");
                                m = p.matcher(description);
                                if (m.find()) {
                                    imageUrl = m.group();
                                    imageUrl = imageUrl.substring(5, imageUrl.length() - 1);
                                }
                                break;
                        }
                    }

                    if (eventType == XmlPullParser.START_TAG && "pubDate".equals(xmlPullParser.getName())) {
                        //eg. Mon, 29 Jun 2015 04:06:10 +0800
                        String rawDate = xmlPullParser.nextText();
                        try {
                            // The Date(String) constructor parses dates like the example above; on
                            // success the text is rewritten so that string order matches time
                            // order, which the DESC queries rely on. Unparseable dates are stored
                            // as they came.
                            Date d = new Date(rawDate);
                            date = DateFormat.format("yyyy-MM-dd kk:mm", d).toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            date = rawDate;
                        }
                    }
                    eventType = xmlPullParser.next();
                }
                // A null title, date or link breaks a NOT NULL column, so insert returns -1 and
                // that item is not stored; a link already present replaces its old row.
                mDataBaseHelper.addArticle(source, title, date, link, imageUrl);
            }
            // After an item the parser is on its end tag, so this moves past it.
            eventType = xmlPullParser.next();
        }
    }

}
