/*
 * Keeps stream reports and recent searches in a local SQLite database through
 * TuneInDatabaseHelper. saveReport opens the database when needed and skips reports that already
 * exist. deleteReport removes a report by matching all seven fields, and getReports reads the
 * reports back. saveSearch, getSearches and clearSearches manage the last_search table and
 * de-duplicate terms regardless of case. Only saveReport opens on demand: the other methods need
 * open to have run, and getReports returns null when it has not.
 */
package app.tunein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrovia.garrabex.sdk.tunein.models.TuneInReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TuneInReportStore {

    private SQLiteDatabase database;

    /**
     * Created in the constructor; close closes it but keeps the reference, so open can be called
     * again.
     */
    private TuneInDatabaseHelper helper = null;

    private final String[] columns = { "_id",
                                       "guide_id",
                                       "data" };

    /**
     * Position 0 is the row id and position 1 is the term, which readSearch and saveSearch depend
     * on.
     */
    private final String[] searchColumns = { "search_id",
                                             "search_term" };

    public TuneInReportStore(Context context) {
        helper = new TuneInDatabaseHelper(context);
    }

    /**
     * Expects the cursor's columns in the order guide id, stream id, item token, listen id, user,
     * error, message. The listen id is read as text and parsed with Long.valueOf, which throws on
     * non-numeric text; an error value of 1 means true.
     */
    private TuneInReport readReport(Cursor cursor) {
        TuneInReport rpt = new TuneInReport();

        rpt.setGuideId(cursor.getString(0));
        rpt.setStreamId(cursor.getString(1));
        rpt.setItemToken(cursor.getString(2));
        rpt.setListenId(Long.valueOf(cursor.getString(3)));
        rpt.setUsername(cursor.getString(4));
        rpt.setIsError(cursor.getInt(5) == 1);
        rpt.setMessage(cursor.getString(6));

        return rpt;
    }

    /**
     * Keeps only the term at position 1.
     */
    private StringValue readSearch(Cursor cursor) {
        StringValue val = new StringValue();
        val.setValue(cursor.getString(1));

        return val;

    }

    private void deleteSearch(long id) {
        database.delete("last_search",
                        "search_id = " + id,
                        null);
    }

    /**
     * Builds the seven selection arguments in the same order as the WHERE clause in saveReport.
     * The boolean becomes "1" or "0" to match how it is stored.
     */
    private String[] reportArgs(TuneInReport entry) {
        String[] fields = { entry.getGuideId(), entry.getStreamId(), entry.getItemToken(), String.valueOf(entry.getListenId()),
                            entry.getUsername(), String.valueOf((entry.getIsError() ? 1 : 0)), entry.getMessage() };

        return fields;
    }

    public void clearSearches() {
        String drop = "DELETE FROM last_search";
        database.execSQL(drop);
    }


    public void close() {
        helper.close();
        database = null;
    }

    /**
     * Returns true only when a new row is inserted. A null report, an identical existing row or a
     * failed insert (rowId -1) gives false. For example, saving the same report twice inserts it
     * once, and the second call returns false.
     */
    boolean saveReport(TuneInReport report) {
        boolean result = false;
        if (database == null) {
            open();
        }

        if (report != null) {
            ContentValues values = new ContentValues();
            values.put("guide_id", report.getGuideId());
            values.put("stream_id", report.getStreamId());
            values.put("item_token", report.getItemToken());
            values.put("listen_id", String.valueOf(report.getListenId()));
            values.put("user_name", report.getUsername());
            values.put("error", report.getIsError() ? 1 : 0);
            values.put("message", report.getMessage());

            Cursor cursor = database.query("stream_reporting",
                    TuneInDatabaseHelper.COLUMN_NAMES,
                    "guide_id = ? AND stream_id = ? AND item_token = ? AND listen_id = ? AND user_name = ? AND error = ? AND message = ? ",
                    reportArgs(report), null, null, null, null);

            // A null cursor skips the insert, and the method returns false.
            if (null != cursor) {
                boolean duplicate = cursor.moveToFirst();
                if (!duplicate) {

                    long rowId = database.insert("stream_reporting", null, values);
                    TuneInLogger.instance.logInfo("TuneInDataSource", "TUNEIN Reporting :  insert = " + rowId);

                    if (rowId != -1) {
                        result = true;
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deletes every earlier row whose term equals this one ignoring case, then inserts. For
     * example, "Rock" after "rock" leaves one row holding the new spelling. The database must
     * already be open.
     */
    public void saveSearch(String search) {
        ContentValues values = new ContentValues(); // store search
        values.put("search_term", search);

        Cursor cursor = database.query("last_search",
                searchColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String oldSearch = cursor.getString(1);
            if (oldSearch.equalsIgnoreCase(search)) {
                long rowId = cursor.getLong(0);
                deleteSearch(rowId);
            }
            cursor.moveToNext();
        }
        cursor.close();

        database.insert("last_search", null, values);
    }

    /**
     * A report is deleted only when all seven stored fields match, with the listen id compared as
     * text; a null report does nothing.
     */
    void deleteReport(TuneInReport report) {

        if (report != null) {

            String[] fields = { report.getGuideId(), report.getStreamId(), report.getItemToken(), String.valueOf(report.getListenId()),
                                report.getUsername(), String.valueOf((report.getIsError() ? 1 : 0)), report.getMessage() };

            database.delete("stream_reporting",
                            "guide_id = ? AND stream_id = ? AND item_token = ? AND listen_id = ? AND user_name = ? AND error = ? AND message = ? ",
                            fields);
        }
    }

    public List<TuneInReport> getReports() {

        List<TuneInReport> lastConverted = new ArrayList<>();

        // Unlike saveReport, this does not open the database; it returns null instead of an empty
        // list.
        if (null == database) return null;

        Cursor cursor = database.query("stream_reporting",
                TuneInDatabaseHelper.COLUMN_NAMES,
                null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TuneInReport rpt = readReport(cursor);
            lastConverted.add(rpt);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return lastConverted;
    }

    public List<String> getSearches() {

        List<String> lastConverted = new ArrayList<>();

        Cursor cursor = database.query("last_search",
                searchColumns,
                null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            StringValue val = readSearch(cursor);
            lastConverted.add(val.getValue());
            cursor.moveToNext();
        }
        // Reverses the order in which the rows were read before returning them.
        Collections.reverse(lastConverted);
        // make sure to close the cursor
        cursor.close();
        return lastConverted;
    }

    public void open() {
        database = helper.getWritableDatabase();
    }
}
