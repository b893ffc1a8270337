package com.solrovia.garrabex.sdk.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the Amazon database: playback reports waiting to be sent, and the search history
 */
class AmazonDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "amazon.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * In the order PlaybackReportingStore reads them by position
     */
    static final String[] reportingColumns = new String[]{
            "_id",
            "reporting_type",
            "playback_reason",
            "track_position",
            "wall_clock_time",
            "track_definition_path",
            "playback_event_controller",
            "playback_delay"};

    private static final String CREATE_REPORTS =
            "CREATE TABLE IF NOT EXISTS playback_reporting ( "
                    + "_id integer primary key autoincrement, "
                    + "reporting_type integer, "
                    + "playback_reason integer, "
                    + "track_position text, "
                    + "wall_clock_time text, "
                    + "track_definition_path text, "
                    + "playback_event_controller text, "
                    + "playback_delay text);";

    private static final String CREATE_HISTORY =
            "CREATE TABLE IF NOT EXISTS search_history ( "
                    + "_id integer primary key autoincrement, "
                    + "search_term text not null, "
                    + "user_id text);";

    AmazonDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_REPORTS);
        database.execSQL(CREATE_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS playback_reporting");
        database.execSQL("DROP TABLE IF EXISTS search_history");
        onCreate(database);
    }
}
