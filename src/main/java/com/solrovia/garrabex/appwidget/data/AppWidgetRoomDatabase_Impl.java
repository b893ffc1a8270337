/*
 * Implements the app widget Room database. It opens SQLite through a RoomOpenHelper whose delegate
 * creates, drops and validates the single appwidget_table and passes lifecycle events on to
 * registered callbacks. onOpen stores the open handle and starts the invalidation tracker, which
 * watches appwidget_table so observers learn of writes. clearAllTables empties that table, and
 * appWidgetDao lazily builds one shared DAO bound to this database.
 */
package com.solrovia.garrabex.appwidget.data;

import androidx.room.util.TableInfo;

import androidx.room.InvalidationTracker;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

public final class AppWidgetRoomDatabase_Impl extends AppWidgetRoomDatabase {
  /**
   * Volatile so that the unsynchronized null check in appWidgetDao sees a fully assigned DAO
   * written by another thread.
   */
  private volatile AppWidgetDao _appWidgetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // Schema version 1 is given to the delegate, and the two hashes passed to RoomOpenHelper are
    // checked against the one stored in room_master_table when the database opens, to detect a
    // changed schema.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `appwidget_table` (`appwidget_id` INTEGER NOT NULL, `preset_id` INTEGER NOT NULL, `preset_name` TEXT, `preset_status` TEXT, PRIMARY KEY(`appwidget_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of room_master_table holds the identity hash that later opens check against.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cb5a0f12c1932ff135eeb8505dfff11d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `appwidget_table`");
        // Once the table is dropped, each registered callback is told of the destructive
        // migration; a null callback list is skipped.
        final List _callbacks = AppWidgetRoomDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List _callbacks = AppWidgetRoomDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The handle is stored before the tracker is initialized and before callbacks run, so both
        // see an open database.
        AppWidgetRoomDatabase_Impl.this.mDatabase = db;
        AppWidgetRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List _callbacks = AppWidgetRoomDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsAppwidgetTable = new HashMap<String, TableInfo.Column>(4);
        // The arguments are name, type, not-null flag, primary-key position, default value and
        // origin. appwidget_id is key position 1, the other columns are 0, and only the two TEXT
        // columns may hold null.
        _columnsAppwidgetTable.put("appwidget_id", new TableInfo.Column("appwidget_id", "INTEGER", true, 1, null, 1));
        _columnsAppwidgetTable.put("preset_id", new TableInfo.Column("preset_id", "INTEGER", true, 0, null, 1));
        _columnsAppwidgetTable.put("preset_name", new TableInfo.Column("preset_name", "TEXT", false, 0, null, 1));
        _columnsAppwidgetTable.put("preset_status", new TableInfo.Column("preset_status", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAppwidgetTable = new HashSet(0);
        final HashSet _indicesAppwidgetTable = new HashSet(0);
        final TableInfo _infoAppwidgetTable = new TableInfo("appwidget_table", _columnsAppwidgetTable, _foreignKeysAppwidgetTable, _indicesAppwidgetTable);
        // The expected description is compared with what the opened file actually holds. Any
        // difference in columns, foreign keys or indices fails validation, and the message carries
        // both descriptions.
        final TableInfo _existingAppwidgetTable = TableInfo.read(db, "appwidget_table");
        if (! _infoAppwidgetTable.equals(_existingAppwidgetTable)) {
          return new RoomOpenHelper.ValidationResult(false, "appwidget_table(com.solrovia.garrabex.appwidget.data.AppWidget).\n"
                  + " Expected:\n" + _infoAppwidgetTable + "\n"
                  + " Found:\n" + _existingAppwidgetTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cb5a0f12c1932ff135eeb8505dfff11d", "7bf5ad9a3ded783015ad3cdd41eab5f0");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public void clearAllTables() {
    // Clearing must run off the main thread. The delete runs inside a transaction that
    // endTransaction closes even when the delete throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `appwidget_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint and VACUUM then shrink the file. VACUUM is skipped while an outer
      // transaction is still open on this connection, because SQLite rejects VACUUM inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowSet = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _shadowGroupMap = new HashMap<String, Set<String>>(0);
    // No shadow tables are mapped, so only appwidget_table itself is tracked.
    return new InvalidationTracker(this, _shadowSet, _shadowGroupMap, "appwidget_table");
  }

  @Override
  protected Map getRequiredTypeConverters() {
    final HashMap _typeConvertersMap = new HashMap();
    // The DAO's required converters are registered under its class so Room can check that each one
    // was supplied.
    _typeConvertersMap.put(AppWidgetDao.class, AppWidgetDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public List getAutoMigrations(final Map autoMigrationSpecsMap) {
    // No automatic migrations or migration specs exist for this schema.
    return new ArrayList<>();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public AppWidgetDao appWidgetDao() {
    if (_appWidgetDao != null) {
      return _appWidgetDao;
    } else {
      synchronized(this) {
        // The second null check inside the lock keeps two threads from each building a DAO, so
        // every later call returns the same instance.
        if(_appWidgetDao == null) {
          _appWidgetDao = new AppWidgetDao_Impl(this);
        }
        return _appWidgetDao;
      }
    }
  }
}
