package com.solrovia.garrabex.appwidget.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of appwidget_table: the preset a home-screen widget starts, the name shown on it and its
 * last playback status.
 */
@Entity(tableName = "appwidget_table")
public class AppWidget {

    @PrimaryKey
    @ColumnInfo(name = "appwidget_id")
    private int appWidgetId;

    @ColumnInfo(name = "preset_id")
    private long presetId;

    @ColumnInfo(name = "preset_name")
    private String presetName;

    @ColumnInfo(name = "preset_status")
    private String presetStatus;

    public AppWidget(int appWidgetId, long presetId, String presetName, String presetStatus) {
        this.appWidgetId = appWidgetId;
        this.presetId = presetId;
        this.presetName = presetName;
        this.presetStatus = presetStatus;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public long getPresetId() {
        return presetId;
    }

    public String getPresetName() {
        return presetName;
    }

    public String getPresetStatus() {
        return presetStatus;
    }

    public void setPresetStatus(String presetStatus) {
        this.presetStatus = presetStatus;
    }
}
