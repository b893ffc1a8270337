/*
 * Reads, writes and deletes search-history rows for each user through a SearchHistoryHelper
 * database. open must run before addSearch or deleteForUser, because only getHistory opens the
 * database on demand. close releases the helper and nulls the handle, so a later getHistory
 * reopens it. addSearch removes earlier rows holding the same term before inserting it again, and
 * getHistory reverses the order in which the query returned the rows.
 */
package app.search.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchHistoryStore {

    /**
     * Null until open; close sets it back to null.
     */
    private SQLiteDatabase database;

    /**
     * Index order matters: readEntry and addSearch read position 0 as _id, 1 as the term and 2 as
     * the tab.
     */
    private final String[] columns = { "_id",
                                       SearchHistoryHelper.COLUMN_SEARCH,
                                       SearchHistoryHelper.COLUMN_TAB,
                                       SearchHistoryHelper.COLUMN_USER};

    private final SearchHistoryHelper helper;

    public SearchHistoryStore( Context context) {
        this.helper = new SearchHistoryHelper(context);
    }

    /**
     * Copies only the term and the tab index; the _id and user are not carried into the entry.
     */
    private SearchEntry readEntry(Cursor cursor) {
        SearchEntry selentry = new SearchEntry();
        selentry.setSearchTerm(cursor.getString(1));
        selentry.setTabIndex(cursor.getInt(2));

        return selentry;
    }

    /**
     * The id is a long, so placing it directly in the WHERE clause needs no bound argument.
     */
    private void deleteById(long id) {
        database.delete(SearchHistoryHelper.TABLE_SEARCH,
                SearchHistoryHelper.COLUMN_ID + " = " + id,
                null);
    }

    /**
     * A null user deletes nothing; otherwise every row for that user is removed, across all tabs,
     * using a bound argument.
     */
    public void deleteForUser(String userId) {

        if (null != userId)
            database.delete(SearchHistoryHelper.TABLE_SEARCH,
                SearchHistoryHelper.COLUMN_USER + " = ? ",
                new String[]{userId});
    }

    public void close() {
        helper.close();
        database = null;
    }

    public void addSearch(String term, int tabIndex, String userId) {
        // A null term, a negative tab or a null user returns without writing anything. Tabs above
        // 2 are stored but never trimmed by the trigger.
        if ((null == term) || (tabIndex<0)) return;
        if (null == userId) return;

        ContentValues values = new ContentValues();

        values.put(SearchHistoryHelper.COLUMN_SEARCH, term);
        values.put(SearchHistoryHelper.COLUMN_TAB, tabIndex);
        values.put(SearchHistoryHelper.COLUMN_USER, userId);

        Cursor cursor = database.query(SearchHistoryHelper.TABLE_SEARCH,
                columns,
                SearchHistoryHelper.COLUMN_TAB + " = ? AND " + SearchHistoryHelper.COLUMN_USER + " = ? ",
                new String[]{String.valueOf(tabIndex), userId}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String oldSearch = cursor.getString(1);
            // Matching ignores case and is limited to this tab and user. For example, adding
            // "Jazz" in tab 1 after "jazz" deletes the old row, while "jazz" in tab 0 stays.
            if (oldSearch.equalsIgnoreCase(term)) {
                long rowId = cursor.getLong(0);
                deleteById(rowId);
            }
            cursor.moveToNext();
        }
        cursor.close();

        // Inserting after the deletes means the trim trigger counts rows that are already
        // de-duplicated.
        database.insert(SearchHistoryHelper.TABLE_SEARCH, null, values);
    }

    public List getHistory(String userId) {

        // A null user gets null back rather than an empty list.
        if (null == userId) return null;

        List lastConverted = new ArrayList();

        if (null == database) {
            open();
        }

        Cursor cursor = database.query(SearchHistoryHelper.TABLE_SEARCH,
                columns,
                SearchHistoryHelper.COLUMN_USER + " = ? ",
                new String[]{userId}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SearchEntry entry = readEntry(cursor);
            lastConverted.add(entry);
            cursor.moveToNext();
        }

        Collections.reverse(lastConverted);
        // make sure to close the cursor
        cursor.close();
        return lastConverted;
    }

    public void open() {
        database = helper.getWritableDatabase();
    }
}
