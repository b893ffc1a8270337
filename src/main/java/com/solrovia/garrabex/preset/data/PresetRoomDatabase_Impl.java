/*
 * Room's implementation of the preset database. It builds the SQLite open helper that creates,
 * migrates and validates the single preset_table at schema version 3. It hands out one lazily
 * created PresetDaoImpl bound to this database. When the helper opens a connection, it stores that
 * connection and starts the invalidation tracker, which watches preset_table so observers learn of
 * changes. Registered RoomDatabase callbacks are forwarded on create, on open and on destructive
 * migration.
 */
package com.solrovia.garrabex.preset.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.preset2.PresetDao;
import app.preset2.PresetDaoImpl;

public final class PresetRoomDatabase_Impl extends PresetRoomDatabase {
    /**
     * Written once under the lock in getPresetDao; volatile so a thread taking the unlocked fast
     * path sees a fully built DAO.
     */
    private volatile PresetDao presetDao;

    @Override
    public PresetDao getPresetDao() {
        PresetDao presetDao;
        // Fast path: once the DAO exists, callers get it without taking the lock.
        if (this.presetDao != null) {
            return this.presetDao;
        }
        // Re-checked under the lock so two threads racing past the first check still create only
        // one PresetDaoImpl.
        synchronized (this) {
            if (this.presetDao == null) {
                this.presetDao = new PresetDaoImpl(this);
            }
            presetDao = this.presetDao;
        }
        return presetDao;
    }

