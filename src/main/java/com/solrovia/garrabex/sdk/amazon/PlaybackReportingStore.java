/*
 * Stores playback reports and per-user search history in two SQLite tables, playback_reporting and
 * search_history, through an AmazonDatabaseHelper. The database handle starts null and only
 * openDatabase sets it. addSearchTerm and getSearchHistory call openDatabase themselves when the
 * handle is null, and getPlaybackReports returns null instead. The insert and delete methods use
 * the handle as is, so openDatabase must run before them. Playback reports keep the event type and
 * reason as int codes and read them back through fromIndex, which works because both enums' codes
 * equal their positions.
 */
package com.solrovia.garrabex.sdk.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PlaybackReportingStore {

    /**
     * Null until openDatabase runs; close leaves the old handle here, so the null checks elsewhere
     * do not reopen it after close.
     */
    private SQLiteDatabase database;

    private final AmazonDatabaseHelper dbHelper;

    /**
     * Column order matters: readPlaybackReport reads positions 1 to 7 in exactly this order.
     */
    private final String[] reportingColumns = {"_id", "reporting_type", "playback_reason", "track_position", "wall_clock_time", "track_definition_path", "playback_event_controller", "playback_delay"};
    private final String[] searchColumns = {"_id", "search_term", "user_id"};


    public PlaybackReportingStore(Context context) {
        dbHelper = new AmazonDatabaseHelper(context);
    }

    private PlaybackReportEntry readPlaybackReport(Cursor cursor) {
        PlaybackReportEntry entry = new PlaybackReportEntry();
        // Stored codes go back through fromIndex, so a code outside an enum's range throws rather
        // than producing null.
        entry.setEventType(PlaybackEventType.fromIndex(cursor.getInt(1)));
        entry.setReason(PlaybackReason.fromIndex(cursor.getInt(2)));
        entry.setTrackPosition(cursor.getString(3));
        entry.setWallClockTime(cursor.getString(4));
        entry.setTrackDefinitionPath(cursor.getString(5));
        entry.setPlaybackEventController(cursor.getString(6));
        entry.setPlaybackDelay(cursor.getString(7));
        return entry;
    }


    private SearchHistoryEntry readSearchTerm(Cursor cursor) {
        SearchHistoryEntry entry = new SearchHistoryEntry();
        entry.setQuery(cursor.getString(cursor.getColumnIndex("search_term")));
        return entry;
    }

    private void deleteSearchTerm(String term) {
        database.delete("search_history", "search_term=?", new String[]{term});
    }

    /**
     * Argument order matches the WHERE clause in insertPlaybackReport, with controller before
     * delay.
     */
    private String[] toSelectionArgs(PlaybackReportEntry entry) {
        return new String[] {String.valueOf(entry.getEventType().getValue()), String.valueOf(entry.getReason().getValue()), entry.getTrackPosition(), entry.getWallClockTime(), entry.getTrackDefinitionPath(), entry.getPlaybackEventController(), entry.getPlaybackDelay()};
    }

    public void deleteSearchHistoryForUser(String userId) {
        if (userId != null) {
            database.delete("search_history", "user_id = ? ", new String[]{userId});
        }
    }

    public void close() {
        dbHelper.close();
    }

    public boolean insertPlaybackReport(PlaybackReportEntry entry) {
        boolean inserted = false;
        if (entry != null) {
            ContentValues values = new ContentValues();
            values.put("reporting_type", entry.getEventType().getValue());
            values.put("playback_reason", entry.getReason().getValue());
            values.put("track_position", entry.getTrackPosition());
            values.put("wall_clock_time", entry.getWallClockTime());
            values.put("track_definition_path", entry.getTrackDefinitionPath());
            values.put("playback_event_controller", entry.getPlaybackEventController());
            values.put("playback_delay", entry.getPlaybackDelay());
            Cursor cursor = database.query("playback_reporting",
                    AmazonDatabaseHelper.reportingColumns,
                    "reporting_type = ? AND playback_reason = ? AND track_position = ? AND wall_clock_time = ? AND track_definition_path = ? AND playback_event_controller = ? AND playback_delay = ? ",
                    toSelectionArgs(entry),
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() >= 0) {
                    // A matching row means this exact report is already stored, so nothing is
                    // inserted and false is returned.
                    if (!cursor.moveToFirst()) {
                        // True only when insert returns a row id rather than -1.
                        inserted = database.insert("playback_reporting", null, values) != -1;
                    }
                }
                cursor.close();
            }
        }
        return inserted;
    }

    public void addSearchTerm(String term, String userId) {
        if (term != null && userId != null) {
            ContentValues values = new ContentValues();
            values.put("search_term", term);
            values.put("user_id", userId);
            if (database == null) {
                openDatabase();
            }
            // Reads every row for this user so that a term already present, in any letter case,
            // can be removed first.
            Cursor cursor = database.query("search_history",
                    searchColumns,
                    "user_id = ? ",
                    new String[]{userId},
                    null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            if (cursor.getString(cursor.getColumnIndex("search_term")).equalsIgnoreCase(term)) {
                                // Example: with 'Jazz' stored, adding 'jazz' deletes the old row
                                // by its _id, and the insert below adds 'jazz' as the newest row.
                                database.delete("search_history", "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                            }
                            cursor.moveToNext();
                        }
                    }
                }
                cursor.close();
                // Runs only inside the cursor null check, after any matching rows have been
                // deleted.
                database.insert("search_history", null, values);
            }
        }
    }

    void deletePlaybackReport(PlaybackReportEntry entry) {
        if (entry != null) {
            // Here delay comes before controller in both the clause and the arguments, unlike
            // toSelectionArgs; the two still stay aligned.
            database.delete("playback_reporting", "reporting_type = ? AND playback_reason = ? AND track_position = ? AND wall_clock_time = ? AND track_definition_path = ? AND playback_delay = ? AND playback_event_controller = ? ",
                    new String[]{String.valueOf(entry.getEventType().getValue()), String.valueOf(entry.getReason().getValue()), entry.getTrackPosition(), entry.getWallClockTime(), entry.getTrackDefinitionPath(), entry.getPlaybackDelay(), entry.getPlaybackEventController()});
        }
    }

    public List getPlaybackReports() {
        List list = new ArrayList<PlaybackReportEntry>();
        if (database == null) {
            // Unlike getSearchHistory, this does not open the database, and it returns null rather
            // than an empty list.
            return null;
        }
        Cursor cursor = database.query("playback_reporting", reportingColumns, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(readPlaybackReport(cursor));
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }
        return list;
    }

    public List getSearchHistory(String userId) {
        if (userId != null) {
            List list = new ArrayList<SearchHistoryEntry>();
            if (database == null) {
                openDatabase();
            }
            Cursor cursor = database.query("search_history",
                    searchColumns,
                    "user_id = ? ",
                    new String[]{userId},
                    null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            list.add(readSearchTerm(cursor));
                            cursor.moveToNext();
                        }
                        // Reverses the rows in the order the query returned them; the query has no
                        // ORDER BY.
                        Collections.reverse(list);
                    }
                }
                cursor.close();
            }
            return list;
        }
        // A null userId gives null; a user with no rows gives an empty list.
        return null;
    }


    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

}
