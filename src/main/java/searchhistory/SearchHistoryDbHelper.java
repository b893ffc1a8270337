/*
 * Creates and versions a SQLite database holding one table of search terms and an insert trigger
 * that trims it. ensureTables builds the schema only when the database file cannot be opened.
 * openDatabase opens a second, read-write handle into the database field, and close releases that
 * handle before the helper's own.
 */
package searchhistory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/** Search history DB connection helper class */
public class SearchHistoryDbHelper extends SQLiteOpenHelper {
  public static final String TABLE_NAME = "last_search";

  public static final String COL_ID = "_id";
  public static final String COL_NAME = "search_term";

  public static final String CREATE_BRALAVIO_SEARCH =  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( "
                                                   + COL_ID + " integer primary key autoincrement, "
                                                   + COL_NAME + " text not null"
                                                   + ");";

  // Trigger to remove search history more than 10 records.
  public static final String CREATE_TRIGGER = "CREATE TRIGGER IF NOT EXISTS last_search_trigger after insert on "
                                            + TABLE_NAME
                                            + " begin delete from "
                                            + TABLE_NAME + " where "
                                            + COL_ID
                                            + " in ( select "
                                            + COL_ID + " from "
                                            + TABLE_NAME
                                            + " order by "
                                            + COL_ID + " desc limit 10, 1)" + "; end;";

  /** Database related variables */
  private static final String DATABASE_NAME = "vtunersearch.db";
  /**
   * Raising this number makes onUpgrade drop and recreate the table, which discards stored terms.
   */
  private static final int DATABASE_VERSION = 2;

  private SQLiteDatabase database;
  private String databasePath;

  /**
   * Constructor
   * 
   * @param context calling context
   */
  public SearchHistoryDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    // databaseExists and openDatabase open the file directly by this full path rather than through
    // the helper.
    databasePath = context.getApplicationInfo().dataDir + "/databases/";
  }

  private boolean databaseExists() {
    SQLiteDatabase checkDB = null;

    try {
      // Opening read-only fails with SQLiteException when the file is absent. The exception is
      // printed and false is returned.
      checkDB = SQLiteDatabase.openDatabase(
          databasePath + DATABASE_NAME,
          null, SQLiteDatabase.OPEN_READONLY);
    } catch (SQLiteException e) {
      e.printStackTrace();
    }

    if (checkDB != null) {
      checkDB.close();
    }
    return checkDB == null ? false : true;
  }

  /**
   * To check if Tables exists in the search history DB 
   * If not, it will create tables
   */
  public void ensureTables() {
    if (!databaseExists()) {
      // getWritableDatabase creates the file and runs onCreate. The repeated statements then do
      // nothing extra because both use IF NOT EXISTS.
      SQLiteDatabase tempDb = getWritableDatabase();
      tempDb.execSQL(CREATE_BRALAVIO_SEARCH);
      tempDb.execSQL(CREATE_TRIGGER);
    }
  }

  @Override
  public synchronized void close() {
    // The direct handle is closed first, then the helper's own.
    if (database != null && database.isOpen()) {
      database.close();
    }
    super.close();
  }

  /**
   * To open search history DB
   */
  public void openDatabase() {
    database = SQLiteDatabase.openDatabase(databasePath + DATABASE_NAME, null,
        SQLiteDatabase.OPEN_READWRITE);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(CREATE_BRALAVIO_SEARCH);
    // After each insert, the trigger deletes the row at offset 10 in descending id order. With ids
    // 1 to 11, that is id 1, leaving the newest ten.
    database.execSQL(CREATE_TRIGGER);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The trigger name here resolves to last_search_trigger, so both objects are recreated from
    // scratch.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    db.execSQL("DROP TRIGGER IF EXISTS " + TABLE_NAME + "_trigger");
    onCreate(db);
  }

}
