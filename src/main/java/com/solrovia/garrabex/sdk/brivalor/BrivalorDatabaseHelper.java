package com.solrovia.garrabex.sdk.brivalor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the BrivaLor database: the favorite stations of each user
 */
class BrivalorDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "brivalor.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Column order as BrivaLorFavoriteDataSource reads them by position
     */
    private static final String CREATE_FAVORITES =
            "CREATE TABLE IF NOT EXISTS stationfavorite ( "
                    + "channel_id integer primary key autoincrement, "
                    + "station_id text not null, "
                    + "channel_name text, "
                    + "channel_category text, "
                    + "user_id text);";

    BrivalorDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_FAVORITES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS stationfavorite");
        onCreate(database);
    }
}
