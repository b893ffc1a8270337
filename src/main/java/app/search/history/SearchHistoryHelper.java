/*
 * Creates and upgrades the SQLite database file that holds search history for each user. It
 * defines one table and an insert trigger that trims the history for each tab. The column-name
 * constants are public so the store can build its queries from them. Android's open-helper calls
 * onCreate when the file is first made, and onUpgrade when DATABASE_VERSION rises.
 */
package app.search.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SearchHistoryHelper extends SQLiteOpenHelper {

    // Database fields
    public static final String TABLE_SEARCH = "search_history";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SEARCH = "search_term";
    public static final String COLUMN_TAB = "tab_index";
    public static final String COLUMN_USER = "user_id";

    public static final String DATABASE_NAME = "rhapsody.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops the table and every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;

    public SearchHistoryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * IF NOT EXISTS lets onCreate run again from onUpgrade without failing; the user column is
     * nullable text in the schema.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + "( "
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_SEARCH + " text not null, "
                    + COLUMN_TAB + " integer, "
                    + COLUMN_USER + " text "
                    + ");";

    // Keeps at most 10 entries per tab (0, 1 and 2)
    private static final String DATABASE_TRIGGER =
            "CREATE TRIGGER IF NOT EXISTS " + TABLE_SEARCH +"_trigger " +
            "after insert on " + TABLE_SEARCH +" " +
            "begin " +
            "delete from " + TABLE_SEARCH +" where  ( select count(*) from " + TABLE_SEARCH +" where " + COLUMN_TAB +" =0  ) > 10 and "+
            "_id in ( select " + COLUMN_ID + " from "+  TABLE_SEARCH +" where " + COLUMN_TAB +" =0 order by _id desc limit 10, 1); "+
            "delete from " + TABLE_SEARCH +" where  ( select count(*) from " + TABLE_SEARCH +" where " + COLUMN_TAB +" =1  ) > 10 and "+
            "_id in ( select " + COLUMN_ID + " from "+  TABLE_SEARCH +" where " + COLUMN_TAB +" =1 order by _id desc limit 10, 1); "+
            "delete from " + TABLE_SEARCH +" where  ( select count(*) from " + TABLE_SEARCH +" where " + COLUMN_TAB +" =2  ) > 10 and "+
            "_id in ( select " + COLUMN_ID + " from "+  TABLE_SEARCH +" where " + COLUMN_TAB +" =2 order by _id desc limit 10, 1); "+
            " end;";

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        // The trigger refers to the table, so the table is created first. After each insert, the
        // trigger checks tabs 0, 1 and 2 with counts taken across all users. When a tab holds more
        // than 10 rows, it deletes the one row at offset 10 in descending _id order. For example,
        // with 11 rows in tab 1, the lowest _id goes. Only one row per tab is removed per insert,
        // and other tab values are never trimmed.
        database.execSQL(DATABASE_TRIGGER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
        db.execSQL("DROP TRIGGER IF EXISTS " + TABLE_SEARCH + "_trigger");

        // Rebuilds the table and trigger empty, so any version change discards all existing
        // history.
        onCreate(db);
    }

}
