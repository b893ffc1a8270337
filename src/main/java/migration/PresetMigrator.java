package migration;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solrovia.garrabex.preset.data.PresetRoomDatabase;

import java.io.File;

/**
 * Brings the stored presets up to the current preset database. A database written by an older
 * version of the app is upgraded through the migrations PresetRoomDatabase registers; that
 * happens when the database is first opened.
 */
public final class PresetMigrator {

    static final String DATABASE_NAME = "preset_database";

    /**
     * The version PresetRoomDatabase's last registered migration ends at.
     */
    static final int CURRENT_VERSION = 3;

    private PresetMigrator() {
    }

    /**
     * True when a preset database exists on the device at a version older than the current one.
     */
    public static boolean needsMigration(Application application) {
        File file = application.getDatabasePath(DATABASE_NAME);
        if (!file.exists()) {
            return false;
        }
        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                return database.getVersion() < CURRENT_VERSION;
            } finally {
                database.close();
            }
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Opens the preset database for writing, which runs the pending migrations. Must not run on
     * the main thread.
     */
    public static void migrate(Application application) {
        PresetRoomDatabase.getDatabase(application).getOpenHelper().getWritableDatabase();
    }
}
