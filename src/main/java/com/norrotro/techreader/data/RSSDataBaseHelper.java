/*
 * Stores fetched feed articles and the names of their sources in a local SQLite database with two
 * tables, one for source names and one for articles. Articles are unique by link, and a repeated
 * link replaces the old row, so fetching the same feed again refreshes rows instead of piling up
 * copies. The query methods return open cursors ordered by the date text, newest first, which
 * callers must close. deleteOldArticles prunes articles whose date text sorts before the moment
 * ten days ago.
 */
package com.norrotro.techreader.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.format.DateFormat;

import java.util.Date;

public class RSSDataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "rss.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; version 1
     * had no small or big image columns.
     */
    private static final int VERSION = 2;
    private static final String TABLE_ARTICLES = "articles";
    private static final String TABLE_SOURCE = "source";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_IMAGE_URL = "imageUrl";
    public static final String COLUMN_IMAGE_URL_SMALL = "imageUrl_small";
    public static final String COLUMN_IMAGE_URL_BIG = "imageUrl_big";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_SOURCE = "source";
    public static final String SOURCE_COLUMN_NAME = "name";


    public RSSDataBaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SOURCE + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SOURCE_COLUMN_NAME + " TEXT NOT NULL"
                + ")");
        // Dates are stored as text, so the DESC ordering and the pruning in deleteOldArticles
        // compare strings; this only orders correctly for a zero-padded, year-first format such as
        // "yyyy-MM-dd kk:mm". ON CONFLICT REPLACE deletes the row with the same link and inserts a
        // new one, so a re-added article gets a new _id.
        db.execSQL("CREATE TABLE " + TABLE_ARTICLES + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SOURCE + " TEXT NOT NULL, "
                + COLUMN_TITLE + " TEXT NOT NULL, "
                + COLUMN_DATE + " DATETIME NOT NULL, "
                + COLUMN_LINK + " TEXT NOT NULL, "
                + COLUMN_IMAGE_URL + " TEXT, "
                + COLUMN_IMAGE_URL_SMALL + " TEXT, "
                + COLUMN_IMAGE_URL_BIG + " TEXT, "
                + " FOREIGN KEY ( " + COLUMN_SOURCE + " ) "
                + "REFERENCES "+ TABLE_SOURCE + "( " + SOURCE_COLUMN_NAME + " ) ,"
                + "UNIQUE ("+COLUMN_LINK+") ON CONFLICT REPLACE"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 is handled: it adds the two image columns that onCreate
        // already creates on fresh installs. Any other old version passes through unchanged.
        if (oldVersion == 1){
            db.execSQL("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN " + COLUMN_IMAGE_URL_SMALL + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_ARTICLES + " ADD COLUMN " + COLUMN_IMAGE_URL_BIG + " TEXT");
        }


    }

    /**
     * Checks for the name with a one-row query and inserts only when none is found, so repeated
     * calls leave a single row per name. The argument is returned unchanged.
     */
    public String addSource(String source) {
        Cursor cursor = getReadableDatabase().query(
                TABLE_SOURCE,
                new String[]{SOURCE_COLUMN_NAME},
                SOURCE_COLUMN_NAME + " = ?",
                new String[]{source},
                null, null, null, "1");
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put(SOURCE_COLUMN_NAME, source);
            getReadableDatabase().insert(TABLE_SOURCE, null, values);
        }
        cursor.close();
        return source;
    }

    public long addArticle(String source, String title, String date, String link, String imageUrl,
                           String imageUrlSmall, String imageUrlBig) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SOURCE, source);

        values.put(COLUMN_DATE, date);
        values.put(COLUMN_LINK, link);
        values.put(COLUMN_IMAGE_URL, imageUrl);
        values.put(COLUMN_IMAGE_URL_SMALL, imageUrlSmall);
        values.put(COLUMN_IMAGE_URL_BIG, imageUrlBig);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; null image URLs
        // are stored as NULL.
        return getWritableDatabase().insert(TABLE_ARTICLES, null, values);
    }

    private Cursor queryAllArticles(){
        return getReadableDatabase().query(
                TABLE_ARTICLES,
                null,
                null,
                null,
                null, null,
                COLUMN_DATE + " DESC");
    }

    /**
     * A null source returns every article and ignores the limit. Otherwise a limit of 0 means no
     * limit, and e.g. 20 becomes the LIMIT text "20".
     */
    public Cursor queryArticlesBySource(String source, int limit) {
        Cursor cursor;
        if (source == null) {
            cursor = queryAllArticles();
        } else {
            String limitString;
            if (limit == 0) limitString = null;
            else limitString = Integer.toString(limit);
            cursor = getReadableDatabase().query(
                    TABLE_ARTICLES,
                    null,
                    COLUMN_SOURCE + " = ?",
                    new String[]{source},
                    null, null,
                    COLUMN_DATE + " DESC",
                    limitString);
        }
        return cursor;
    }

    public void deleteOldArticles(){
        // 1000*60*60*24*10 = 864,000,000 ms (ten days), which still fits in an int before it is
        // widened for the subtraction.
        Date oldDate= new Date(System.currentTimeMillis() - 1000*60*60*24*10);
        String oldDateStr = DateFormat.format("yyyy-MM-dd kk:mm", oldDate).toString();
        getReadableDatabase().delete(TABLE_ARTICLES,COLUMN_DATE+" < ?",new String[]{oldDateStr});
    }

    /**
     * Distinct source names, with no ORDER BY clause.
     */
    public Cursor querySources() {
        return getReadableDatabase().query(
                true,
                TABLE_SOURCE,
                new String[]{SOURCE_COLUMN_NAME},
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * The position is turned into its decimal text and matched against the name column. The cursor
     * is closed on both paths, and Resources.NotFoundException is thrown when no row matches.
     */
    public String querySource(int position) {
        String source;
        Cursor cursor = getReadableDatabase().query(
                TABLE_SOURCE,
                null,
                SOURCE_COLUMN_NAME+" = ?",
                new String[]{Integer.toString(position)},
                null, null, null, "1");
        if(cursor.moveToFirst()){
            source = cursor.getString(cursor.getColumnIndex(SOURCE_COLUMN_NAME));
            cursor.close();
            return source;
        }else {
            cursor.close();
            throw new Resources.NotFoundException();
        }

    }
}
