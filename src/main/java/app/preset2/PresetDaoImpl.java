/*
 * Stores and loads Preset objects in the Room table preset_table, implementing PresetDao by hand.
 * The constructor builds three entity adapters (insert, delete, update) and seven single-purpose
 * shared statements, all tied to the one RoomDatabase passed in. Each write method checks it is
 * not inside a suspending transaction, opens a transaction, runs one adapter or statement, marks
 * success and ends the transaction in a finally block, so a failure rolls the change back. Each
 * read acquires a pooled RoomSQLiteQuery, binds its arguments, maps cursor columns by name into
 * the 20-argument Preset constructor, then closes the cursor and releases the query. time_created
 * is the row key for updates, deletes and the single-column setters, while preset_type groups rows
 * into lists ordered by sort_position and then newest time_created.
 */
package app.preset2;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.solrovia.garrabex.preset.data.converter.BooleanListConverter;
import com.solrovia.garrabex.preset.data.converter.IntegerListConverter;
import com.solrovia.garrabex.preset.data.converter.RepeatModeConverter;
import com.solrovia.garrabex.preset.data.converter.StringListConverter;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

public final class PresetDaoImpl implements PresetDao {
    /**
     * Shared by every adapter and statement below; also the source of transactions and of the
     * invalidation tracker behind the LiveData methods.
     */
    private final RoomDatabase database;
    /**
     * Writes a whole Preset as a new row; used only by insertPreset.
     */
    private final EntityInsertionAdapter insertionAdapter;
    /**
     * Deletes by time_created alone, so no other field of the Preset passed in affects which row
     * goes.
     */
    private final EntityDeletionOrUpdateAdapter deletionAdapter;
    /**
     * Rewrites every column of the row whose time_created matches the Preset; used by updatePreset
     * and replaceAllPresets.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;
    /**
     * Pushes other presets of one type down by one sort position; used by updateSortPosition.
     */
    private final SharedSQLiteStatement shiftSortPositionsStatement;
    /**
     * Removes every row of every preset type in one statement.
     */
    private final SharedSQLiteStatement deleteAllStatement;
    /**
     * Each of these single-column setters pairs with one public method that binds the new value
     * first and the time_created key second.
     */
    private final SharedSQLiteStatement updateShuffleEnabledStatement;
    private final SharedSQLiteStatement updateRepeatModeStatement;
    private final SharedSQLiteStatement updateCriticalListeningStatement;
    private final SharedSQLiteStatement updateTransferToSpeakerStatement;
    /**
     * Removes the single oldest row of a given preset type; used by deleteOldestPresets.
     */
    private final SharedSQLiteStatement deleteOldestByTypeStatement;

    /**
     * Every adapter and statement only builds its SQL here; Room compiles it lazily the first time
     * it is acquired, so construction does no database work.
     */
    public PresetDaoImpl(RoomDatabase database) {
        this.database = database;
        // Binds all 20 columns in the exact order they are listed in the INSERT text, so adding a
        // column means changing the SQL, the bind indices and the Preset constructor calls in the
        // read methods together.
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                // OR ABORT makes SQLite stop the statement and raise an error on a constraint
                // conflict, such as an existing key, instead of replacing the row; insertPreset
                // then skips setTransactionSuccessful and the transaction rolls back.
                return "INSERT OR ABORT INTO `preset_table` (`time_created`,`audio_content_source_description`,`preset_name`,`preset_art_url`,`preset_container`,`preset_path`,`preset_extra_data`,`preset_audio_quality`,`username`,`device_ids`,`device_volumes`,`device_volume_override_enabled`,`critical_listening_enabled`,`shuffle_available`,`shuffle_enabled`,`repeat_mode_available`,`repeat_mode`,`sort_position`,`preset_type`,`transfer_to_speaker_enabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object value) {
                // The cast throws ClassCastException if anything other than a Preset is handed to
                // the adapter.
                bindPreset(statement, (Preset) value);
            }

            // Placeholder indices are 1-based and follow the column list: index 1 is time_created,
            // index 20 is transfer_to_speaker_enabled.
            protected void bindPreset(SupportSQLiteStatement statement, Preset value) {
                statement.bindLong(1, value.getTimeCreated());
                // Nullable string fields bind SQL NULL rather than an empty string, which the read
                // methods turn back into a Java null through cursor.isNull.
                if (value.getAudioContentSourceDescription() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getAudioContentSourceDescription());
                }

