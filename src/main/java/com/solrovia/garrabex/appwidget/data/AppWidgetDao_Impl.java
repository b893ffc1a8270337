package com.solrovia.garrabex.appwidget.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room implementation of AppWidgetDao, written the way Room generates it.
 */
public final class AppWidgetDao_Impl implements AppWidgetDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<AppWidget> __insertionAdapterOfAppWidget;
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAppWidget;

  public AppWidgetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppWidget = new EntityInsertionAdapter<AppWidget>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `appwidget_table` (`appwidget_id`,`preset_id`,`preset_name`,`preset_status`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppWidget value) {
        stmt.bindLong(1, value.getAppWidgetId());
        stmt.bindLong(2, value.getPresetId());
        if (value.getPresetName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPresetName());
        }
        if (value.getPresetStatus() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPresetStatus());
        }
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE appwidget_table SET preset_status = ? WHERE appwidget_id = ?";
      }
    };
    this.__preparedStmtOfDeleteAppWidget = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM appwidget_table WHERE appwidget_id = ?";
      }
    };
  }

  @Override
  public void insertAppWidget(final AppWidget appWidget) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppWidget.insert(appWidget);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateStatus(final String status, final int appWidgetId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    if (status == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, status);
    }
    _stmt.bindLong(2, appWidgetId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public void deleteAppWidget(final int appWidgetId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAppWidget.acquire();
    _stmt.bindLong(1, appWidgetId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAppWidget.release(_stmt);
    }
  }

  @Override
  public List<AppWidget> getAppWidgets() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM appwidget_table", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAppWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "appwidget_id");
      final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_id");
      final int _cursorIndexOfPresetName = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_name");
      final int _cursorIndexOfPresetStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "preset_status");
      final List<AppWidget> _result = new ArrayList<AppWidget>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new AppWidget(_cursor.getInt(_cursorIndexOfAppWidgetId), _cursor.getLong(_cursorIndexOfPresetId),
            _cursor.isNull(_cursorIndexOfPresetName) ? null : _cursor.getString(_cursorIndexOfPresetName),
            _cursor.isNull(_cursorIndexOfPresetStatus) ? null : _cursor.getString(_cursorIndexOfPresetStatus)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
