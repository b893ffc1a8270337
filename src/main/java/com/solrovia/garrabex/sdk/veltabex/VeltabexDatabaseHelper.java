package com.solrovia.garrabex.sdk.veltabex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the Veltabex database: stream reports waiting to be sent, and the search history
 */
class VeltabexDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "veltabex.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * In the order VeltabexLocalDataSource reads them by position
     */
    static final String[] reportColumns = new String[]{
            "user_id",
            "date",
            "duration",
            "online",
            "intent",
            "sample",
            "device_id",
            "track_id",
            "purchase",
            "local",
            "credential_id",
            "format_id"};

    private static final String CREATE_REPORTS =
            "CREATE TABLE IF NOT EXISTS stream_reporting ( "
                    + "_id integer primary key autoincrement, "
                    + "user_id text, "
                    + "date text, "
                    + "duration integer, "
                    + "online integer, "
                    + "intent integer, "
                    + "sample integer, "
                    + "device_id text, "
                    + "track_id text, "
                    + "purchase integer, "
                    + "local integer, "
                    + "credential_id text, "
                    + "format_id integer);";

    private static final String CREATE_HISTORY =
            "CREATE TABLE IF NOT EXISTS search_history ( "
                    + "_id integer primary key autoincrement, "
                    + "search_term text not null, "
                    + "user_id text);";

    VeltabexDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_REPORTS);
        database.execSQL(CREATE_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS stream_reporting");
        database.execSQL("DROP TABLE IF EXISTS search_history");
        onCreate(database);
    }
}
