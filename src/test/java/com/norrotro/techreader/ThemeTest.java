/*
 * Checks the theme picker opened from MainActivity's drawer and the colours that screens take from
 * the saved theme. openThemes catches the intent the drawer starts and builds ThemeChooseActivity
 * from it by hand. useButton reads a row's button, which both marks the theme in use and picks a
 * theme. newsCardAndSources adds one article so the news list has a card. It then returns the news
 * page, that card and the sources fragment's view, all from a single MainActivity, for the colour
 * checks.
 */
package com.norrotro.techreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norrotro.techreader.activity.MainActivity;
import com.norrotro.techreader.activity.ThemeChooseActivity;
import com.norrotro.techreader.activity.WebActivity;
import com.norrotro.techreader.data.RSSDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The theme screen, reached from MainActivity's drawer, and the night-mode branches. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private static int color(int colorId) {
        return TestSupport.app().getResources().getColor(colorId);
    }

    /**
     * Works only where the background is a plain ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Robolectric records the started intent instead of launching it, so the activity is built
     * from that intent here.
     */
    private static ThemeChooseActivity openThemes(MainActivity activity) {
        TestSupport.openFromDrawer(activity, R.id.nav_theme);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemeChooseActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ThemeChooseActivity.class, intent).setup().get();
    }

    private static TextView useButton(ThemeChooseActivity themes, int row) {
        RecyclerView list = (RecyclerView) themes.findViewById(R.id.rv_theme_choose);
        return (TextView) TestSupport.row(list, row).itemView.findViewById(R.id.tv_use_choose_theme);
    }

    /** Opens the article list of a tab and the sources screen of a new MainActivity. */
    private static View[] newsCardAndSources() {
        // A date far in the future gives the news list a first row under newest-first order.
        new RSSDataBaseHelper(TestSupport.app()).addArticle(FetchRSS.RSS_SSPAI, "t", "2099-01-01 10:00",
                "http://sspai.com/t", null, null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        View card = TestSupport.row(list, 0).itemView;
        // Two levels up from the card list is the news page whose background the night test
        // checks.
        View news = (View) list.getParent().getParent();
        // The card and the page are captured before the drawer replaces content_main with the
        // sources fragment.
        TestSupport.openFromDrawer(activity, R.id.nav_source);
        return new View[]{news, card,
                activity.getSupportFragmentManager().findFragmentById(R.id.content_main).getView()};
    }

    @Test
    public void pickingAThemeRestartsMainActivityInItInAClearedTask() {
        ThemeChooseActivity themes = openThemes(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Four themes are listed. With nothing saved, row 1 carries the in-use label; rows match
        // theme types, as row 2 saves type 2 below.
        assertEquals(4, ((RecyclerView) themes.findViewById(R.id.rv_theme_choose)).getAdapter().getItemCount());
        assertEquals(themes.getString(R.string.theme_using), useButton(themes, 1).getText().toString());
        assertEquals(themes.getString(R.string.theme_use), useButton(themes, 2).getText().toString());

        useButton(themes, 2).performClick();
        assertEquals(2, Utility.getThemeCurrentType(themes));
        Intent intent = shadowOf(themes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks that both NEW_TASK and CLEAR_TASK are set, whatever other flags the
        // intent carries.
        assertEquals(cleared, intent.getFlags() & cleared);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Type 2 paints the toolbar and the tab bar red, and the restarted activity reports no
        // theme change left pending.
        assertEquals(color(R.color.colorPrimaryRed), background(restarted.findViewById(R.id.toolbar)));
        assertEquals(color(R.color.colorPrimaryRed), background(restarted.findViewById(R.id.tab_layout)));
        assertFalse(Utility.isChangeTheme(restarted));

        // Up finishes the picker.
        shadowOf(themes).clickMenuItem(android.R.id.home);
        assertTrue(themes.isFinishing());
    }

    @Test
    public void theDefaultThemeColoursTheSourceLabelsAndTheEditButton() {
        View[] screens = newsCardAndSources();
        // Under the default theme, the card's source label uses primary blue and the edit button
        // uses dark blue.
        assertEquals(color(R.color.colorPrimaryBlue),
                ((TextView) screens[1].findViewById(R.id.source_item)).getCurrentTextColor());
        assertEquals(color(R.color.colorPrimaryDarkBlue),
                ((TextView) screens[2].findViewById(R.id.edit_source)).getCurrentTextColor());
    }

    @Test
    public void theNightThemeDarkensEveryScreen() {
        // Saving type 0 selects night mode.
        Utility.setTheme(TestSupport.app(), 0);
        assertTrue(Utility.isNightMode(TestSupport.app()));
        View[] screens = newsCardAndSources();
        // Night mode gives the page and the sources screen the dark night colour, and the card's
        // layout the lighter night colour.
        assertEquals(color(R.color.colorPrimaryDarkNight), background(screens[0]));
        assertEquals(color(R.color.colorPrimaryNight), background(screens[1].findViewById(R.id.card_leanerLayout)));
        assertEquals(color(R.color.colorPrimaryDarkNight), background(screens[2]));

        Intent article = new Intent(TestSupport.app(), WebActivity.class).putExtra("EXTRA_URL", "http://sspai.com/t");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, article).setup().get();
        // WebActivity shows its night overlay frame, which stays hidden under the default theme.
        assertEquals(View.VISIBLE, web.findViewById(R.id.night_mode_frameLayout).getVisibility());

        ThemeChooseActivity themes = Robolectric.buildActivity(ThemeChooseActivity.class).setup().get();
        // The picker marks row 0 as in use, with white text.
        assertEquals(themes.getString(R.string.theme_using), useButton(themes, 0).getText().toString());
        assertEquals(Color.WHITE, useButton(themes, 0).getCurrentTextColor());
    }
}
