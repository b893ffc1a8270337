package com.solrovia.garrabex.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.preset.playback.StartPresetPlaybackNotificationService;
import com.solrovia.garrabex.preset.ui.PresetSettingsActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.preset2.Preset;
import app.preset2.PresetDao;
import stubs.speakers.SimulatedSpeakers;

/**
 * Presets (job 15) from the start panel's preset list: a saved preset tapped there plays on its
 * speaker, and its settings button opens the preset settings screen, whose Shuffle row is saved
 * to the preset.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetSettingsStartTest {

    /** The settings screen this test opened; closed after it, its receivers outlive the test otherwise. */
    private ActivityController<PresetSettingsActivity> settings;
    private ServiceController<StartPresetPlaybackNotificationService> playback;
    private Preset saved;
    /** Room keeps database work off the main thread, as the app's own tasks do. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
    }

    @After
    public void tearDown() throws Exception {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (playback != null) {
            playback.destroy();
        }
        // The preset database outlives the test; later tests list the presets they save themselves.
        if (saved != null) {
            io.submit(() -> database().deletePreset(saved)).get();
        }
        io.shutdown();
        StartScreens.stop();
    }

    @Test
    public void aPresetTappedInThePresetListPlaysOnItsSpeaker() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();
        SimulatedSpeakers.Speaker speaker = StartScreens.pairLivingRoom(main);
        // Back closes the speaker list, which covers the toolbar.
        main.onBackPressed();
        View title = openPresetListOn(main, saveLivingRoomPreset());

        View row = title;
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();

        // The main screen asks Android to start the preset playback service; Android then runs it.
        Intent[] started = new Intent[1];
        assertTrue(StartScreens.waitFor(() -> (started[0] = startedPlaybackService()) != null));
        playback = Robolectric.buildService(StartPresetPlaybackNotificationService.class, started[0]).create();
        playback.startCommand(0, 1);

        // The phone streams the preset's episode to the speaker.
        assertTrue(speaker.nowPlayingTitle, StartScreens.waitFor(() -> speaker.playing && "Today".equals(speaker.nowPlayingTitle)));
        assertEquals(MediaSource.TELDAVIA_RADIO, PlayerFacade.getInstance().getSource(ZoneId.ZONE_0));
        // The started playback closes the loading dialog over the main screen.
        assertTrue(StartScreens.waitFor(() -> main.getSupportFragmentManager()
                .findFragmentByTag("com.solrovia.garrabex.recent_and_scenes_loading_dialog_fragment") == null));
    }

    @Test
    public void aListedPresetsSettingsSaveItsShuffle() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();
        Preset preset = saveLivingRoomPreset();
        View title = openPresetListOn(main, preset);

        // The row's settings button.
        ((View) title.getParent()).findViewById(ViewIds.modularButtonId).performClick();
        assertTrue(StartScreens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PresetSettingsActivity.class.getName(), started.getComponent().getClassName());
        settings = Robolectric.buildActivity(PresetSettingsActivity.class, started).setup();
        PresetSettingsActivity screen = settings.get();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(screen).equals("preset.ui.PresetSettingsFragment")));
        assertTrue(StartScreens.visibleTexts(screen).toString(), StartScreens.waitFor(() -> StartScreens.visibleTexts(screen).contains("Daily show")));

        // The user scrolls the settings down to the Shuffle row and taps it.
        String shuffle = screen.getString(StringResourceIds.shuffleTitle);
        RecyclerView list = screen.findViewById(ViewIds.recyclerView);
        for (int i = 0; i < 20 && StartScreens.find(list, shuffle) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            ShadowLooper.idleMainLooper();
        }
        View row = StartScreens.find(list, shuffle);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Preset[] stored = new Preset[1];
        assertTrue(StartScreens.waitFor(() -> (stored[0] = io.submit(() ->
                database().getPreset(preset.getTimeCreated(), preset.getPresetType())).get()).isShuffleEnabled()));
        assertFalse(stored[0].isCriticalListeningEnabled());
    }

    private static PresetDao database() {
        return PresetRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).getPresetDao();
    }

    /** Saves a TeldaVia preset on the Living Room, shuffle off, as the app's preset database holds it. */
    private Preset saveLivingRoomPreset() throws Exception {
        String livingRoom = SpeakerTestSetup.awaitDiscovered(GarraBexController.getInstance(), "Living Room").getDeviceId();
        Preset show = saved = new Preset(300, MediaSource.TELDAVIA_RADIO.getDisplayName(), "Daily show", "", "", "/path/show",
                "{\"mId\":\"ep1\",\"mShowTitle\":\"Daily show\",\"mLongTitle\":\"Today\",\"mStreamUrl\":\"http://127.0.0.1/ep1\"}", "", "user",
                Arrays.asList(livingRoom), Arrays.asList(40), Arrays.asList(false),
                false, true, false, true, RepeatMode.values()[0], 0, Preset.PRESET_TYPE_PRIMARY, false);
        io.submit(() -> database().insertPreset(show)).get();
        return show;
    }

    /** Opens the preset list from the main screen's overflow menu; returns the title of the preset's row. */
    private static View openPresetListOn(MainActivity main, Preset preset) throws Exception {
        shadowOf(main).clickMenuItem(ViewIds.overflowMenuId);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewIds.menuPresetListId));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("preset.ui.PresetFragment")));
        assertTrue(StartScreens.visibleTexts(main).toString(), StartScreens.waitFor(() -> StartScreens.visibleTexts(main).contains(preset.getPresetName())));
        return StartScreens.find(main.getWindow().getDecorView(), preset.getPresetName());
    }

    /** The preset playback service the app asked Android to start, or null; other started services are passed over. */
    private static Intent startedPlaybackService() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (StartPresetPlaybackNotificationService.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}
