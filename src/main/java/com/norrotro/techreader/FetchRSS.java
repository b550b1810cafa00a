/*
 * Downloads the news feed for a chosen source and parses its items on a background thread. It
 * saves each article through the database helper, then shows the newest saved articles for that
 * source in a RecyclerView. fetch maps the display name to a feed URL, registers the source and
 * queues a Volley GET; the body is decoded as UTF-8 and its success callback passes the body and
 * source name to ParseXmlTask. The task runs parseXml, which pulls the title, link, date and a
 * source-specific image from each item and gets size variants from getSmallerImageUrl; it then
 * reads back up to 20 rows and installs a new adapter. The view fields are overwritten by every
 * fetch call, and both the error callback and the task read them when they run.
 */
package com.norrotro.techreader;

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
import com.norrotro.techreader.adapter.RecyclerCursorAdapter;
import com.norrotro.techreader.data.RSSDataBaseHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the feed keys and URLs plus the per-source parsing and thumbnail rules; each instance owns
 * its own database helper, but all instances share one request queue.
 */
public class FetchRSS {

    private static final String TAG = "FetchRSS";

    /**
     * Display names that double as source keys: fetch switches on them, parseXml and
     * getSmallerImageUrl pick per-source rules with them, and the same string is stored with each
     * article.
     */
    public static final String RSS_36KR = "36氪";
    public static final String RSS_ENGADGET = "瘾科技";
    public static final String RSS_CNBETA = "cnBeta";
    public static final String RSS_SSPAI = "少数派";
    public static final String RSS_HUXIU = "虎嗅";
    public static final String RSS_INFOQ = "InfoQ";
    public static final String RSS_ITHOME = "IT之家";
    public static final String RSS_ZHIHU_DAILY = "知乎日报";
    public static final String RSS_IFANR = "爱范儿";
    public static final String RSS_GEEKPARK = "极客公园";
    public static final String RSS_LEIPHONE = "雷锋网";
    public static final String RSS_PANSCI = "泛科學";
    public static final String RSS_SOLIDOT = "奇客";
    public static final String RSS_PINGWEST = "品玩";
    public static final String RSS_BUZZORANGE = "科技報橘";
    public static final String RSS_DGTLE = "数字尾巴";

    /**
     * Feed addresses; fetch picks exactly one per key, and the RSS_CNBETA key maps to
     * URL_CNBETA_DOMESTIC.
     */
    public static final String URL_36KR = "http://36kr.com/feed";
    public static final String URL_ENGADGET = "http://cn.engadget.com/rss.xml";
    public static final String URL_SSPAI = "http://sspai.com/feed";
    public static final String URL_ZHIHU_DAILY = "http://zhihu-daily-rss.example/dailyrss";
    public static final String URL_CNBETA = "http://feeds2.feedburner.com/cnbeta-full";
    public static final String URL_CNBETA_ALL = "http://cnbeta-feed.example/feed";
    public static final String URL_CNBETA_DOMESTIC = "http://rss.cnbeta.com/rss";
    public static final String URL_IFANR = "http://www.ifanr.com/feed";
    public static final String URL_GEEKPARK = "http://www.geekpark.net/rss";
    public static final String URL_LEIPHONE = "http://www.leiphone.com/feed";
    public static final String URL_PANSCI = "http://pansci.asia/feed";
    public static final String URL_INFOQ = "http://www.infoq.com/cn/feed?token=YOUR_INFOQ_TOKEN";
    public static final String URL_SOLIDOT = "http://solidot.org.feedsportal.com/c/33236/f/556826/index.rss";
    public static final String URL_PINGWEST = "http://www.pingwest.com/feed/";
    public static final String URL_BUZZORANGE = "http://buzzorange.com/techorange/feed";
    public static final String URL_HUXIU = "http://www.huxiu.com/rss/0.xml";
    public static final String URL_DGTLE = "http://www.dgtle.com/rss/dgtle.xml";

    /**
     * Static so every FetchRSS instance adds to the same queue; created lazily on the first fetch.
     */
    private static RequestQueue sQueue;
    private Context mContext;
    /**
     * Set on each fetch and read later by callbacks, so a second fetch before the first finishes
     * redirects the first result to the newer views.
     */
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RSSDataBaseHelper mDataBaseHelper;


    /**
     * The helper is built here and reused for every fetch and parse done by this instance.
     */
    public FetchRSS(Context context) {
        mContext = context;
        mDataBaseHelper = new RSSDataBaseHelper(context);
    }

