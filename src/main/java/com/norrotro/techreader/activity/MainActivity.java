package com.norrotro.techreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.norrotro.techreader.R;
import com.norrotro.techreader.Utility;
import com.norrotro.techreader.data.RSSDataBaseHelper;
import com.norrotro.techreader.fragment.SourceFragment;
import com.norrotro.techreader.fragment.ViewPagerFragment;

/**
 * Hosts the news tabs or the sources screen beside a drawer, in the saved theme. The fragments
 * bring their own toolbar and hook it to mDrawerLayout.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utility.getThemeStyleId(this));
        getTheme().applyStyle(R.style.AppTheme_NoActionBar, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A picked theme is applied above, in the task that the pick cleared.
        if (Utility.isChangeTheme(this)) {
            Utility.setChangeTheme(this, false);
        }
        new RSSDataBaseHelper(this).deleteOldArticles();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        if (savedInstanceState == null) {
            showFragment(new ViewPagerFragment());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_news:
                showFragment(new ViewPagerFragment());
                break;
            case R.id.nav_source:
                showFragment(new SourceFragment());
                break;
            case R.id.nav_theme:
                startActivity(new Intent(this, ThemeChooseActivity.class));
                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The shown fragment is removed before the next one is added, so that what it saves in onStop
     * (SourceFragment's lists) is there when the next one reads it in onCreate.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment shown = fragmentManager.findFragmentById(R.id.content_main);
        if (shown != null) {
            fragmentManager.beginTransaction().remove(shown).commitNow();
        }
        fragmentManager.beginTransaction().add(R.id.content_main, fragment).commit();
    }
}
