/*
 * Creates and versions the local SQLite database deezer.db through Android's SQLiteOpenHelper,
 * which calls onCreate when the file has no schema yet and onUpgrade when the stored version is
 * below DATABASE_VERSION. The schema holds a search_history table of term, type and user id, a
 * trigger that trims that table after each insert, and a deezer_local_data table of URL, checksum
 * and blob rows. An upgrade discards both tables and the trigger and rebuilds them empty.
 */
package com.solrovia.garrabex.sdk.deezer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DeezerDatabaseHelper extends SQLiteOpenHelper {
    private static final String COL_ID = "_id";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every stored
     * search and local data row.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DB_NAME = "deezer.db";
    private static final String TABLE_LOCAL = "deezer_local_data";
    private static final String COL_LOCAL_URL = "_url";
    private static final String COL_LOCAL_CHECKSUM = "_checksum";
    private static final String COL_LOCAL_DATA = "_data";
    private static final String TABLE_SEARCH_HISTORY = "search_history";
    private static final String COL_SEARCH_TERM = "search_term";
    private static final String COL_SEARCH_TYPE = "search_type";
    private static final String COL_USER_ID = "user_id";

    DeezerDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trigger created after this table deletes at most one row per insert: with ids 1 to
        // 11 present, the count of 11 exceeds 10, and the subquery's limit 10, 1 skips the ten
        // highest ids and picks id 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH_HISTORY
                                                + "( "
                                                + COL_ID
                                                + " integer primary key autoincrement, "
                                                + COL_SEARCH_TERM
                                                + " text, "
                                                + COL_SEARCH_TYPE
                                                + " text, "
                                                + COL_USER_ID
                                                + " text );");

        // Keeps only the 10 most recent search history entries
        db.execSQL("CREATE TRIGGER IF NOT EXISTS search_history_trigger after insert on " + TABLE_SEARCH_HISTORY
                                                + " begin " + "delete from "
                                                + TABLE_SEARCH_HISTORY
                                                + " where "
                                                + " ( select count(*) from "
                                                + TABLE_SEARCH_HISTORY
                                                + " ) > 10 "
                                                + "and "
                                                + COL_ID
                                                + " in ( select "
                                                + COL_ID
                                                + " from "
                                                + TABLE_SEARCH_HISTORY
                                                + " order by "
                                                + COL_ID
                                                + " desc limit 10, 1); " + " end;");

        // Each row pairs a URL text with a checksum text and the stored bytes in the BLOB column;
        // both tables share the autoincrement _id key name.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOCAL
                                                + "( "
                                                + COL_ID
                                                + " integer primary key autoincrement, "
                                                + COL_LOCAL_URL
                                                + " text, "
                                                + COL_LOCAL_CHECKSUM
                                                + " text, "
                                                + COL_LOCAL_DATA
                                                + " BLOB );");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps every drop harmless when an object is already gone, including the
        // trigger after its table is dropped, and onCreate then builds everything afresh.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL);
        db.execSQL("DROP TRIGGER IF EXISTS search_history_trigger");
        onCreate(db);

    }

}
