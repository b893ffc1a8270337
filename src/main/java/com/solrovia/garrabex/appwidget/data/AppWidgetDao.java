package com.solrovia.garrabex.appwidget.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Reads and writes the rows of appwidget_table.
 */
@Dao
public interface AppWidgetDao {

    @Query("SELECT * FROM appwidget_table")
    List<AppWidget> getAppWidgets();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAppWidget(AppWidget appWidget);

    @Query("UPDATE appwidget_table SET preset_status = ? WHERE appwidget_id = ?")
    void updateStatus(String status, int appWidgetId);

    @Query("DELETE FROM appwidget_table WHERE appwidget_id = ?")
    void deleteAppWidget(int appWidgetId);
}