                if (value.getPresetName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getPresetName());
                }

                if (value.getPresetArtUrl() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getPresetArtUrl());
                }

                if (value.getPresetContainer() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPresetContainer());
                }

                if (value.getPresetPath() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getPresetPath());
                }

                if (value.getPresetExtraData() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getPresetExtraData());
                }

                if (value.getPresetAudioQuality() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getPresetAudioQuality());
                }

                if (value.getUsername() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getUsername());
                }

                // The three list fields are stored as JSON text; a converter result of null
                // becomes SQL NULL, and the read side passes that null straight back into
                // fromJson.
                String json = StringListConverter.toJson(value.getDeviceIds());
                if (json == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, json);
                }

                json = IntegerListConverter.toJson(value.getDeviceVolumes());
                if (json == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, json);
                }

                json = BooleanListConverter.toJson(value.getDeviceVolumeOverrideEnabled());
                if (json == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, json);
                }

                // Booleans are stored as 1 or 0; the readers treat any non-zero value as true, so
                // a stored 2 would still read back as true.
                statement.bindLong(13, (long) (value.isCriticalListeningEnabled() ? 1 : 0));
                statement.bindLong(14, (long) (value.isShuffleAvailable() ? 1 : 0));
                statement.bindLong(15, (long) (value.isShuffleEnabled() ? 1 : 0));
                statement.bindLong(16, (long) (value.isRepeatModeAvailable() ? 1 : 0));
                // The repeat mode enum is stored as the integer produced by RepeatModeConverter,
                // and the readers rebuild it with fromInt on the same column.
                statement.bindLong(17, RepeatModeConverter.toInt(value.getRepeatModeEnum()));
                // sort_position and preset_type are int fields widened to long only because
                // bindLong takes a long; values read back with getInt.
                statement.bindLong(18, (long) value.getSortPosition());
                statement.bindLong(19, (long) value.getPresetType());
                statement.bindLong(20, (long) (value.isTransferToSpeakerEnabled() ? 1 : 0));
            }
        };
        // Only the key is bound, so a Preset with matching time_created but stale other fields
        // still deletes the stored row.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `preset_table` WHERE `time_created` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object value) {
                bindPreset(statement, (Preset) value);
            }

            protected void bindPreset(SupportSQLiteStatement statement, Preset value) {
                // The single placeholder is the WHERE key; if no row has this time_created the
                // delete affects zero rows without error.
                statement.bindLong(1, value.getTimeCreated());
            }
        };
        // Binds 21 placeholders: the same 20 values as the insert, then time_created again as the
        // WHERE key.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            protected String createQuery() {
                // time_created is both set and matched with the same value, so an update cannot
                // change a row's key; to move a row to a new key it has to be deleted and
                // inserted.
                return "UPDATE OR ABORT `preset_table` SET `time_created` = ?,`audio_content_source_description` = ?,`preset_name` = ?,`preset_art_url` = ?,`preset_container` = ?,`preset_path` = ?,`preset_extra_data` = ?,`preset_audio_quality` = ?,`username` = ?,`device_ids` = ?,`device_volumes` = ?,`device_volume_override_enabled` = ?,`critical_listening_enabled` = ?,`shuffle_available` = ?,`shuffle_enabled` = ?,`repeat_mode_available` = ?,`repeat_mode` = ?,`sort_position` = ?,`preset_type` = ?,`transfer_to_speaker_enabled` = ? WHERE `time_created` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object value) {
                bindPreset(statement, (Preset) value);
            }

            // Indices 1 to 20 mirror the insert adapter's binding; keep the two in step when
            // columns change.
            protected void bindPreset(SupportSQLiteStatement statement, Preset value) {
                statement.bindLong(1, value.getTimeCreated());
                if (value.getAudioContentSourceDescription() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getAudioContentSourceDescription());
                }

                if (value.getPresetName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getPresetName());
                }

                if (value.getPresetArtUrl() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getPresetArtUrl());
                }

                if (value.getPresetContainer() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPresetContainer());
                }

                if (value.getPresetPath() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getPresetPath());
                }

                if (value.getPresetExtraData() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getPresetExtraData());
                }

                if (value.getPresetAudioQuality() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getPresetAudioQuality());
                }

                if (value.getUsername() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getUsername());
                }

                String json = StringListConverter.toJson(value.getDeviceIds());
                if (json == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, json);
                }

                json = IntegerListConverter.toJson(value.getDeviceVolumes());
                if (json == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, json);
                }

                json = BooleanListConverter.toJson(value.getDeviceVolumeOverrideEnabled());
                if (json == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, json);
                }

                statement.bindLong(13, (long) (value.isCriticalListeningEnabled() ? 1 : 0));
                statement.bindLong(14, (long) (value.isShuffleAvailable() ? 1 : 0));
                statement.bindLong(15, (long) (value.isShuffleEnabled() ? 1 : 0));
                statement.bindLong(16, (long) (value.isRepeatModeAvailable() ? 1 : 0));
                statement.bindLong(17, RepeatModeConverter.toInt(value.getRepeatModeEnum()));
                statement.bindLong(18, (long) value.getSortPosition());
                statement.bindLong(19, (long) value.getPresetType());
                statement.bindLong(20, (long) (value.isTransferToSpeakerEnabled() ? 1 : 0));
                // WHERE clause key
                statement.bindLong(21, value.getTimeCreated());
            }
        };
        // For a type with rows A (time 10, position 0) and B (time 20, position 1), calling with
        // time 30 and that type gives A position 1 and B position 2 while the row with time 30
        // keeps its own position.
        this.shiftSortPositionsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Rows of other preset types are untouched, and the excluded row is matched by
                // time_created only.
                return "UPDATE preset_table SET sort_position = sort_position + 1 WHERE time_created != ? AND preset_type = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so rows of all preset types are removed.
                return "DELETE FROM preset_table";
            }
        };
        this.updateShuffleEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The two placeholders are the new value first and time_created second; the setter
                // methods bind them in that order.
                return "UPDATE preset_table SET shuffle_enabled = ? WHERE time_created = ?";
            }
        };
        this.updateRepeatModeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE preset_table SET repeat_mode = ? WHERE time_created = ?";
            }
        };
        this.updateCriticalListeningStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE preset_table SET critical_listening_enabled = ? WHERE time_created = ?";
            }
        };
        this.updateTransferToSpeakerStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE preset_table SET transfer_to_speaker_enabled = ? WHERE time_created = ?";
            }
        };
        this.deleteOldestByTypeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The subquery picks the smallest time_created among rows of the given type, LIMIT
                // 1 keeps one value, and the outer DELETE removes rows with that time_created;
                // with no rows of that type the subquery is empty and nothing is deleted.
                return "DELETE FROM preset_table WHERE time_created IN (SELECT time_created FROM preset_table WHERE preset_type = ? ORDER BY time_created ASC LIMIT 1)";
            }
        };
    }

    /**
     * Returns an empty list; the converters used in this class are called directly through their
     * static methods rather than registered with Room.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the row
     * back before the exception reaches the caller.
     */
    @Override
    public void insertPreset(Preset preset) {
        // Room's check that the caller is not inside a suspending transaction; it runs before any
        // statement is acquired.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(preset);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * The number of rows changed is ignored, so updating a Preset whose time_created is not stored
     * changes nothing and reports nothing.
     */
    @Override
    public void updatePreset(Preset preset) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.updateAdapter.handle(preset);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * Runs the full-row update once per preset inside one transaction, so either all updates
     * commit or none do; presets whose time_created is not stored are not inserted, rows not in
     * the list are left as they are, and an empty list commits nothing.
     */
    @Override
    public void replaceAllPresets(List<Preset> presets) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.updateAdapter.handleMultiple(presets);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * Only getTimeCreated of the argument is read, through the deletion adapter's bind.
     */
    @Override
    public void deletePreset(Preset preset) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.deletionAdapter.handle(preset);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * Shifts the sort positions of every other row of presetType up by one, leaving the row keyed
     * by timeCreated as it is.
     */
    @Override
    public void updateSortPosition(long timeCreated, int presetType) {
        this.database.assertNotSuspendingTransaction();
        // The acquired statement must go back through release; the outer finally does that even
        // when the transaction throws, so the shared statement is available for the next call.
        SupportSQLiteStatement statement = this.shiftSortPositionsStatement.acquire();
        statement.bindLong(1, timeCreated);
        statement.bindLong(2, (long) presetType);

        try {

            // The transaction opens after binding, and the inner finally ends it before the
            // statement is released, keeping the release outside the transaction.
            this.database.beginTransaction();

            try {
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.shiftSortPositionsStatement.release(statement);
        }

    }

    /**
     * Writes only the repeat_mode column of the row keyed by timeCreated, storing the converter's
     * integer for repeatMode.
     */
    @Override
    public void setOutputDevice(long timeCreated, RepeatMode repeatMode) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateRepeatModeStatement.acquire();
        // The enum goes through the same RepeatModeConverter.toInt as the full-row adapters, so
        // the readers decode it with fromInt consistently.
        statement.bindLong(1, RepeatModeConverter.toInt(repeatMode));
        statement.bindLong(2, timeCreated);

        try {

            this.database.beginTransaction();

            try {
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateRepeatModeStatement.release(statement);
        }

    }

    /**
     * Writes only shuffle_enabled, as 1 or 0, for the row keyed by timeCreated; a missing key
     * updates zero rows silently.
     */
    @Override
    public void setShuffleEnabled(long timeCreated, boolean enabled) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateShuffleEnabledStatement.acquire();
        statement.bindLong(1, (long) (enabled ? 1 : 0));
        statement.bindLong(2, timeCreated);

        try {

            this.database.beginTransaction();

            try {
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateShuffleEnabledStatement.release(statement);
        }

    }

    /**
     * Uses the transfer_to_speaker statement, so the flag lands in the transfer_to_speaker_enabled
     * column of the row keyed by timeCreated.
     */
    @Override
    public void setVolumeOverrideEnabled(long timeCreated, boolean enabled) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateTransferToSpeakerStatement.acquire();
        statement.bindLong(1, (long) (enabled ? 1 : 0));
        statement.bindLong(2, timeCreated);

        try {

            this.database.beginTransaction();

            try {
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateTransferToSpeakerStatement.release(statement);
        }

    }

    /**
     * Writes only critical_listening_enabled, as 1 or 0, for the row keyed by timeCreated.
     */
    @Override
    public void setCriticalListeningEnabled(long timeCreated, boolean enabled) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateCriticalListeningStatement.acquire();
        statement.bindLong(1, (long) (enabled ? 1 : 0));
        statement.bindLong(2, timeCreated);

        try {

            this.database.beginTransaction();

            try {
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateCriticalListeningStatement.release(statement);
        }

    }

    /**
     * Removes at most the one oldest time_created of presetType per call, so trimming three rows
     * takes three calls.
     */
    @Override
    public void deleteOldestPresets(int presetType) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.deleteOldestByTypeStatement.acquire();
        statement.bindLong(1, (long) presetType);

        try {

            this.database.beginTransaction();

            try {
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.deleteOldestByTypeStatement.release(statement);
        }

    }

    /**
     * Returns the row only when both time_created and preset_type match; otherwise returns null.
     */
    @Override
    public Preset getPreset(long timeCreated, int presetType) {
        // The 2 is the number of placeholders in the SQL and must match the bindLong calls that
        // follow.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from preset_table WHERE time_created = ? AND preset_type = ?", 2);
        query.bindLong(1, timeCreated);
        query.bindLong(2, (long) presetType);
        this.database.assertNotSuspendingTransaction();
        // false means Room does not copy the cursor into memory first, and the null signal means
        // the query cannot be cancelled.
        Cursor cursor = DBUtil.query(this.database, query, false, null);

        Preset result;
        try {
            // Looking columns up by name means the SELECT * column order does not matter, but a
            // renamed or missing column throws IllegalArgumentException here.
            int timeCreatedColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time_created");
            int audioContentSourceDescriptionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audio_content_source_description");
            int presetNameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_name");
            int presetArtUrlColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_art_url");
            int presetContainerColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_container");
            int presetPathColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_path");
            int presetExtraDataColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_extra_data");
            int presetAudioQualityColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_audio_quality");
            int usernameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
            int deviceIdsColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_ids");
            int deviceVolumesColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volumes");
            int deviceVolumeOverrideEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volume_override_enabled");
            int criticalListeningEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "critical_listening_enabled");
            int shuffleAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_available");
            int shuffleEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_enabled");
            int repeatModeAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode_available");
            int repeatModeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode");
            int sortPositionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_position");
            int presetTypeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_type");
            int transferToSpeakerEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_to_speaker_enabled");
            Preset preset;
            // Only the first row is read; with no match moveToFirst is false and the method
            // returns null.
            if (cursor.moveToFirst()) {
                // Arguments follow the Preset constructor's order: time_created, eight nullable
                // strings, three JSON lists, four booleans, repeat mode, sort_position,
                // preset_type and transfer_to_speaker_enabled last.
                preset = new Preset(cursor.getLong(timeCreatedColumnIndex), cursor.isNull(audioContentSourceDescriptionColumnIndex) ? null : cursor.getString(audioContentSourceDescriptionColumnIndex), cursor.isNull(presetNameColumnIndex) ? null : cursor.getString(presetNameColumnIndex), cursor.isNull(presetArtUrlColumnIndex) ? null : cursor.getString(presetArtUrlColumnIndex), cursor.isNull(presetContainerColumnIndex) ? null : cursor.getString(presetContainerColumnIndex), cursor.isNull(presetPathColumnIndex) ? null : cursor.getString(presetPathColumnIndex), cursor.isNull(presetExtraDataColumnIndex) ? null : cursor.getString(presetExtraDataColumnIndex), cursor.isNull(presetAudioQualityColumnIndex) ? null : cursor.getString(presetAudioQualityColumnIndex), cursor.isNull(usernameColumnIndex) ? null : cursor.getString(usernameColumnIndex), StringListConverter.fromJson(cursor.isNull(deviceIdsColumnIndex) ? null : cursor.getString(deviceIdsColumnIndex)), IntegerListConverter.fromJson(cursor.isNull(deviceVolumesColumnIndex) ? null : cursor.getString(deviceVolumesColumnIndex)), BooleanListConverter.fromJson(cursor.isNull(deviceVolumeOverrideEnabledColumnIndex) ? null : cursor.getString(deviceVolumeOverrideEnabledColumnIndex)), cursor.getInt(criticalListeningEnabledColumnIndex) != 0, cursor.getInt(shuffleAvailableColumnIndex) != 0, cursor.getInt(shuffleEnabledColumnIndex) != 0, cursor.getInt(repeatModeAvailableColumnIndex) != 0, RepeatModeConverter.fromInt(cursor.getInt(repeatModeColumnIndex)), cursor.getInt(sortPositionColumnIndex), cursor.getInt(presetTypeColumnIndex), cursor.getInt(transferToSpeakerEnabledColumnIndex) != 0);
            } else {
                preset = null;
            }

            result = preset;
        } finally {
            // The cursor is closed before the query goes back to Room's pool, and both happen even
            // when column lookup or Preset construction throws.
            cursor.close();
            query.release();
        }

        return result;
    }

    /**
     * Rows of one type sorted by sort_position, ties broken by newer time_created first: (position
     * 0, time 5), (0, 9) and (1, 3) come back as times 9, 5, 3.
     */
    @Override
    public List<Preset> getPresetList(int presetType) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from preset_table WHERE preset_type = ? ORDER BY sort_position ASC, time_created DESC", 1);
        query.bindLong(1, (long) presetType);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);

        List<Preset> result;
        try {
            int timeCreatedColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time_created");
            int audioContentSourceDescriptionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audio_content_source_description");
            int presetNameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_name");
            int presetArtUrlColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_art_url");
            int presetContainerColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_container");
            int presetPathColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_path");
            int presetExtraDataColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_extra_data");
            int presetAudioQualityColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_audio_quality");
            int usernameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
            int deviceIdsColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_ids");
            int deviceVolumesColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volumes");
            int deviceVolumeOverrideEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volume_override_enabled");
            int criticalListeningEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "critical_listening_enabled");
            int shuffleAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_available");
            int shuffleEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_enabled");
            int repeatModeAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode_available");
            int repeatModeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode");
            int sortPositionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_position");
            int presetTypeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_type");
            int transferToSpeakerEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_to_speaker_enabled");
            // The list is sized from the cursor's row count and stays empty, not null, when no
            // rows match.
            List<Preset> presetListLocal = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                presetListLocal.add(new Preset(cursor.getLong(timeCreatedColumnIndex), cursor.isNull(audioContentSourceDescriptionColumnIndex) ? null : cursor.getString(audioContentSourceDescriptionColumnIndex), cursor.isNull(presetNameColumnIndex) ? null : cursor.getString(presetNameColumnIndex), cursor.isNull(presetArtUrlColumnIndex) ? null : cursor.getString(presetArtUrlColumnIndex), cursor.isNull(presetContainerColumnIndex) ? null : cursor.getString(presetContainerColumnIndex), cursor.isNull(presetPathColumnIndex) ? null : cursor.getString(presetPathColumnIndex), cursor.isNull(presetExtraDataColumnIndex) ? null : cursor.getString(presetExtraDataColumnIndex), cursor.isNull(presetAudioQualityColumnIndex) ? null : cursor.getString(presetAudioQualityColumnIndex), cursor.isNull(usernameColumnIndex) ? null : cursor.getString(usernameColumnIndex), StringListConverter.fromJson(cursor.isNull(deviceIdsColumnIndex) ? null : cursor.getString(deviceIdsColumnIndex)), IntegerListConverter.fromJson(cursor.isNull(deviceVolumesColumnIndex) ? null : cursor.getString(deviceVolumesColumnIndex)), BooleanListConverter.fromJson(cursor.isNull(deviceVolumeOverrideEnabledColumnIndex) ? null : cursor.getString(deviceVolumeOverrideEnabledColumnIndex)), cursor.getInt(criticalListeningEnabledColumnIndex) != 0, cursor.getInt(shuffleAvailableColumnIndex) != 0, cursor.getInt(shuffleEnabledColumnIndex) != 0, cursor.getInt(repeatModeAvailableColumnIndex) != 0, RepeatModeConverter.fromInt(cursor.getInt(repeatModeColumnIndex)), cursor.getInt(sortPositionColumnIndex), cursor.getInt(presetTypeColumnIndex), cursor.getInt(transferToSpeakerEnabledColumnIndex) != 0));
            }

            result = presetListLocal;
        } finally {
            cursor.close();
            query.release();
        }

        return result;
    }

    /**
     * Same query, ordering and mapping as getPresetList; only the local list's declared type
     * differs.
     */
    @Override
    public List<Preset> getPresetsOfType(int presetType) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from preset_table WHERE preset_type = ? ORDER BY sort_position ASC, time_created DESC", 1);
        query.bindLong(1, (long) presetType);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);

        ArrayList<Preset> result;
        try {
            int timeCreatedColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time_created");
            int audioContentSourceDescriptionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audio_content_source_description");
            int presetNameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_name");
            int presetArtUrlColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_art_url");
            int presetContainerColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_container");
            int presetPathColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_path");
            int presetExtraDataColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_extra_data");
            int presetAudioQualityColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_audio_quality");
            int usernameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
            int deviceIdsColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_ids");
            int deviceVolumesColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volumes");
            int deviceVolumeOverrideEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volume_override_enabled");
            int criticalListeningEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "critical_listening_enabled");
            int shuffleAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_available");
            int shuffleEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_enabled");
            int repeatModeAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode_available");
            int repeatModeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode");
            int sortPositionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_position");
            int presetTypeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_type");
            int transferToSpeakerEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_to_speaker_enabled");
            // With no rows of presetType the while loop never runs and an empty ArrayList is
            // returned.
            ArrayList<Preset> presetListLocal = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                presetListLocal.add(new Preset(cursor.getLong(timeCreatedColumnIndex), cursor.isNull(audioContentSourceDescriptionColumnIndex) ? null : cursor.getString(audioContentSourceDescriptionColumnIndex), cursor.isNull(presetNameColumnIndex) ? null : cursor.getString(presetNameColumnIndex), cursor.isNull(presetArtUrlColumnIndex) ? null : cursor.getString(presetArtUrlColumnIndex), cursor.isNull(presetContainerColumnIndex) ? null : cursor.getString(presetContainerColumnIndex), cursor.isNull(presetPathColumnIndex) ? null : cursor.getString(presetPathColumnIndex), cursor.isNull(presetExtraDataColumnIndex) ? null : cursor.getString(presetExtraDataColumnIndex), cursor.isNull(presetAudioQualityColumnIndex) ? null : cursor.getString(presetAudioQualityColumnIndex), cursor.isNull(usernameColumnIndex) ? null : cursor.getString(usernameColumnIndex), StringListConverter.fromJson(cursor.isNull(deviceIdsColumnIndex) ? null : cursor.getString(deviceIdsColumnIndex)), IntegerListConverter.fromJson(cursor.isNull(deviceVolumesColumnIndex) ? null : cursor.getString(deviceVolumesColumnIndex)), BooleanListConverter.fromJson(cursor.isNull(deviceVolumeOverrideEnabledColumnIndex) ? null : cursor.getString(deviceVolumeOverrideEnabledColumnIndex)), cursor.getInt(criticalListeningEnabledColumnIndex) != 0, cursor.getInt(shuffleAvailableColumnIndex) != 0, cursor.getInt(shuffleEnabledColumnIndex) != 0, cursor.getInt(repeatModeAvailableColumnIndex) != 0, RepeatModeConverter.fromInt(cursor.getInt(repeatModeColumnIndex)), cursor.getInt(sortPositionColumnIndex), cursor.getInt(presetTypeColumnIndex), cursor.getInt(transferToSpeakerEnabledColumnIndex) != 0));
            }

            result = presetListLocal;
        } finally {
            cursor.close();
            query.release();
        }

        return result;
    }

    /**
     * Returns every preset of all types in one list; the ordering is by sort_position across
     * types, so presets of different types with equal positions are interleaved by newest
     * time_created.
     */
    @Override
    public List<Preset> getAllPresets() {
        // The 0 tells Room the query has no placeholders, so nothing is bound before running it.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from preset_table ORDER BY sort_position ASC, time_created DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);

        List<Preset> result;
        try {
            int timeCreatedColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time_created");
            int audioContentSourceDescriptionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audio_content_source_description");
            int presetNameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_name");
            int presetArtUrlColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_art_url");
            int presetContainerColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_container");
            int presetPathColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_path");
            int presetExtraDataColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_extra_data");
            int presetAudioQualityColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_audio_quality");
            int usernameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
            int deviceIdsColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_ids");
            int deviceVolumesColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volumes");
            int deviceVolumeOverrideEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volume_override_enabled");
            int criticalListeningEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "critical_listening_enabled");
            int shuffleAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_available");
            int shuffleEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_enabled");
            int repeatModeAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode_available");
            int repeatModeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode");
            int sortPositionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_position");
            int presetTypeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_type");
            int transferToSpeakerEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_to_speaker_enabled");
            ArrayList<Preset> presetListLocal = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                presetListLocal.add(new Preset(cursor.getLong(timeCreatedColumnIndex), cursor.isNull(audioContentSourceDescriptionColumnIndex) ? null : cursor.getString(audioContentSourceDescriptionColumnIndex), cursor.isNull(presetNameColumnIndex) ? null : cursor.getString(presetNameColumnIndex), cursor.isNull(presetArtUrlColumnIndex) ? null : cursor.getString(presetArtUrlColumnIndex), cursor.isNull(presetContainerColumnIndex) ? null : cursor.getString(presetContainerColumnIndex), cursor.isNull(presetPathColumnIndex) ? null : cursor.getString(presetPathColumnIndex), cursor.isNull(presetExtraDataColumnIndex) ? null : cursor.getString(presetExtraDataColumnIndex), cursor.isNull(presetAudioQualityColumnIndex) ? null : cursor.getString(presetAudioQualityColumnIndex), cursor.isNull(usernameColumnIndex) ? null : cursor.getString(usernameColumnIndex), StringListConverter.fromJson(cursor.isNull(deviceIdsColumnIndex) ? null : cursor.getString(deviceIdsColumnIndex)), IntegerListConverter.fromJson(cursor.isNull(deviceVolumesColumnIndex) ? null : cursor.getString(deviceVolumesColumnIndex)), BooleanListConverter.fromJson(cursor.isNull(deviceVolumeOverrideEnabledColumnIndex) ? null : cursor.getString(deviceVolumeOverrideEnabledColumnIndex)), cursor.getInt(criticalListeningEnabledColumnIndex) != 0, cursor.getInt(shuffleAvailableColumnIndex) != 0, cursor.getInt(shuffleEnabledColumnIndex) != 0, cursor.getInt(repeatModeAvailableColumnIndex) != 0, RepeatModeConverter.fromInt(cursor.getInt(repeatModeColumnIndex)), cursor.getInt(sortPositionColumnIndex), cursor.getInt(presetTypeColumnIndex), cursor.getInt(transferToSpeakerEnabledColumnIndex) != 0));
            }

            result = presetListLocal;
        } finally {
            cursor.close();
            query.release();
        }

        return result;
    }

    /**
     * Counts rows of presetType; COUNT on preset_type skips NULLs, but the equality filter already
     * excludes them, so the result equals the number of matching rows.
     */
    @Override
    public int getPresetCount(int presetType) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(preset_type) FROM preset_table WHERE preset_type = ?", 1);
        // The int type is widened to long implicitly for bindLong.
        statement.bindLong(1, presetType);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, statement, false, null);

        int count;
        try {
            // An aggregate query yields one row even when nothing matches, giving 0; the else
            // branch covers a cursor with no rows.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            } else {
                count = 0;
            }
        } finally {
            cursor.close();
            statement.release();
        }

        return count;
    }

    /**
     * The query is acquired and bound once, outside the callable, so every refresh reruns the same
     * timeCreated and presetType values.
     */
    @Override
    public LiveData<Preset> getPresetLiveData(long timeCreated, int presetType) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * from preset_table WHERE time_created = ? AND preset_type = ?", 2);
        statement.bindLong(1, timeCreated);
        statement.bindLong(2, presetType);
        // The LiveData watches preset_table, so any write to that table, including to rows of
        // other types, reruns the callable; false means the query is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"preset_table"}, false, new Callable<Preset>() {
            @Override
            public Preset call() throws Exception {
                // Each run opens a fresh cursor over the same bound query, and only the cursor is
                // closed in this callable's finally.
                Cursor cursor = DBUtil.query(database, statement, false, null);

                Preset result;
                try {
                    int timeCreatedColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time_created");
                    int audioContentSourceDescriptionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audio_content_source_description");
                    int presetNameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_name");
                    int presetArtUrlColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_art_url");
                    int presetContainerColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_container");
                    int presetPathColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_path");
                    int presetExtraDataColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_extra_data");
                    int presetAudioQualityColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_audio_quality");
                    int usernameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
                    int deviceIdsColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_ids");
                    int deviceVolumesColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volumes");
                    int deviceVolumeOverrideEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volume_override_enabled");
                    int criticalListeningEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "critical_listening_enabled");
                    int shuffleAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_available");
                    int shuffleEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_enabled");
                    int repeatModeAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode_available");
                    int repeatModeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode");
                    int sortPositionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_position");
                    int presetTypeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_type");
                    int transferToSpeakerEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_to_speaker_enabled");
                    Preset preset;
                    // When the row is missing or deleted, the LiveData is given null, so observers
                    // must handle a null Preset.
                    if (cursor.moveToFirst()) {
                        preset = new Preset(cursor.getLong(timeCreatedColumnIndex), cursor.isNull(audioContentSourceDescriptionColumnIndex) ? null : cursor.getString(audioContentSourceDescriptionColumnIndex), cursor.isNull(presetNameColumnIndex) ? null : cursor.getString(presetNameColumnIndex), cursor.isNull(presetArtUrlColumnIndex) ? null : cursor.getString(presetArtUrlColumnIndex), cursor.isNull(presetContainerColumnIndex) ? null : cursor.getString(presetContainerColumnIndex), cursor.isNull(presetPathColumnIndex) ? null : cursor.getString(presetPathColumnIndex), cursor.isNull(presetExtraDataColumnIndex) ? null : cursor.getString(presetExtraDataColumnIndex), cursor.isNull(presetAudioQualityColumnIndex) ? null : cursor.getString(presetAudioQualityColumnIndex), cursor.isNull(usernameColumnIndex) ? null : cursor.getString(usernameColumnIndex), StringListConverter.fromJson(cursor.isNull(deviceIdsColumnIndex) ? null : cursor.getString(deviceIdsColumnIndex)), IntegerListConverter.fromJson(cursor.isNull(deviceVolumesColumnIndex) ? null : cursor.getString(deviceVolumesColumnIndex)), BooleanListConverter.fromJson(cursor.isNull(deviceVolumeOverrideEnabledColumnIndex) ? null : cursor.getString(deviceVolumeOverrideEnabledColumnIndex)), cursor.getInt(criticalListeningEnabledColumnIndex) != 0, cursor.getInt(shuffleAvailableColumnIndex) != 0, cursor.getInt(shuffleEnabledColumnIndex) != 0, cursor.getInt(repeatModeAvailableColumnIndex) != 0, RepeatModeConverter.fromInt(cursor.getInt(repeatModeColumnIndex)), cursor.getInt(sortPositionColumnIndex), cursor.getInt(presetTypeColumnIndex), cursor.getInt(transferToSpeakerEnabledColumnIndex) != 0);
                    } else {
                        preset = null;
                    }

                    result = preset;
                } finally {
                    cursor.close();
                }

                return result;
            }

            // The query is reused on every invalidation, so it is only released once the callable is collected.
            @Override
            protected void finalize() {
                statement.release();
            }
        });
    }

    /**
     * Observes the same list as getPresetList for presetType, rerun after each invalidation of
     * preset_table.
     */
    @Override
    public LiveData<List<Preset>> getPresetsLiveData(int presetType) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * from preset_table WHERE preset_type = ? ORDER BY sort_position ASC, time_created DESC", 1);
        statement.bindLong(1, presetType);
        // Room computes the callable on its own executor and posts the result to observers, so the
        // list is replaced on each table change rather than edited in place.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"preset_table"}, false, new Callable<List<Preset>>() {
            @Override
            public List<Preset> call()  {
                Cursor cursor = DBUtil.query(database, statement, false, null);

                List<Preset> result;
                try {

                    int timeCreatedColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time_created");
                    int audioContentSourceDescriptionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audio_content_source_description");
                    int presetNameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_name");
                    int presetArtUrlColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_art_url");
                    int presetContainerColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_container");
                    int presetPathColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_path");
                    int presetExtraDataColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_extra_data");
                    int presetAudioQualityColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_audio_quality");
                    int usernameColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "username");
                    int deviceIdsColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_ids");
                    int deviceVolumesColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volumes");
                    int deviceVolumeOverrideEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_volume_override_enabled");
                    int criticalListeningEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "critical_listening_enabled");
                    int shuffleAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_available");
                    int shuffleEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shuffle_enabled");
                    int repeatModeAvailableColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode_available");
                    int repeatModeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "repeat_mode");
                    int sortPositionColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_position");
                    int presetTypeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preset_type");
                    int transferToSpeakerEnabledColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_to_speaker_enabled");
                    // A fresh list is built for each invalidation, so an empty result arrives as
                    // an empty list, not null.
                    List<Preset> presetListLocal = new ArrayList<>(cursor.getCount());

                    while (cursor.moveToNext()) {
                        // The mapping matches the synchronous readers; a change to the column set
                        // must be applied to all six copies in this class.
                        Preset preset = new Preset(cursor.getLong(timeCreatedColumnIndex), cursor.isNull(audioContentSourceDescriptionColumnIndex) ? null : cursor.getString(audioContentSourceDescriptionColumnIndex), cursor.isNull(presetNameColumnIndex) ? null : cursor.getString(presetNameColumnIndex), cursor.isNull(presetArtUrlColumnIndex) ? null : cursor.getString(presetArtUrlColumnIndex), cursor.isNull(presetContainerColumnIndex) ? null : cursor.getString(presetContainerColumnIndex), cursor.isNull(presetPathColumnIndex) ? null : cursor.getString(presetPathColumnIndex), cursor.isNull(presetExtraDataColumnIndex) ? null : cursor.getString(presetExtraDataColumnIndex), cursor.isNull(presetAudioQualityColumnIndex) ? null : cursor.getString(presetAudioQualityColumnIndex), cursor.isNull(usernameColumnIndex) ? null : cursor.getString(usernameColumnIndex), StringListConverter.fromJson(cursor.isNull(deviceIdsColumnIndex) ? null : cursor.getString(deviceIdsColumnIndex)), IntegerListConverter.fromJson(cursor.isNull(deviceVolumesColumnIndex) ? null : cursor.getString(deviceVolumesColumnIndex)), BooleanListConverter.fromJson(cursor.isNull(deviceVolumeOverrideEnabledColumnIndex) ? null : cursor.getString(deviceVolumeOverrideEnabledColumnIndex)), cursor.getInt(criticalListeningEnabledColumnIndex) != 0, cursor.getInt(shuffleAvailableColumnIndex) != 0, cursor.getInt(shuffleEnabledColumnIndex) != 0, cursor.getInt(repeatModeAvailableColumnIndex) != 0, RepeatModeConverter.fromInt(cursor.getInt(repeatModeColumnIndex)), cursor.getInt(sortPositionColumnIndex), cursor.getInt(presetTypeColumnIndex), cursor.getInt(transferToSpeakerEnabledColumnIndex) != 0);
                        presetListLocal.add(preset);
                    }

                    result = presetListLocal;
                } finally {
                    cursor.close();
                }

                return result;
            }

            // The query is reused on every invalidation, so it is only released once the callable is collected.
            @Override
            protected void finalize() {
                statement.release();
            }
        });
    }
}
