package com.solrovia.garrabex.sdk.veltabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrovia.garrabex.sdk.veltabex.models.AutoComplete;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Local SQLite store for search history and pending stream reports. The database field stays null
 * until openDatabase runs. Only addSearchTerm and getSearchHistory open it on demand, while
 * getAllReports returns null instead.
 */
class VeltabexLocalDataSource {

    // Search history columns
    private final String[] historyColumns = new String[]{
            "_id",
            "search_term",
            "user_id"};
    private final Object lock = new Object();
    private final VeltabexDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public VeltabexLocalDataSource(Context context) {
        dbHelper = new VeltabexDatabaseHelper(context);
    }

    /**
     * Deletes the search history for a user
     *
     * @param userId Veltabex userId
     */
    public void deleteHistoryForUser(String userId) {
        // Requires openDatabase to have been called, since database is used without a null check.
        // A null userId deletes nothing.
        if (userId != null)
            database.delete("search_history",
                    "user_id = ? ",
                    new String[]{String.valueOf(userId)});
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Add report to database unless an identical report is already stored
     *
     * @param veltabexReport {VeltabexReport} report of a stream
     * @return {boolean} value indicating whether the report was inserted
     */
    boolean saveReport(VeltabexReport veltabexReport) {
        if (veltabexReport == null)
            return false;
        ContentValues initialValues = new ContentValues();
        initialValues.put("user_id", veltabexReport.getUserId());
        initialValues.put("date", veltabexReport.getDate());
        initialValues.put("duration", veltabexReport.getDuration());
        initialValues.put("online", veltabexReport.isOnline() ? 1 : 0);
        initialValues.put("intent", veltabexReport.getIntent());
        initialValues.put("sample", veltabexReport.isSample() ? 1 : 0);
        initialValues.put("device_id", veltabexReport.getDeviceId());
        initialValues.put("track_id", veltabexReport.getTrackId());
        initialValues.put("purchase", veltabexReport.isPurchase() ? 1 : 0);
        initialValues.put("local", veltabexReport.isLocal() ? 1 : 0);
        initialValues.put("credential_id", veltabexReport.getCredentialId());
        initialValues.put("format_id", veltabexReport.getFormatId());
        boolean added = false;
        // The duplicate check matches all twelve columns, and the placeholder order must match
        // reportToArgs. Requires the database to be open.
        Cursor cursor = database.query("stream_reporting", VeltabexDatabaseHelper.reportColumns,
                "user_id = ? AND date = ? AND duration = ? AND online = ? AND intent = ? AND sample = ? AND device_id = ? AND track_id = ? AND purchase = ? AND local = ? AND credential_id = ? AND format_id = ? ",
                reportToArgs(veltabexReport), null, null, null, null);
        if (cursor != null) {
            // Inserts only when no identical report exists. Insert returns -1 on failure, which
            // leaves added false; a null cursor also gives false.
            if (!cursor.moveToFirst()) {
                //no such report in database
                long code = database.insert("stream_reporting", null, initialValues);
                VeltabexLogger.logDebug("VeltabexDataSource", "1234  VELTABEX Reporting :  insert = " + code);
                if (code != -1) {
                    added = true;
                }
            }
            cursor.close();
        }
        return added;
    }

    /**
     * Convert report object to string array to use as arguments
     *
     * @param report {VeltabexReport} the report
     * @return arg list
     */
    private String[] reportToArgs(VeltabexReport report) {
        // The order must match the twelve placeholders in the saveReport and deleteReport
        // selections. Booleans become "1"/"0" to match how saveReport stores them.
        return new String[]{
                report.getUserId(),
                report.getDate(),
                String.valueOf(report.getDuration()),
                String.valueOf(report.isOnline() ? 1 : 0),
                String.valueOf(report.getIntent()),
                String.valueOf(report.isSample() ? 1 : 0),
                report.getDeviceId(),
                report.getTrackId(),
                String.valueOf(report.isPurchase() ? 1 : 0),
                String.valueOf(report.isLocal() ? 1 : 0),
                report.getCredentialId(),
                String.valueOf(report.getFormatId())
        };
    }

    /**
     * Add a new search term to the database
     *
     * @param term   {String} search term
     * @param userId {String} userId of user searching
     */
    public void addSearchTerm(String term, String userId) {
        if (term == null || userId == null)
            return;
        ContentValues initialValues = new ContentValues();
        initialValues.put("search_term", term);
        initialValues.put("user_id", userId);
        if (database == null) {
            openDatabase();
        }
        // Scans this user's rows for an earlier entry of the same term, compared ignoring case.
        Cursor cursor = database.query("search_history",
                historyColumns,
                "user_id = ? ",
                new String[]{String.valueOf(userId)},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String t = cursor.getString(cursor.getColumnIndex("search_term"));
            if (t.equalsIgnoreCase(term)) {
                // The earlier entry is removed before the insert, so the term is re-added as the
                // newest row. Only this row goes, whatever its case.
                database.delete("search_history", "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
            }
            cursor.moveToNext();
        }
        cursor.close();
        database.insert("search_history", null, initialValues);
    }

    /**
     * Delete the report from the database
     *
     * @param report {VeltabexReport} to delete
     */
    void deleteReport(VeltabexReport report) {

        if (report == null)
            return;
        // Same field order and 1/0 encoding as reportToArgs, matching the placeholders below.
        // Requires openDatabase to have been called.
        String[] args = new String[]{
                report.getUserId(),
                report.getDate(),
                String.valueOf(report.getDuration()),
                String.valueOf(report.isOnline() ? 1 : 0),
                String.valueOf(report.getIntent()),
                String.valueOf(report.isSample() ? 1 : 0),
                report.getDeviceId(),
                report.getTrackId(),
                String.valueOf(report.isPurchase() ? 1 : 0),
                String.valueOf(report.isLocal() ? 1 : 0),
                report.getCredentialId(),
                String.valueOf(report.getFormatId())
        };
        database.delete("stream_reporting",
                "user_id = ? AND date = ? AND duration = ? AND online = ? AND intent = ? AND sample = ? AND device_id = ? AND track_id = ? AND purchase = ? AND local = ? AND credential_id = ? AND format_id = ? ",
                args);
    }

    /**
     * delete search term from the database
     *
     * @param term {String} to delete
     */
    private void deleteSearchTerm(String term) {
        // Matches on the term alone, across all users.
        database.delete("search_history",
                "search_term=?",
                new String[]{term});
    }

    /**
     * Get a list of all reports
     *
     * @return {List<{@link VeltabexReport}>} list of reports, or null if the database is not open
     */
    public List getAllReports() {
        // Null, not an empty list, signals an unopened database; an empty table gives an empty
        // list.
        List reports = new ArrayList();
        if (database == null) {
            return null;
        }
        Cursor cursor = database.query("stream_reporting", VeltabexDatabaseHelper.reportColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VeltabexReport report = toVeltabexReport(cursor);
            reports.add(report);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return reports;
    }

    /**
     * Get a Report object from a Cursor
     *
     * @param cursor {Cursor} containing Report information
     * @return {@link VeltabexReport} parsed from the Cursor
     */
    private VeltabexReport toVeltabexReport(Cursor cursor) {
        // Reads by position, so VeltabexDatabaseHelper.reportColumns must list the columns in this
        // order, from user_id at index 0 to format_id at index 11.
        VeltabexReport report = new VeltabexReport();
        report.setUserId(cursor.getString(0));
        report.setDate(cursor.getString(1));
        report.setDuration(cursor.getInt(2));
        report.setOnline(cursor.getInt(3) == 1);
        report.setIntent(cursor.getInt(4));
        report.setSample(cursor.getInt(5) == 1);
        report.setDeviceId(cursor.getString(6));
        report.setTrackId(cursor.getString(7));
        report.setPurchase(cursor.getInt(8) == 1);
        report.setLocal(cursor.getInt(9) == 1);
        report.setCredentialId(cursor.getString(10));
        report.setFormatId(cursor.getInt(11));
        return report;
    }

    /**
     * Get an AutoComplete object from a search history Cursor
     *
     * @param cursor {Cursor} containing search history information
     * @return {@link AutoComplete} parsed from the Cursor
     */
    private AutoComplete toAutoComplete(Cursor cursor) {
        final AutoComplete autoComplete = new AutoComplete();
        String term = cursor.getString(cursor.getColumnIndex("search_term"));
        autoComplete.setLabel(term);
        // The row _id becomes the AutoComplete ID as a decimal string.
        String id = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
        autoComplete.setID(id);
        return autoComplete;
    }

    /**
     * Get the search history for a particular user, most recent first
     *
     * @param userId {String} userId
     * @return {List<AutoComplete>} the search history
     */
    public List getSearchHistory(String userId) {
        // A null userId gives null; a user with no history gives an empty list.
        if (userId == null)
            return null;
        List<AutoComplete> searchHistory = new ArrayList<>();
        if (database == null)
            openDatabase();
        Cursor cursor = database.query("search_history",
                historyColumns,
                "user_id = ? ",
                new String[]{userId},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AutoComplete autoComplete = toAutoComplete(cursor);
            searchHistory.add(autoComplete);
            cursor.moveToNext();
        }
        // No ORDER BY is given. Reversing puts the last-returned rows first, which puts the newest
        // inserts first when rows come back in insertion order.
        Collections.reverse(searchHistory);
        // Make sure to close the cursor
        cursor.close();
        return searchHistory;
    }

    /**
     * Opens a database connection
     */
    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }
}
