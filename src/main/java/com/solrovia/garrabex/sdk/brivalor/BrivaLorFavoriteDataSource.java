/*
 * Stores and reads per-user favorite stations in the stationfavorite SQLite table, obtained
 * through a BrivalorDatabaseHelper. open must run before addFavorite, removeFavorite or
 * getFavorites, because those methods use the database field and only open sets it. close closes
 * the helper.
 */
package com.solrovia.garrabex.sdk.brivalor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import util.StringUtils;

class BrivaLorFavoriteDataSource {
    private SQLiteDatabase database;
    private final BrivalorDatabaseHelper dbHelper;
    private final String[] columns = {
            "channel_id",
            "station_id",
            "channel_name",
            "channel_category",
            "user_id"
    };

    BrivaLorFavoriteDataSource(Context context) {
        dbHelper = new BrivalorDatabaseHelper(context);
    }

    boolean addFavorite(String stationId, String channelName, String channelCategory, String userId) {
        long success;
        ContentValues values = new ContentValues();
        values.put("station_id", stationId);
        values.put("channel_name", channelName);
        // A category that StringUtils.isEmpty judges empty is stored as an empty string.
        values.put("channel_category", StringUtils.isEmpty(channelCategory) ? "" : channelCategory);
        values.put("user_id", userId);

       success = database.insert("stationfavorite", null, values);
       // SQLiteDatabase.insert returns -1 on failure, so any other row id counts as success.
       return success != -1;
    }

    boolean removeFavorite(String stationId, String userId) {
        int success = database.delete("stationfavorite", "station_id = ?"
                                    + " AND " + "user_id = ?",
                new String[]{stationId, userId});
        // Every row matching both the station and the user is deleted, so duplicate rows go
        // together. The result is true when at least one row was removed.
        return success > 0;
    }

    HashMap getFavorites(String userId) {
        Cursor cursor = database.query("stationfavorite", columns, "user_id = ? ",
                new String[] {userId}, null, null, null);

        // With no rows, moveToFirst leaves the cursor after the last position, so the loop is
        // skipped and an empty map is returned.
        cursor.moveToFirst();

        HashMap map = new HashMap();

        while (!cursor.isAfterLast()) {
            // The key is station_id (column 1), and the value is channel_name then
            // channel_category (columns 2 and 3). If a user has duplicate rows for one station,
            // only the last row read is kept.
            ArrayList list = new ArrayList(Arrays.asList(cursor.getString(2), cursor.getString(3)));
            map.put(cursor.getString(1), list);
            // Debug text is built but never logged
            new StringBuilder().append(" BrivaLorFavoriteDataSource -  ===GET ALL STATION FAVORITE  =======: ")
                    .append(map.toString());
            cursor.moveToNext();
        }
        cursor.close();

        return map;
    }

    void open() {
        database = dbHelper.getWritableDatabase();
    }

    void close() {
        dbHelper.close();
    }

}
