/*
 * Shows the theme chooser in the saved theme, with an Up arrow in the action bar.
 */
package com.norrotro.techreader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrotro.techreader.Utility;
import com.norrotro.techreader.fragment.ThemeChooseFragment;

/**
 * The theme screen: ThemeChooseFragment, a platform Fragment, whose Up closes this activity.
 */
public class ThemeChooseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the window and action bar are built
        // with it.
        setTheme(Utility.getThemeStyleId(this));
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A restored activity gets its fragment back from the fragment manager, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ThemeChooseFragment()).commit();
        }
    }
}
