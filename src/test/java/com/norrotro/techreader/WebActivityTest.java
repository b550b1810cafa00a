/*
 * Tests WebActivity started with the extras a tapped row passes: link, title and an optional image
 * URL. Sharing without an image starts a plain-text share at once. With an image, the screen shows
 * a wait toast, gets the picture, writes it as share.png in the public downloads folder and starts
 * the share from a background thread, so those tests poll with TestSupport.waitFor. The picture
 * comes either from a FeedServer answering IMAGE_URL or from an entry put in Fresco's disk cache.
 * Other tests cover page load, the progress bar, pause and resume reaching the WebView, and the up
 * button.
 */
package com.norrotro.techreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.facebook.cache.common.WriterCallback;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.norrotro.techreader.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/** The article page and its share: WebActivity as a tap on a row starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "http://sspai.com/1";
    private static final String TITLE = "标题";
    private static final String IMAGE_URL = "http://cdn.sspai.com/1.jpg";

    /**
     * A null imageUrl is still put as the image extra.
     */
    private static ActivityController<WebActivity> open(String imageUrl) {
        Intent intent = new Intent(TestSupport.app(), WebActivity.class)
                .putExtra("EXTRA_URL", URL).putExtra("EXTRA_TITLE", TITLE).putExtra("EXTRA_IMAGE_URL", imageUrl);
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private static WebActivity start(String imageUrl) {
        return open(imageUrl).get();
    }

    private static byte[] picture() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to PNG gives a small valid image, so the share file is
        // non-empty.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /** Shares from the menu and returns the share intent, which a background thread starts. */
    private static Intent shareAndWait(final WebActivity activity) throws Exception {
        // The downloads folder must exist before the share writes into it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        shadowOf(activity).clickMenuItem(R.id.share_web);
        assertEquals(activity.getString(R.string.share_wait_picture), ShadowToast.getTextOfLatestToast());
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the lambda keeps it the moment
        // it appears.
        TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertPictureShared(Intent share) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share.png");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Title and link are joined by three spaces.
        assertEquals(TITLE + "   " + URL, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(file.length() > 0);
    }

    @Test
    public void showsTheArticleWithProgressAndUpCloses() {
        WebActivity activity = start(null);
        WebView webView = (WebView) activity.findViewById(R.id.web_view_web);
        View progressBar = activity.findViewById(R.id.progress_bar_web);

        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Progress 50 keeps the bar visible, and 96 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 96);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.night_mode_frameLayout).getVisibility());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePageIsPausedAndResumedWithTheScreen() {
        // Pausing and stopping the activity reaches the WebView's onPause; restarting and resuming
        // it reaches onResume.
        ActivityController<WebActivity> controller = open(null).pause().stop();
        WebView webView = (WebView) controller.get().findViewById(R.id.web_view_web);
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.restart().resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void withoutAnImageTheTitleAndLinkAreSharedAsText() {
        WebActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.share_web);

        // No image gives the share_no_timeLime toast and an immediate text share, with no waiting.
        assertEquals(activity.getString(R.string.share_no_timeLime), ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(TITLE + "   " + URL, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePictureIsDownloadedWhenFrescoHasNotCachedIt() throws Exception {
        try (FeedServer server = new FeedServer()) {
            server.serve(IMAGE_URL, picture());
            assertPictureShared(shareAndWait(start(IMAGE_URL)));
        }
    }

    @Test
    public void thePictureIsSharedWhenItArrivesAfterTheScreenClosed() throws Exception {
        try (FeedServer server = new FeedServer()) {
            server.serve(IMAGE_URL, picture());
            // The returned latch holds back the image reply until it is counted down.
            CountDownLatch held = server.hold();
            ActivityController<WebActivity> controller = open(IMAGE_URL);
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            shadowOf(controller.get()).clickMenuItem(R.id.share_web);
            // Waiting until the server is asked puts the download in flight before the activity is
            // destroyed.
            TestSupport.waitFor(() -> server.wasAsked(IMAGE_URL));
            controller.pause().stop().destroy();
            // Releasing the reply only after destroy shows that the share still starts, recorded
            // on the destroyed activity's shadow.
            held.countDown();
            final Intent[] started = new Intent[1];
            TestSupport.waitFor(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
            assertPictureShared(started[0]);
        }
    }

    @Test
    public void thePictureComesFromFrescosDiskCacheWhenThere() throws Exception {
        WebActivity activity = start(IMAGE_URL);
        // The picture is stored under the key Fresco derives for IMAGE_URL. No FeedServer runs in
        // this test, so the shared file comes from that entry.
        ImagePipelineFactory.getInstance().getMainDiskStorageCache().insert(
                DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(IMAGE_URL)),
                new WriterCallback() {
                    @Override
                    public void write(OutputStream os) throws IOException {
                        os.write(picture());
                    }
                });
        assertPictureShared(shareAndWait(activity));
    }

    @Test
    public void aPictureThatCannotBeHadStartsNothing() throws Exception {
        try (FeedServer server = new FeedServer()) {
            // Nothing is served for IMAGE_URL, so the server is asked but has no picture to give.
            WebActivity activity = start(IMAGE_URL);
            shadowOf(activity).clickMenuItem(R.id.share_web);
            TestSupport.waitFor(() -> server.wasAsked(IMAGE_URL));
            // After the request, the sleep and an idle main looper give the background work time
            // to finish, and still no activity is started.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
