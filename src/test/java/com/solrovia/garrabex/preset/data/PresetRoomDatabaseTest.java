package com.solrovia.garrabex.preset.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import androidx.room.Room;

import com.solrovia.garrabex.sdk.controller.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.preset2.Preset;
import app.preset2.PresetDao;
import app.preset2.PresetRepository;

/**
 * Presets: saving, listing, editing and deleting presets through the app's Room DAO; the repository's
 * recent list keeps a played preset once and only the ten newest.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetRoomDatabaseTest {

    private PresetRoomDatabase db;
    private PresetDao dao;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PresetRoomDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.getPresetDao();
    }

    @After
    public void close() {
        db.close();
    }

    private static Preset preset(long created, String name, int position) {
        return new Preset(created, "TuneIn_Station", name, "", "", "/path/" + name, "", "", "user",
                Arrays.asList("dev1"), Arrays.asList(40), Arrays.asList(false),
                false, true, false, true, RepeatMode.values()[0], position, 1, false);
    }

    @Test
    public void listIsOrderedBySortPositionThenNewestFirst() {
        dao.insertPreset(preset(100, "old", 0));
        dao.insertPreset(preset(200, "new", 0));
        dao.insertPreset(preset(50, "later", 1));

        List<Preset> list = dao.getPresetList(1);

        assertEquals(Arrays.asList("new", "old", "later"),
                Arrays.asList(list.get(0).getPresetName(), list.get(1).getPresetName(), list.get(2).getPresetName()));
        assertEquals(3, dao.getPresetCount(1));
        assertEquals(0, dao.getPresetCount(2));
    }

    @Test
    public void editAndDeleteChangeTheStoredRow() {
        dao.insertPreset(preset(100, "mine", 0));

        dao.setShuffleEnabled(100, true);
        assertEquals(true, dao.getPreset(100, 1).isShuffleEnabled());
        assertNull("wrong preset type finds nothing", dao.getPreset(100, 2));

        dao.deletePreset(preset(100, "ignored", 5));
        assertNull(dao.getPreset(100, 1));
        assertFalse(dao.getPresetList(1).iterator().hasNext());
    }

    @Test
    public void theRecentListKeepsAPlayedPresetOnceAndTheTenNewest() throws Exception {
        PresetRoomDatabase shared = ReflectionHelpers.getStaticField(PresetRoomDatabase.class, "instance");
        ReflectionHelpers.setStaticField(PresetRoomDatabase.class, "instance", db);
        try {
            PresetRepository repository = new PresetRepository(RuntimeEnvironment.getApplication());
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                repository.savePreset(preset(100 + i, "station " + i, 0));
                names.add("station " + i);
                assertTrue(waitFor(() -> dao.getPresetCount(1) == names.size()));
            }
            // station 9 played again, then an eleventh station
            repository.savePreset(preset(200, "station 9", 0));
            repository.savePreset(preset(300, "station 10", 0));
            names.remove("station 0");
            names.add("station 10");
            assertTrue(waitFor(() -> dao.getPreset(300, 1) != null && dao.getPresetCount(1) == names.size()));
            List<String> kept = new ArrayList<>();
            for (Preset recent : dao.getPresetList(1)) {
                kept.add(recent.getPresetName());
            }
            assertEquals(new HashSet<>(names), new HashSet<>(kept));
            assertEquals(10, kept.size());
        } finally {
            ReflectionHelpers.setStaticField(PresetRoomDatabase.class, "instance", shared);
        }
    }
}
