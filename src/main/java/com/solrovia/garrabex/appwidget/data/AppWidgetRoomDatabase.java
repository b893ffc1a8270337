/*
 * Provides one lazily built Room database, stored as "appwidget_database", whose only data access
 * object is the app widget DAO. getInstance builds it on first use with double-checked locking on
 * the volatile field.
 */
package com.solrovia.garrabex.appwidget.data;

import android.content.Context;

import com.solrovia.garrabex.preset.data.PresetRoomDatabase;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class AppWidgetRoomDatabase extends RoomDatabase {

    private static volatile AppWidgetRoomDatabase instance;

    //- STATIC METHODS ---------------------------------------------------------------------------------

    public static AppWidgetRoomDatabase getInstance(final Context context){
        if(instance == null){
            // The lock is the PresetRoomDatabase class object, so this creation step shares a
            // monitor with any code that locks on that class.
            synchronized (PresetRoomDatabase.class){
                if(instance == null){
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppWidgetRoomDatabase.class, "appwidget_database").build();
                }
            }
        }
        return instance;

    }

    //- DATA ACCESS OBJECT GETTERS ---------------------------------------------------------------------

    public abstract AppWidgetDao appWidgetDao();



}