    /**
     * Resolves the key to a URL and sends the request asynchronously; the method returns before
     * any network or parsing work completes.
     */
    public void fetch(RecyclerView recyclerView, final String rss, SwipeRefreshLayout swipeRefreshLayout) {

        mRecyclerView = recyclerView;
        mSwipeRefreshLayout = swipeRefreshLayout;

        String url;

        switch (rss) {
            case RSS_36KR:
                url = URL_36KR;
                // The source is recorded before the request is sent, so it is added even if the
                // download later fails.
                mDataBaseHelper.addSource(RSS_36KR);
                break;
            case RSS_ENGADGET:
                url = URL_ENGADGET;
                mDataBaseHelper.addSource(RSS_ENGADGET);
                break;
            case RSS_CNBETA:
                url = URL_CNBETA_DOMESTIC;
                mDataBaseHelper.addSource(RSS_CNBETA);
                break;
            case RSS_SSPAI:
                url = URL_SSPAI;
                mDataBaseHelper.addSource(RSS_SSPAI);
                break;
            case RSS_ZHIHU_DAILY:
                url = URL_ZHIHU_DAILY;
                mDataBaseHelper.addSource(RSS_ZHIHU_DAILY);
                break;
            case RSS_IFANR:
                url = URL_IFANR;
                mDataBaseHelper.addSource(RSS_IFANR);
                break;
            case RSS_GEEKPARK:
                url = URL_GEEKPARK;
                mDataBaseHelper.addSource(RSS_GEEKPARK);
                break;
            case RSS_LEIPHONE:
                url = URL_LEIPHONE;
                mDataBaseHelper.addSource(RSS_LEIPHONE);
                break;
            case RSS_INFOQ:
                url = URL_INFOQ;
                mDataBaseHelper.addSource(RSS_INFOQ);
                break;
            case RSS_PANSCI:
                url = URL_PANSCI;
                mDataBaseHelper.addSource(RSS_PANSCI);
                break;
            case RSS_SOLIDOT:
                url = URL_SOLIDOT;
                mDataBaseHelper.addSource(RSS_SOLIDOT);
                break;
            case RSS_PINGWEST:
                url = URL_PINGWEST;
                mDataBaseHelper.addSource(RSS_PINGWEST);
                break;
            case RSS_BUZZORANGE:
                url = URL_BUZZORANGE;
                mDataBaseHelper.addSource(RSS_BUZZORANGE);
                break;
            case RSS_HUXIU:
                url = URL_HUXIU;
                mDataBaseHelper.addSource(RSS_HUXIU);
                break;
            case RSS_DGTLE:
                url = URL_DGTLE;
                mDataBaseHelper.addSource(RSS_DGTLE);
                break;
            default:
                // An unknown key returns without queuing anything and without touching the refresh
                // layout, so a spinner started by the caller stays on.
                return;
        }

        // One Volley queue serves every fetch. It uses the application context so the queue does
        // not hold the caller's context.
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }

