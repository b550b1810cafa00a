/*
 * Keeps two SQLite tables, one of source names and one of articles keyed by link. FetchRSS adds
 * sources and articles and NewsFragment reads them back with queryArticlesBySource. Dates are
 * stored as text and sorted descending, so their order is only chronological when all use the same
 * format. Inserting an article whose link already exists replaces the earlier row.
 */
package com.pellanor.techeader;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RSSDataBaseHelper extends SQLiteOpenHelper {

    //columns in SOURCE table
    public static final String SOURCE_COLUMN_NAME = "name";

    //columns in ARTICLES table
    public static final String COLUMN_ID = "_id";
    /**
     * Column names, also used by readers of the returned cursors.
     */
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_IMAGE_URL = "imageUrl";

    //Basic information of the DataBase.
    private static final String DB_NAME = "rss.db";
    private static final int VERSION = 1;

    private static final String TABLE_SOURCE = "source";
    private static final String TABLE_ARTICLES = "articles";

    public RSSDataBaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Names are not unique in the table itself; addSource avoids duplicates by checking first.
        db.execSQL("CREATE TABLE " + TABLE_SOURCE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SOURCE_COLUMN_NAME + " TEXT NOT NULL" + ")");
        // ON CONFLICT REPLACE deletes the old row with the same link and inserts the new one,
        // giving it a new _id.
        db.execSQL("CREATE TABLE " + TABLE_ARTICLES + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_SOURCE + " TEXT NOT NULL, " +
                COLUMN_TITLE + " TEXT NOT NULL, " +
                COLUMN_DATE + " DATETIME NOT NULL, " +
                COLUMN_LINK + " TEXT NOT NULL, " +
                COLUMN_IMAGE_URL + " TEXT," +
                "FOREIGN KEY ( " + COLUMN_SOURCE + " ) REFERENCES " + TABLE_SOURCE + "( " + SOURCE_COLUMN_NAME + " ) ," +
                "UNIQUE (" + COLUMN_LINK + ") ON CONFLICT REPLACE" +
                ")"
        );
    }

    /**
     * Does nothing, so the tables only ever come from onCreate on a new database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Checks for a row with this name and inserts one only if none is found; the name is returned
     * unchanged.
     */
    public String addSource(String name) {
        Cursor c = getReadableDatabase().query(
                TABLE_SOURCE,
                new String[]{SOURCE_COLUMN_NAME},
                SOURCE_COLUMN_NAME + " = ?",
                new String[]{name},
                null,
                null,
                null,
                "1"
        );
        if (!c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put(SOURCE_COLUMN_NAME, name);
            getReadableDatabase().insert(TABLE_SOURCE, null, cv);
        }

        c.close();
        return name;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example on a null title, date or
     * link.
     */
    public long addArticle(String source, String title, String date, String url, String imageUrl) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TITLE, title);
        cv.put(COLUMN_SOURCE, source);
        cv.put(COLUMN_DATE, date);
        cv.put(COLUMN_LINK, url);
        cv.put(COLUMN_IMAGE_URL, imageUrl);
        return getWritableDatabase().insert(TABLE_ARTICLES, null, cv);
    }

    private Cursor queryAllArticles() {
        return getReadableDatabase().query(
                TABLE_ARTICLES,
                null,
                null,
                null,
                null,
                null,
                COLUMN_DATE + " DESC"
        );
    }

    /**
     * A null source returns every article, unlimited; a limit of 0 means no limit, and 20 becomes
     * the LIMIT text "20".
     */
    public Cursor queryArticlesBySource(String source, int limit) {
        Cursor cursor;

        if (source == null) {
            return queryAllArticles();
        }

        String limitCount = limit == 0 ? null : Integer.toString(limit);

        cursor = getReadableDatabase().query(
                TABLE_ARTICLES,
                null,
                COLUMN_SOURCE + " = ?",
                new String[]{source},
                null,
                null,
                COLUMN_DATE + " DESC",
                limitCount
        );
        return cursor;
    }

    /**
     * Distinct names, in no stated order.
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
     * Matches the name column against position written as decimal text, so 3 looks for the name
     * "3"; throws NotFoundException when no row matches.
     */
    public String querySource(int position) {
        Cursor c = getReadableDatabase().query(
                TABLE_SOURCE,
                null,
                SOURCE_COLUMN_NAME + " = ?",
                new String[]{Integer.toString(position)},
                null,
                null,
                null,
                "1"
        );

        if (!c.moveToFirst()) {
            c.close();
            throw new Resources.NotFoundException();
        }

        String source = c.getString(c.getColumnIndex(SOURCE_COLUMN_NAME));
        c.close();
        return source;
    }
}
