/*
 * Provides one shared Room database for presets, built lazily on first use, and upgrades older
 * stored schemas by adding columns to preset_table through two chained migrations.
 */
package com.solrovia.garrabex.preset.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.preset2.PresetDao;

/**
 * Room database that stores the presets for this app.
 */

public abstract class PresetRoomDatabase extends RoomDatabase
{
    /**
     * Volatile so that a thread passing the unlocked null check sees the fully built database.
     */
    private static volatile PresetRoomDatabase instance;

    public abstract PresetDao getPresetDao();

    public static PresetRoomDatabase getDatabase(Context context)
    {
        if (instance == null)
        {
            synchronized (PresetRoomDatabase.class)
            {
                // Checked again under the lock because another thread may have built the database
                // while this one waited.
                if (instance == null)
                {
                    // Using the application context keeps the singleton from holding the caller's
                    // context; a version 1 database runs both migrations in order.
                    instance = Room.databaseBuilder(context.getApplicationContext(), PresetRoomDatabase.class, "preset_database").addMigrations(MIGRATION_1_2, MIGRATION_2_3).build();
                }
            }
        }
        return instance;
    }

    static final Migration MIGRATION_1_2 = new Migration(1, 2)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            database.execSQL("ALTER TABLE preset_table ADD COLUMN preset_audio_quality TEXT NOT NULL DEFAULT ''");
            database.execSQL("ALTER TABLE preset_table ADD COLUMN shuffle_available INTEGER NOT NULL DEFAULT ''");
            database.execSQL("ALTER TABLE preset_table ADD COLUMN repeat_mode_available INTEGER NOT NULL DEFAULT ''");
        }
    };
    /**
     * Moves schema version 2 to 3 by adding one column.
     */
    static final Migration MIGRATION_2_3 = new Migration(2, 3)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            database.execSQL("ALTER TABLE preset_table ADD COLUMN transfer_to_speaker_enabled INTEGER NOT NULL DEFAULT ''");
        }
    };
}
