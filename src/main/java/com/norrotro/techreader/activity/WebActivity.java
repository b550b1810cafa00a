/*
 * Opens one article in the saved theme: the intent's URL, title and image URL are handed to a new
 * WebFragment, which fills the activity's content view.
 */
package com.norrotro.techreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrotro.techreader.Utility;
import com.norrotro.techreader.fragment.WebFragment;

/**
 * Shows one article: WebFragment, a platform Fragment, made from the intent's three extras.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utility.getThemeStyleId(this));
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start: after a restore, the fragment manager brings the fragment back
        // with the arguments it was made with.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            WebFragment fragment = WebFragment.newInstance(intent.getStringExtra(WebFragment.EXTRA_URL),
                    intent.getStringExtra(WebFragment.EXTRA_TITLE),
                    intent.getStringExtra(WebFragment.EXTRA_IMAGE_URL));
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
