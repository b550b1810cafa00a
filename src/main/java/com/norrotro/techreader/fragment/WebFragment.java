/*
 * Shows one article in a WebView and lets the user share it from the options menu. The URL, title
 * and image URL go in through newInstance as fragment arguments, are copied into fields in
 * onCreate, and the URL is loaded when the view is built. Sharing sends the title and URL as text
 * when there is no image URL; otherwise a background thread finds the image in the image
 * pipeline's disk cache or downloads it, writes it as a PNG to the public Downloads folder and
 * shares it with the text. The WebView follows the fragment's pause, resume and view teardown.
 */
package com.norrotro.techreader.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WebFragment extends Fragment {
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private static final String TAG = "WebFragment";
    private String mTitle;
    private String mUrl;
    private String mImageUrl;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ShareActionProvider mShareAction;

    /**
     * Keeping the values in arguments rather than only in fields lets them survive when the system
     * recreates the fragment, since onCreate reads them back from the same bundle.
     */
    public static WebFragment newInstance(String url, String title, String imageUrl) {
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_IMAGE_URL, imageUrl);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the web menu, which holds the share item, is never inflated for this
        // fragment.
        setHasOptionsMenu(true);
        mUrl = getArguments().getString(EXTRA_URL);
        mTitle = getArguments().getString(EXTRA_TITLE);
        mImageUrl = getArguments().getString(EXTRA_IMAGE_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean nightMode = Utility.isNightMode(getActivity());
        View root = inflater.inflate(R.layout.fragment_web, container, false);
        FrameLayout frameLayout = (FrameLayout) root.findViewById(R.id.night_mode_frameLayout);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar_web);
        // A max of 100 matches the 0 to 100 range that WebChromeClient reports to
        // onProgressChanged.
        mProgressBar.setMax(100);

        mWebView = (WebView) root.findViewById(R.id.web_view_web);
        WebSettings ws = mWebView.getSettings();
        // LOAD_DEFAULT uses cached content while it is valid and the network otherwise; a wide
        // viewport without overview mode lays the page out at its own viewport width instead of
        // zooming out to fit the screen.
        ws.setJavaScriptEnabled(true);
        //设置可以访问文件
        ws.setAllowFileAccess(true);
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSaveFormData(false);
        ws.setAppCacheEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setLoadWithOverviewMode(false);
        ws.setUseWideViewPort(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reports up to 95 move the bar forward; a report such as 96 or 100 hides the bar
                // instead of filling it.
                if (newProgress > 95) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning false keeps link clicks inside this WebView instead of handing them to
            // another app such as a browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        mWebView.loadUrl(mUrl);

        // The night-mode frame is only ever made visible here; in day mode it keeps the visibility
        // the layout gives it.
        if (nightMode) {
            frameLayout.setVisibility(View.VISIBLE);
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.web, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected() returned: " + item);
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.share_web:
                createShareIntent();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks home and share as handled, so the selection is not passed on any
        // further.
        return true;
    }

    private void createShareIntent() {
        if (mImageUrl == null) {
            // With no image URL, the share is plain text, the title and URL joined by three
            // spaces, and it starts at once on the main thread.
            Toast.makeText(getActivity(), R.string.share_no_timeLime, Toast.LENGTH_SHORT).show();
            String shareStr = mTitle + "   " + mUrl;
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, shareStr);
            startActivity(i);
        } else {

            Toast.makeText(getActivity(), R.string.share_wait_picture, Toast.LENGTH_LONG).show();
            // Runs off the main thread because the disk cache lookup and the network decode both
            // block. The share activity is started from this thread, through the activity taken
            // here, so that it still starts when the fragment has gone by then.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File shareFile = null;
                    String shareStr = mTitle + "   " + mUrl;
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.setType("image/*");
                    i.putExtra(Intent.EXTRA_TEXT, shareStr);
                    i.putExtra("Kdescription", shareStr);

                    // The cache key is built from the same kind of request the image pipeline uses
                    // for this URL, so an image the pipeline has already stored for it is found on
                    // disk without a download.
                    ImageRequest imageRequest = ImageRequest.fromUri(mImageUrl);
                    CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
                            .getEncodedCacheKey(imageRequest);
                    ImagePipelineFactory imagePipelineFactory = ImagePipelineFactory.getInstance();
                    BinaryResource resource = imagePipelineFactory.getMainDiskStorageCache().getResource(cacheKey);
                    File file = resource != null ? ((FileBinaryResource) resource).getFile() : null;
                    // Copy the image to a public location so other apps can read it
                    File convertFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "share.png");
                    FileOutputStream fos = null;
                    Bitmap bitmap = null;
                    // A cached file is decoded from disk; otherwise the image is fetched through a
                    // plain URL stream, and an IOException there leaves bitmap null.
                    if (file != null && file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        try {
                            InputStream inputStream = new URL(mImageUrl).openStream();
                            bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // If no bitmap could be decoded from either source, no share activity is
                    // started and the user sees only the earlier toast.
                    if (bitmap != null) {
                        try {
                            fos = new FileOutputStream(convertFile);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 is ignored; the whole
                            // picture is encoded into memory first and then written to share.png
                            // in one call, replacing any earlier file of that name.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            fos.write(byteArray);
                            shareFile = convertFile;
                            Log.d(TAG, "createShareIntent() returned: " + shareFile.exists());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                // The bitmap is recycled in the finally block only when the output
                                // stream was opened, and the stream is closed even when the write
                                // failed.
                                bitmap.recycle();
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (shareFile != null && shareFile.exists()) {
                            Uri uri = Uri.fromFile(convertFile);
                            i.putExtra(Intent.EXTRA_STREAM, uri);
                        } else {
                            // Without the written picture, only the text is shared.
                            i.setType("text/plain");
                        }
                        activity.startActivity(i);
                    }
                }
            }).start();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding the fragment's pause and resume lets the WebView pause and resume its own
        // processing along with the screen.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the WebView after the view is torn down releases it; mWebView must not be
        // used again until onCreateView makes a new one.
        mWebView.destroy();
    }

}
