/*
 * Stores search terms through the helper's schema. Each query goes through the database field,
 * which only open() sets, so open() must precede addSearchTerm, getHistory, deleteEntry and
 * clearHistory. addSearchTerm removes case-insensitive duplicates before inserting, so a repeated
 * term moves to the newest id. getHistory returns entries newest first.
 */
package searchhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This provides access to the Local database for saving/reading
 *
 */

public class SearchHistoryStore {

  private SearchHistoryDbHelper helper;
  private SQLiteDatabase database;

  /**
   * columns to select from database table
   */
  private String[] columns = { SearchHistoryDbHelper.COL_ID,
      SearchHistoryDbHelper.COL_NAME };

  /**
   * Constructor
   *
   * @param context calling context
   */
  public SearchHistoryStore(Context context) {
    helper = new SearchHistoryDbHelper(context);

    try {
      // ensureTables() declares no IOException; this keeps the handler valid
      if (false) {
        throw (IOException) null;
      }
      helper.ensureTables();
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      // This opens the helper's separate handle. A failure is only printed, and construction still
      // completes.
      helper.openDatabase();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes all saved search terms
   */
  public void clearHistory() {

    database.execSQL("DELETE FROM " + SearchHistoryDbHelper.TABLE_NAME);

  }

  /**
   * To close the Databse
   */
  public void close() {
    helper.close();
  }

  /**
   * Saves search history to database
   */
  public void addSearchTerm(String term) {
    ContentValues values = new ContentValues();
    values.put(SearchHistoryDbHelper.COL_NAME, term);

    Cursor cursor = database.query(SearchHistoryDbHelper.TABLE_NAME, columns,
        null, null, null, null, null);
    if (cursor.getCount() > 0) {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          String searchTerm = cursor.getString(1);
          // If "Jazz" is stored as id 3, adding "jazz" deletes id 3 before the new row is
          // inserted.
          if (searchTerm.equalsIgnoreCase(term)) {
            long id = cursor.getLong(0);
            deleteEntry(id);
          }
          cursor.moveToNext();
        }
      }
    }
    cursor.close();
    // This insert fires the trigger that keeps at most ten rows.
    database.insert(SearchHistoryDbHelper.TABLE_NAME, null, values);
  }

  public SearchHistoryEntry cursorToEntry(Cursor cursor) {
    SearchHistoryEntry entry = new SearchHistoryEntry();
    // Indexes 0 and 1 follow the order of the columns array: _id, then search_term.
    entry.setId(cursor.getLong(0));
    entry.setSearchTerm(cursor.getString(1));
    return entry;
  }

  /**
   * Delete search history for given id
   */
  public void deleteEntry(long id) {
    database.delete(SearchHistoryDbHelper.TABLE_NAME,
        SearchHistoryDbHelper.COL_ID + " = " + id, null);
  }

  public List<SearchHistoryEntry> getHistory() {
    List<SearchHistoryEntry> entries = new ArrayList<SearchHistoryEntry>();

    Cursor cursor = database.query(SearchHistoryDbHelper.TABLE_NAME, columns,
        null, null, null, null, null);
    if (cursor.getCount() > 0) {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          SearchHistoryEntry entry = cursorToEntry(cursor);
          entries.add(entry);
          cursor.moveToNext();
        }

        // The query has no ORDER BY. SQLite scans a rowid table in ascending _id, so reversing
        // gives newest first.
        Collections.reverse(entries);
      }
    }
    cursor.close();
    return entries;
  }

  /**
   * Opens the writable database
   */
  public void open() {
    // This is the handle that every read and write in this class uses.
    database = helper.getWritableDatabase();
  }

}