        // Volley delivers onResponse and onErrorResponse on the main thread, which is why parsing
        // is moved to an AsyncTask.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Argument order matters: doInBackground reads the body from datas[0] and
                        // the source key from datas[1].
                        new ParseXmlTask().execute(response, rss);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure path: stops the spinner and re-enables pull-to-refresh so the user can
                // retry, then reports a timeout toast.
                error.printStackTrace();

                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
                Toast.makeText(mContext, R.string.toast_network_time_out, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    //Convert UTF-8 byte array to a string
                    String utf8String = new String(response.data, "UTF-8");
                    parsed = Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                }
                // Java requires every platform to support UTF-8, so the catch branch does not run
                // in practice and the parsed response is returned.
                return parsed;
            }
        };

        // Queued after the listeners are set; the queue runs the request on its own worker
        // threads.
        sQueue.add(request);

    }


    /**
     * Walks the feed in two nested loops: the outer one skips events until an item start tag, and
     * the inner one consumes events up to that item's end tag, collecting fields. Title, link,
     * date and image are reset for each item so values never carry over between articles. Tags
     * outside items, such as the channel title, are ignored. When a tag repeats within an item,
     * the last value wins. Malformed XML throws, which ParseXmlTask catches.
     */
    public void parseXml(String response, String source) throws XmlPullParserException, IOException {

        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(new StringReader(response));
        // The first next() moves past START_DOCUMENT to the first real event.
        int eventType = xmlPullParser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "item".equals(xmlPullParser.getName())) {

                String mTitle, mLink, mPubDate;
                mTitle = mLink = mPubDate = null;
                String mImage = null;

                // The inner loop starts on the item start tag itself and checks every event
                // against each tag rule below.
                while (!(eventType == XmlPullParser.END_TAG && "item".equals(xmlPullParser.getName()))) {

                    if (eventType == XmlPullParser.START_TAG && "title".equals(xmlPullParser.getName())) {
                        // nextText consumes the text and leaves the parser on the title END_TAG,
                        // so the later checks in this iteration see an end tag and do not fire.
                        mTitle = xmlPullParser.nextText();

                        if (source.equals(RSS_LEIPHONE)) {
                            //去除雷锋RSS中title的第一个字符
                            mTitle = mTitle.substring(1);
                        }

                    }

                    if (eventType == XmlPullParser.START_TAG && "link".equals(xmlPullParser.getName())) {
                        mLink = xmlPullParser.nextText();

                        if (source.equals(RSS_CNBETA)) {
                            // Rewrites only the first occurrence of each token: a link containing
                            // "www" and "/articles/1" becomes one with "m" and "/view/1".
                            mLink = mLink.replaceFirst("www", "m");
                            mLink = mLink.replaceFirst("articles", "view");
                        }

                    }

                    // For this source the image URL is the text of an image element within the
                    // item; its description case later leaves it unchanged.
                    if (source.equals(RSS_IFANR) && eventType == XmlPullParser.START_TAG && "image".equals(xmlPullParser.getName())) {
                        mImage = xmlPullParser.nextText();
                    }

                    if (source.equals(RSS_PINGWEST) && eventType == XmlPullParser.START_TAG && "img".equals(xmlPullParser.getName())) {
                        mImage = xmlPullParser.nextText();
                    }

                    // These three sources carry their images in the encoded content element rather
                    // than in the description.
                    if ((source.equals(RSS_GEEKPARK) || source.equals(RSS_BUZZORANGE) ||
                            source.equals(RSS_PANSCI)) && eventType == XmlPullParser.START_TAG &&
                            "encoded".equals(xmlPullParser.getName())) {
                        String pattern;
                        String content = xmlPullParser.nextText();
                        Matcher matcher = null;

                        switch (source) {
                            case RSS_GEEKPARK:
                                // The lazy group stops at the first image extension followed by a
                                // quote after src.
                                pattern = "src=\"http://7(.*?)(jpg|png|gif|jpeg|JPG)\"";
                                matcher = Pattern.compile(pattern).matcher(content);
                                break;
                            // Falls through, so this source uses the same generic pattern as the
                            // next case.
                            case RSS_BUZZORANGE:
                                //default pattern
                            case RSS_PANSCI:
                                pattern = "src(.*?)(jpg|png|gif|jpeg|bmp)\"";
                                matcher = Pattern.compile(pattern).matcher(content);
                                break;
                        }

                        if (matcher.find()) {
                            mImage = matcher.group();
                            // Strips the 5 characters of src=" and the closing quote:
                            // src="a/b.png" gives a/b.png.
                            mImage = mImage.substring(5, mImage.length() - 1);
                        }

                    }

                    // For most sources the image is the first matching src attribute in the HTML
                    // description; every match below overwrites any image set earlier in the item.
                    if (eventType == XmlPullParser.START_TAG && "description".equals(xmlPullParser.getName())) {
                        String mContent = xmlPullParser.nextText();

                        //匹配图片链接
                        String pattern;

                        switch (source) {
                            case RSS_ZHIHU_DAILY:
                                // Requires "b." plus an extension before the closing quote, so a
                                // src ending in "b.jpg" matches but one ending in "a.jpg" does
                                // not.
                                pattern = "src(.*?)(b.)(jpg|png|gif|jpeg)\"";
                                Matcher matcherZhihu = Pattern.compile(pattern).matcher(mContent);

                                if (matcherZhihu.find()) {
                                    mImage = matcherZhihu.group();
                                    mImage = mImage.substring(5, mImage.length() - 1);
                                }
                                break;
                            case RSS_LEIPHONE:
                                pattern = "src=\"http://7te8bu(.*?)(jpg|png|gif|jpeg)\"";
                                Matcher matcherLeiPhone = Pattern.compile(pattern).matcher(mContent);

                                if (matcherLeiPhone.find()) {
                                    mImage = matcherLeiPhone.group();
                                    mImage = mImage.substring(5, mImage.length() - 1);
                                }
                                break;
                            case RSS_36KR:
                                // This pattern ends at the extension without a quote, so only the
                                // leading src=" is cut off below.
                                pattern = "src=\"http://a.36krcnd.com(.*?)(jpg|png|gif|jpeg)";
                                Matcher matcher36kr = Pattern.compile(pattern).matcher(mContent);

                                if (matcher36kr.find()) {
                                    mImage = matcher36kr.group();
                                    mImage = mImage.substring(5, mImage.length());
                                }
                                break;
                            // These cases deliberately leave mImage as set by the image, img or
                            // encoded tags, or null if none appeared.
                            case RSS_IFANR:
                                //image tag
                            case RSS_GEEKPARK:
                                //include by encode tag
                            case RSS_PANSCI:
                                //include by encode tag
                            case RSS_BUZZORANGE:
                                //include by encode tag
                            case RSS_INFOQ:
                            case RSS_SOLIDOT:
                            case RSS_CNBETA:
                                break;
                            // Image already taken from the img tag, so the description is skipped.
                            case RSS_PINGWEST:
                                //include by img tag
                                break;
                            case RSS_HUXIU:
                                // The match ends at "wangzhan" and keeps the query text, which
                                // getSmallerImageUrl then replaces with size suffixes.
                                pattern = "src(.*?)wangzhan";
                                Matcher matcherHuxiu = Pattern.compile(pattern).matcher(mContent);

                                if (matcherHuxiu.find()) {
                                    mImage = matcherHuxiu.group();
                                    mImage = mImage.substring(5, mImage.length());
                                }
                                break;
                            case RSS_DGTLE:
                                // The match ends at "w/600", which getSmallerImageUrl swaps for
                                // smaller widths.
                                pattern = "src(.*?)w/600";
                                Matcher matcherDgtle = Pattern.compile(pattern).matcher(mContent);

                                if (matcherDgtle.find()) {
                                    mImage = matcherDgtle.group();
                                    mImage = mImage.substring(5, mImage.length());
                                }
                                break;
                            default:
                                // Sources without their own case, such as RSS_ENGADGET and
                                // RSS_SSPAI, take the first src ending in a quoted image
                                // extension.
                                pattern = "src(.*?)(jpg|png|gif|jpeg)\"";
                                Matcher matcher = Pattern.compile(pattern).matcher(mContent);

                                if (matcher.find()) {
                                    mImage = matcher.group();
                                    mImage = mImage.substring(5, mImage.length() - 1);
                                }
                                break;
                        }

                    }
                    // The raw date text is stored as-is if parsing throws; otherwise it is
                    // reformatted to year-month-day and hour:minute.
                    if (eventType == XmlPullParser.START_TAG && "pubDate".equals(xmlPullParser.getName())) {
                        mPubDate = xmlPullParser.nextText();

                        try {
                            Date date = new Date(mPubDate);
                            mPubDate = DateFormat.format("yyyy-MM-dd kk:mm", date).toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Advancing here also reaches the item's END_TAG, which ends the inner loop.
                    eventType = xmlPullParser.next();
                }

                // With no image found the article is still stored, with all three image columns
                // null.
                String[] imageLink = getSmallerImageUrl(source, mImage);
                if (imageLink != null) {
                    mDataBaseHelper.addArticle(source, mTitle, mPubDate, mLink,
                            imageLink[0], imageLink[1], imageLink[2]);
                } else {
                    mDataBaseHelper.addArticle(source, mTitle, mPubDate, mLink,
                            null, null, null);
                }
            }

            // Steps past the item end tag (or a non-item event) and continues the outer scan.
            eventType = xmlPullParser.next();
        }

    }

    /**
     * Get smaller images
     *
     * @param source   The resource of data
     * @param imageUrl large image url
     * @return An array contains both smaller image url and original image url
     */
    private String[] getSmallerImageUrl(String source, String imageUrl) {

        // Slots: 0 is the larger thumbnail, 1 the smaller thumbnail, 2 the original URL.
        String[] imagesUrl = new String[3];
        StringBuilder stringBuilder = new StringBuilder();

        // Checked before the switch, so no case has to handle a null URL.
        if (imageUrl == null) {
            return null;
        }

        switch (source) {
            // This source uses the original for every size.
            case RSS_CNBETA:
                imagesUrl[2] = imageUrl;
                imagesUrl[0] = imageUrl;
                imagesUrl[1] = imageUrl;
                return imagesUrl;
            case RSS_IFANR:
                imagesUrl[2] = imageUrl;
                // The same suffixed URL fills both thumbnail slots.
                imagesUrl[0] = stringBuilder.append(imageUrl).append("!400").toString();
                imagesUrl[1] = imagesUrl[0];
                return imagesUrl;
            case RSS_ENGADGET:
                imagesUrl[2] = imageUrl;
                // The whole original URL is appended after this prefix, then every ".jpg" in the
                // result becomes "_thumbnail.jpg".
                String imageBase = "http://o.aolcdn.com/dims-global/dims/GLOB/5/365/244/90/";
                imagesUrl[0] = stringBuilder.append(imageBase).append(imageUrl).toString();
                imagesUrl[0] = imagesUrl[0].replace(".jpg", "_thumbnail.jpg");
                imagesUrl[1] = imagesUrl[0];
                return imagesUrl;
            case RSS_SSPAI:
                //Origin image
                imagesUrl[2] = imageUrl;
                // The smaller size is derived from slot 0: a URL ending "800.jpg" gives "640.jpg"
                // in slot 0, which lacks "480.jpg", so slot 1 equals slot 0. Only a URL ending
                // "480.jpg" gets a separate "320.jpg" variant.
                imagesUrl[0] = imageUrl.replace("800.jpg", "640.jpg");
                imagesUrl[1] = imagesUrl[0].replace("480.jpg", "320.jpg");
                return imagesUrl;
            case RSS_GEEKPARK:
                imagesUrl[2] = imageUrl;
                imagesUrl[0] = stringBuilder.append(imageUrl).append("?imageView/2/w/360/q/100").toString();
                // Built by concatenation because the builder already holds the slot 0 string; both
                // sizes derive from the original.
                imagesUrl[1] = imageUrl + "?imageView/2/w/240/q/100";
                return imagesUrl;
            case RSS_LEIPHONE:
                imagesUrl[2] = imageUrl;
                imagesUrl[0] = stringBuilder.append(imageUrl).append("?imageMogr2/thumbnail/!420x280r/gravity/Center/crop/420x280/quality/90").toString();
                imagesUrl[1] = imageUrl + "?imageMogr2/thumbnail/!210x140r/gravity/Center/crop/210x140/quality/90";
                return imagesUrl;
            case RSS_36KR:
                imagesUrl[2] = imageUrl;
                // Slot 1 swaps the suffix appended for slot 0, giving the same URL with
                // "!feature".
                imagesUrl[0] = stringBuilder.append(imageUrl).append("!slider").toString();
                imagesUrl[1] = imagesUrl[0].replace("!slider", "!feature");
                return imagesUrl;
            case RSS_PINGWEST:
                imagesUrl[2] = imageUrl;
                imagesUrl[0] = stringBuilder.append(imageUrl).append("-500x0").toString();
                // Slot 0 appends "-500x0"; slot 1 replaces it with "-300x0".
                imagesUrl[1] = imagesUrl[0].replace("-500x0", "-300x0");
                return imagesUrl;
            case RSS_BUZZORANGE:
                imagesUrl[2] = imageUrl;
                imagesUrl[0] = imageUrl;
                // This source has no smaller variant, so slot 1 stays null.
                imagesUrl[1] = null;
                return imagesUrl;
            case RSS_HUXIU:
                imagesUrl[2] = imageUrl;
                // Replaces the query kept by the description pattern with a size suffix; slot 1
                // then swaps that suffix for the smaller one.
                imagesUrl[0] = imageUrl.replace("?f=wangzhan", "!220x350");
                imagesUrl[1] = imagesUrl[0].replace("!220x350", "!124x220");
                return imagesUrl;
            case RSS_DGTLE:
                imagesUrl[2] = imageUrl;
                // Both sizes come from the original's "w/600" segment, giving "w/360" and "w/240".
                imagesUrl[0] = imageUrl.replace("w/600", "w/360");
                imagesUrl[1] = imageUrl.replace("w/600", "w/240");
                return imagesUrl;
            default:
                // Only sources without a case reach the code below.
                break;
        }

        // Other sources use the original image for every size
        imagesUrl[2] = imageUrl;
        imagesUrl[0] = imageUrl;
        imagesUrl[1] = imageUrl;
        return imagesUrl;

    }


    /**
     * Inner, non-static class so it can call parseXml and read the outer helper and view fields.
     */
    public class ParseXmlTask extends AsyncTask<String, Void, Cursor> {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible on the main thread.
         */
        private String mSource;

        @Override
        protected Cursor doInBackground(String... datas) {
            mSource = datas[1];
            Cursor cursor;
            try {
                parseXml(datas[0], mSource);
                // Runs after all items are written, so the query includes this fetch's articles.
                cursor = mDataBaseHelper.queryArticlesBySource(mSource, 20);
            } catch (Exception e) {
                e.printStackTrace();
                cursor = null;
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(new RecyclerCursorAdapter(mContext, cursor, mSource));
            }
            // The spinner is reset here on both parse success and parse failure, since the failure
            // only yields a null cursor.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }

        }
    }


}
