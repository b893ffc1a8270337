package com.solrovia.garrabex.appwidget.data;

import a1.d_2;

import androidx.room.InvalidationTracker;

import c1.g_2;
import c1.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import widgetdata.AppWidgetDao;
import widgetdata.AppWidgetDao_Impl;

import y0.f_2;
import y0.s_2;

public final class AppWidgetRoomDatabase_Impl extends AppWidgetRoomDatabase {
  private volatile AppWidgetDao _appWidgetDao;

  @Override
  protected h_2 i(final f_2 configuration) {
    final s_2 _openCallback = new s_2(configuration, new s_2.b_2(1) {
      @Override
      public void a(g_2 db) {
        // appwidget_id is the primary key, so each widget has at most one row. preset_id is NOT
        // NULL, while preset_name and preset_status may be null.
        db.G("CREATE TABLE IF NOT EXISTS `appwidget_table` (`appwidget_id` INTEGER NOT NULL, `preset_id` INTEGER NOT NULL, `preset_name` TEXT, `preset_status` TEXT, PRIMARY KEY(`appwidget_id`))");
        db.G("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash literal must stay identical to the first hash string passed after this
        // callback. Changing the table definition means changing both together.
        db.G("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cb5a0f12c1932ff135eeb8505dfff11d')");
      }

      @Override
      public void b(g_2 db) {
        db.G("DROP TABLE IF EXISTS `appwidget_table`");
        final List _callbacks = AppWidgetRoomDatabase_Impl.this.h;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            // Any registered callback ends in an exception.
            androidx.activity.result.c_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void c(g_2 db) {
        final List _callbacks = AppWidgetRoomDatabase_Impl.this.h;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            // Any registered callback ends in an exception.
            androidx.activity.result.c_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void d(g_2 db) {
        AppWidgetRoomDatabase_Impl.this.a = db;
        AppWidgetRoomDatabase_Impl.this.w(db);
        final List _callbacks = AppWidgetRoomDatabase_Impl.this.h;
        if (_callbacks != null) {
          final Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            // Any registered callback ends in an exception.
            androidx.activity.result.c_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void e(g_2 db) {
      }

      @Override
      public void f(g_2 db) {
        a1.b_2.a(db);
      }

      @Override
      public s_2.c_2 g(g_2 db) {
        // These entries must mirror the CREATE TABLE statement above: the same names, types and
        // NOT NULL flags, with appwidget_id at primary-key position 1. Any difference makes the
        // comparison below fail.
        final HashMap<String, d_2.a_2> _columnsAppwidgetTable = new HashMap<String, d_2.a_2>(4);
        _columnsAppwidgetTable.put("appwidget_id", new d_2.a_2("appwidget_id", "INTEGER", true, 1, null, 1));
        _columnsAppwidgetTable.put("preset_id", new d_2.a_2("preset_id", "INTEGER", true, 0, null, 1));
        _columnsAppwidgetTable.put("preset_name", new d_2.a_2("preset_name", "TEXT", false, 0, null, 1));
        _columnsAppwidgetTable.put("preset_status", new d_2.a_2("preset_status", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAppwidgetTable = new HashSet(0);
        final HashSet _indicesAppwidgetTable = new HashSet(0);
        final d_2 _infoAppwidgetTable = new d_2("appwidget_table", _columnsAppwidgetTable, _foreignKeysAppwidgetTable, _indicesAppwidgetTable);
        final d_2 _existingAppwidgetTable = d_2.a(db, "appwidget_table");
        // When the existing table differs from the expected one, a failing result is returned, and
        // its message holds both the expected and the found description.
        if (! _infoAppwidgetTable.equals(_existingAppwidgetTable)) {
          return new s_2.c_2(false, "appwidget_table(com.solrovia.garrabex.appwidget.data.AppWidget).\n"
                  + " Expected:\n" + _infoAppwidgetTable + "\n"
                  + " Found:\n" + _existingAppwidgetTable);
        }
        return new s_2.c_2(true, null);
      }
    }, "cb5a0f12c1932ff135eeb8505dfff11d", "7bf5ad9a3ded783015ad3cdd41eab5f0");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_openCallback)
        .a();
    return configuration.c.a(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker h() {
    final HashMap<String, String> _shadowSet = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _shadowGroupMap = new HashMap<String, Set<String>>(0);
    // Only appwidget_table is tracked, and the shadow maps are empty.
    return new InvalidationTracker(this, _shadowSet, _shadowGroupMap, "appwidget_table");
  }

  @Override
  protected Map q() {
    final HashMap _typeConvertersMap = new HashMap();
    _typeConvertersMap.put(AppWidgetDao.class, AppWidgetDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public List k(final Map autoMigrationSpecsMap) {
    // No auto-migrations are declared, so this and the spec set below are always empty.
    return new ArrayList<>();
  }

  @Override
  public Set p() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public AppWidgetDao appWidgetDao() {
    // The field is volatile, so the unlocked read sees either null or a fully built DAO. The
    // locked recheck keeps a single instance.
    if (_appWidgetDao != null) {
      return _appWidgetDao;
    } else {
      synchronized(this) {
        if(_appWidgetDao == null) {
          _appWidgetDao = new AppWidgetDao_Impl(this);
        }
        return _appWidgetDao;
      }
    }
  }
}