    @Override
    public void clearAllTables() {
        // Room's check rejects calls from the main thread unless the configuration allows
        // main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction goes through RoomDatabase rather than _db directly, so Room's own
            // transaction handling and invalidation bookkeeping apply to the delete.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `preset_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The write-ahead log is checkpointed after the transaction ends. VACUUM runs only
            // when no transaction is open, because SQLite refuses to VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so the tracker watches only preset_table.
        HashMap shadowTablesMap = new HashMap(0);
        HashMap viewTables = new HashMap(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "preset_table");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built with schema version 3. RoomOpenHelper calls createAllTables for a
        // new file, runs migrations for an older version, and then checks the result with
        // onValidateSchema.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // time_created is the sole primary key, so two presets created with the same value
                // collide. All 20 columns are NOT NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `preset_table` (`time_created` INTEGER NOT NULL, `audio_content_source_description` TEXT NOT NULL, `preset_name` TEXT NOT NULL, `preset_art_url` TEXT NOT NULL, `preset_container` TEXT NOT NULL, `preset_path` TEXT NOT NULL, `preset_extra_data` TEXT NOT NULL, `preset_audio_quality` TEXT NOT NULL, `username` TEXT NOT NULL, `device_ids` TEXT NOT NULL, `device_volumes` TEXT NOT NULL, `device_volume_override_enabled` TEXT NOT NULL, `critical_listening_enabled` INTEGER NOT NULL, `shuffle_available` INTEGER NOT NULL, `shuffle_enabled` INTEGER NOT NULL, `repeat_mode_available` INTEGER NOT NULL, `repeat_mode` INTEGER NOT NULL, `sort_position` INTEGER NOT NULL, `preset_type` INTEGER NOT NULL, `transfer_to_speaker_enabled` INTEGER NOT NULL, PRIMARY KEY(`time_created`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The row with id 42 holds the schema identity hash. On open, RoomOpenHelper
                // compares it with the hash passed below to detect a schema that changed without a
                // version bump.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1e84d654650ae625f53b59f94f4eb691')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used for destructive migration: the table is dropped and each registered
                // callback is told, so it can react to the data loss.
                db.execSQL("DROP TABLE IF EXISTS `preset_table`");
                if (PresetRoomDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback callback : PresetRoomDatabase_Impl.this.mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (PresetRoomDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback callback : PresetRoomDatabase_Impl.this.mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored and the invalidation tracker is initialised on it
                // before user callbacks run, so callbacks that query see a working database.
                PresetRoomDatabase_Impl.this.mDatabase = db;
                PresetRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (PresetRoomDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback callback : PresetRoomDatabase_Impl.this.mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Room's pre-migration step removes FTS sync triggers. This schema declares no FTS
                // tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected columns, in the form (name, type, notNull, primaryKeyPosition, default,
                // createdFrom). Only time_created has a primary-key position (1), and none has a
                // default.
                HashMap hashMap = new HashMap(20);
                hashMap.put("time_created", new TableInfo.Column("time_created", "INTEGER", true, 1, null, 1));
                hashMap.put("audio_content_source_description", new TableInfo.Column("audio_content_source_description", "TEXT", true, 0, null, 1));
                hashMap.put("preset_name", new TableInfo.Column("preset_name", "TEXT", true, 0, null, 1));
                hashMap.put("preset_art_url", new TableInfo.Column("preset_art_url", "TEXT", true, 0, null, 1));
                hashMap.put("preset_container", new TableInfo.Column("preset_container", "TEXT", true, 0, null, 1));
                hashMap.put("preset_path", new TableInfo.Column("preset_path", "TEXT", true, 0, null, 1));
                hashMap.put("preset_extra_data", new TableInfo.Column("preset_extra_data", "TEXT", true, 0, null, 1));
                hashMap.put("preset_audio_quality", new TableInfo.Column("preset_audio_quality", "TEXT", true, 0, null, 1));
                hashMap.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, 1));
                hashMap.put("device_ids", new TableInfo.Column("device_ids", "TEXT", true, 0, null, 1));
                hashMap.put("device_volumes", new TableInfo.Column("device_volumes", "TEXT", true, 0, null, 1));
                hashMap.put("device_volume_override_enabled", new TableInfo.Column("device_volume_override_enabled", "TEXT", true, 0, null, 1));
                hashMap.put("critical_listening_enabled", new TableInfo.Column("critical_listening_enabled", "INTEGER", true, 0, null, 1));
                hashMap.put("shuffle_available", new TableInfo.Column("shuffle_available", "INTEGER", true, 0, null, 1));
                hashMap.put("shuffle_enabled", new TableInfo.Column("shuffle_enabled", "INTEGER", true, 0, null, 1));
                hashMap.put("repeat_mode_available", new TableInfo.Column("repeat_mode_available", "INTEGER", true, 0, null, 1));
                hashMap.put("repeat_mode", new TableInfo.Column("repeat_mode", "INTEGER", true, 0, null, 1));
                hashMap.put("sort_position", new TableInfo.Column("sort_position", "INTEGER", true, 0, null, 1));
                hashMap.put("preset_type", new TableInfo.Column("preset_type", "INTEGER", true, 0, null, 1));
                hashMap.put("transfer_to_speaker_enabled", new TableInfo.Column("transfer_to_speaker_enabled", "INTEGER", true, 0, null, 1));
                // No foreign keys or indices are expected. The table read from disk must match
                // column for column, or validation fails.
                TableInfo expected = new TableInfo("preset_table", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(db, "preset_table");
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // The failure message holds both the expected and the found table layout, to help
                // diagnose a schema mismatch.
                return new RoomOpenHelper.ValidationResult(false, "preset_table(com.solrovia.garrabex.preset.data.Preset).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
        }, "1e84d654650ae625f53b59f94f4eb691", "00267d116713ffc9682a32f21a8644bc");
        // The database file name comes from the Room configuration. The factory from that
        // configuration produces the actual helper.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelperCallback);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No auto-migrations are declared, so upgrades rely on migrations supplied in the
        // configuration.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs have to be provided when building this database.
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Maps the DAO class to the converter classes its implementation reports, so Room can
        // match them against converter instances added to the builder.
        hashMap.put(PresetDao.class, PresetDaoImpl.getRequiredConverters());
        return hashMap;
    }
}
