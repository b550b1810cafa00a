/*
 * Exercises RSSDataBaseHelper's public calls against Robolectric's SQLite. column drains one
 * column of a cursor into a list in row order and closes the cursor, so each query is compared as
 * a plain list. add builds the link from source and title, so rows with different titles never
 * share a link. The tests cover source names, article insert and replace, query order and limits,
 * lookup of a source by number, removal of old articles, and the upgrade of a version 1 database.
 */
package com.norrotro.techreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.norrotro.techreader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stored data's public calls. */
@RunWith(RobolectricTestRunner.class)
public class RSSDataBaseHelperTest {
    private final RSSDataBaseHelper mHelper = new RSSDataBaseHelper(TestSupport.app());

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            // A SQL NULL comes back as a null string, which the upgrade test relies on.
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.close();
        return values;
    }

    private long add(String source, String title, String date) {
        return mHelper.addArticle(source, title, date, "http://" + source + "/" + title, null, null, null);
    }

    @Test
    public void addSourceStoresANameOnce() {
        // addSource returns the name, and a repeated name adds no row. This is checked both in raw
        // SQL and through querySources.
        assertEquals("36氪", mHelper.addSource("36氪"));
        mHelper.addSource("36氪");
        mHelper.addSource("虎嗅");
        Cursor rows = mHelper.getReadableDatabase().rawQuery("SELECT name FROM source ORDER BY name", null);
        assertEquals(Arrays.asList("36氪", "虎嗅"), column(rows, "name"));
        assertEquals(Arrays.asList("36氪", "虎嗅"), column(mHelper.querySources(), "name"));
    }

    @Test
    public void addArticleReplacesTheSameLinkAndRefusesMissingFields() {
        long first = mHelper.addArticle("a", "first", "2026-12-01 10:00", "http://a/1", "i", "s", "b");
        long second = mHelper.addArticle("a", "second", "2026-12-01 10:00", "http://a/1", null, null, null);
        assertTrue(first > 0);
        // A second insert with the same link replaces the first row under a new _id, instead of
        // updating it.
        assertNotEquals(first, second);
        Cursor cursor = mHelper.queryArticlesBySource("a", 0);
        assertEquals(Arrays.asList(Long.toString(second)), column(cursor, "_id"));

        // A null title, date or link each makes addArticle return -1.
        assertEquals(-1, mHelper.addArticle("a", null, "2026-12-01 10:00", "http://a/2", null, null, null));
        assertEquals(-1, mHelper.addArticle("a", "t", null, "http://a/3", null, null, null));
        assertEquals(-1, mHelper.addArticle("a", "t", "2026-12-01 10:00", null, null, null, null));
    }

    @Test
    public void queryOrdersNewestFirstWithALimitZeroForNoneAndNullForEverySource() {
        add("a", "old", "2026-12-01 10:00");
        add("a", "new", "2026-12-03 10:00");
        add("a", "middle", "2026-12-02 10:00");
        add("b", "other", "2026-12-04 10:00");

        // Rows come newest date first. Limit 2 keeps the top two and 0 returns all of them. A null
        // source spans every source, here returning all four rows despite limit 1.
        assertEquals(Arrays.asList("new", "middle"), column(mHelper.queryArticlesBySource("a", 2), "title"));
        assertEquals(Arrays.asList("new", "middle", "old"), column(mHelper.queryArticlesBySource("a", 0), "title"));
        assertEquals(Arrays.asList("other", "new", "middle", "old"),
                column(mHelper.queryArticlesBySource(null, 1), "title"));
    }

    @Test
    public void querySourceFindsANameEqualToTheNumberElseThrows() {
        mHelper.addSource("3");
        mHelper.addSource("36氪");
        // The number is matched against the name column: 3 finds the name "3", not 36氪. 0 matches
        // no name and throws Resources.NotFoundException.
        assertEquals("3", mHelper.querySource(3));
        try {
            mHelper.querySource(0);
            fail();
        } catch (Resources.NotFoundException expected) {
        }
    }

    @Test
    public void deleteOldArticlesKeepsTheLastTenDays() {
        long day = 24 * 60 * 60 * 1000L;
        // The dates use the stored yyyy-MM-dd kk:mm form, 11 and 9 days before now. Only the 9-day
        // row survives, so the cut lies between them.
        add("a", "eleven", DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis() - 11 * day).toString());
        add("a", "nine", DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis() - 9 * day).toString());
        mHelper.deleteOldArticles();
        assertEquals(Arrays.asList("nine"), column(mHelper.queryArticlesBySource("a", 0), "title"));
    }

    @Test
    public void aVersionOneDatabaseGetsTheImageSizeColumns() {
        // A version 1 rss.db without the image size columns is made by hand before the helper
        // first opens it, so that first use runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(TestSupport.app().getDatabasePath("rss.db"), null);
        old.execSQL("CREATE TABLE source(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
        old.execSQL("CREATE TABLE articles(_id INTEGER PRIMARY KEY AUTOINCREMENT, source TEXT NOT NULL, "
                + "title TEXT NOT NULL, date DATETIME NOT NULL, link TEXT NOT NULL, imageUrl TEXT, "
                + "UNIQUE (link) ON CONFLICT REPLACE)");
        old.execSQL("INSERT INTO articles(source, title, date, link) VALUES ('a', 'kept', '2026-12-01 10:00', 'http://a/k')");
        old.setVersion(1);
        old.close();

        mHelper.addArticle("a", "sized", "2026-12-02 10:00", "http://a/s", "i", "small", "big");
        Cursor cursor = mHelper.queryArticlesBySource("a", 0);
        // Newest first: the new row holds "small", and the kept old row holds null in the added
        // column.
        assertEquals(Arrays.asList("small", null), column(cursor, "imageUrl_small"));
    }
}
