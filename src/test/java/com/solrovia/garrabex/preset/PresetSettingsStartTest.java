package com.solrovia.garrabex.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.preset.playback.StartPresetPlaybackNotificationService;
import com.solrovia.garrabex.preset.ui.PresetSettingsActivity;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.slinging.ui.SlingActivity;
import com.solrovia.garrabex.veltabex.ui.VeltabexActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.preset2.Preset;
import app.preset2.PresetDao;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.phone.ShadowBlockingSystemClock;
import stubs.speakers.SimulatedSpeakers;
import stubs.veltabex.VeltabexCatalog;

/**
 * Presets from the start panel's preset list: a preset saved from a service's now playing (whose saved
 * confirmation closes by itself, the now playing under it taking taps again), tapped there, plays on its speaker with the main screen still up, and its settings button opens the preset settings screen, whose Shuffle row is saved
 * to the preset; moving the playback to the speaker from the service's zone artwork then keeps a recent. The playback service waits for the zone's unpair and pairing with SystemClock.sleep, which blocks as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBlockingSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetSettingsStartTest {

    /** The settings screen this test opened; closed after it, its receivers outlive the test otherwise. */
    private ActivityController<PresetSettingsActivity> settings;
    private ServiceController<StartPresetPlaybackNotificationService> playback;
    private ActivityController<VeltabexActivity> service;
    private ActivityController<SlingActivity> sling;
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
        if (service != null) {
            service.destroy();
        }
        if (sling != null) {
            sling.pause().stop().destroy();
        }
        // The preset database outlives the test; later tests list the presets they save themselves.
        ServiceScreens.takeSavedPreset(RuntimeEnvironment.getApplication());
        PresetDao presets = PresetRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).getPresetDao();
        io.submit(() -> presets.getPresetList(Preset.PRESET_TYPE_SECONDARY).forEach(presets::deletePreset)).get();
        io.shutdown();
        StartScreens.stop();
    }

    @Test
    public void aPresetSavedFromNowPlayingPlaysFromThePresetList() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();
        SimulatedSpeakers.Speaker speaker = StartScreens.pairLivingRoom(main);
        // Back closes the speaker list, which covers the main screen.
        main.onBackPressed();

        // The user leaves the main screen for the service, plays an album and saves it from now playing.
        VeltabexCatalog.reset();
        VeltabexCatalog.get().grantSubscription();
        VeltabexManager.getInstance().logout();
        StartScreens.mainScreen().pause().stop();
        service = ServiceScreens.open(VeltabexActivity.class);
        VeltabexActivity screen = service.get();
        ServiceScreens.signIn(screen, "listener@veltabex.test", "opensesame");
        assertTrue(StartScreens.waitFor(() -> ListScreens.tap(ServiceScreens.top(screen, "MainMenuFragment"), screen.getString(R.string.discover))));
        assertTrue(StartScreens.waitFor(() -> ListScreens.tap(ServiceScreens.top(screen, "DiscoverFragment"), "Lanterns")));
        assertTrue(StartScreens.waitFor(() -> ListScreens.tap(ServiceScreens.top(screen, "AlbumContentsFragment"), "Paper Boats")));
        assertTrue(StartScreens.waitFor(() -> ServiceScreens.top(screen, "NowPlayingFragment") != null && speaker.playing));
        assertTrue(StartScreens.waitFor(() -> ServiceScreens.optionsMenu(screen, R.id.shared_np_save_preset)));
        assertTrue(StartScreens.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("veltabex.SavePresetDialogFragment") != null));
        // The phone's screen draws the confirmation (Robolectric draws no window, and a view never drawn asks no new
        // frame when it changes); it then closes by itself as the time passes, and now playing under it takes taps again.
        View confirmation = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("veltabex.SavePresetDialogFragment")).getDialog().getWindow().getDecorView();
        confirmation.draw(new Canvas(Bitmap.createBitmap(confirmation.getWidth(), confirmation.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue("the confirmation stayed", StartScreens.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return screen.getSupportFragmentManager().findFragmentByTag("veltabex.SavePresetDialogFragment") == null;
        }));
        StartScreens.savePicture(screen, new File("target/pictures/veltabex-now-playing-preset-saved.png"));
        StartScreens.find(ServiceScreens.top(screen, "NowPlayingFragment").getView(), screen.getString(R.string.shared_np_play_pause)).performClick();
        assertTrue("play/pause did not reach the speaker", StartScreens.waitFor(() -> speaker.paused));
        service.pause().stop();

        // Back on the main screen, the preset list's row plays it on the speaker.
        StartScreens.mainScreen().restart().start().resume();
        View row = openPresetListOn(main, "Lanterns");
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
        // The album's preset starts at its first track, "Lanterns".
        assertTrue(StartScreens.waitFor(() -> speaker.playing && "Lanterns".equals(speaker.nowPlayingTitle)));
        // The main screen is still up, its zone card shown, the loading dialog closed.
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("ModuleFragment")
                && ((ViewGroup) main.findViewById(ViewIds.moduleHolderId)).getChildCount() > 0
                && main.getSupportFragmentManager().findFragmentByTag("com.solrovia.garrabex.recent_and_scenes_loading_dialog_fragment") == null));

        // The row's settings button opens the preset's settings, whose Shuffle row is saved to the preset.
        View title = openPresetListOn(main, "Lanterns");
        ((View) title.getParent()).findViewById(ViewIds.modularButtonId).performClick();
        assertTrue(StartScreens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PresetSettingsActivity.class.getName(), edit.getComponent().getClassName());
        settings = Robolectric.buildActivity(PresetSettingsActivity.class, edit).setup();
        PresetSettingsActivity editor = settings.get();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(editor).equals("preset.ui.PresetSettingsFragment")));
        String shuffle = editor.getString(StringResourceIds.shuffleTitle);
        RecyclerView list = editor.findViewById(ViewIds.recyclerView);
        for (int i = 0; i < 20 && StartScreens.find(list, shuffle) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            ShadowLooper.idleMainLooper();
        }
        row = StartScreens.find(list, shuffle);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(StartScreens.waitFor(() -> io.submit(() -> PresetRoomDatabase.getDatabase(editor).getPresetDao()
                .getPresetList(Preset.PRESET_TYPE_PRIMARY).get(0).isShuffleEnabled()).get()));
        // The Repeat row opens its dialog; "repeat one" then OK is saved to the preset.
        row = StartScreens.find(list, editor.getString(StringResourceIds.repeatOff));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(StartScreens.waitFor(() -> ListScreens.tap(editor.getSupportFragmentManager().findFragmentByTag("preset.ui.SettingsRepeatModeDialogFragment"), editor.getString(StringResourceIds.repeatOneLabel))));
        DialogFragment repeat = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("preset.ui.SettingsRepeatModeDialogFragment");
        repeat.getDialog().findViewById(ViewIds.okButton).performClick();
        assertTrue(StartScreens.waitFor(() -> io.submit(() -> PresetRoomDatabase.getDatabase(editor).getPresetDao()
                .getPresetList(Preset.PRESET_TYPE_PRIMARY).get(0).getRepeatModeEnum() == RepeatMode.REPEAT_ONE).get()));
        // The Volume override row opens its dialog, whose done button closes it.
        row = StartScreens.find(list, editor.getString(StringResourceIds.volumeOverrideTitle));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(StartScreens.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("preset.ui.SettingsVolumeOverrideDialogFragment") != null));
        ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("preset.ui.SettingsVolumeOverrideDialogFragment")).getDialog().findViewById(ViewIds.action_button).performClick();
        assertTrue(StartScreens.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("preset.ui.SettingsVolumeOverrideDialogFragment") == null));

        // The user moves the preset's playback to the speaker from the service's zone artwork; the move is kept as a recent.
        settings.pause().stop();
        StartScreens.mainScreen().pause().stop();
        service.destroy();
        service = ServiceScreens.open(VeltabexActivity.class);
        VeltabexActivity again = service.get();
        View artwork = again.findViewById(ViewIds.artworkView);
        assertTrue(StartScreens.waitFor(() -> artwork.performLongClick() && ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] moved = new Intent[1];
        assertTrue(StartScreens.waitFor(() -> (moved[0] = shadowOf(again).getNextStartedActivity()) != null));
        sling = Robolectric.buildActivity(SlingActivity.class, moved[0]).setup();
        Callable<Boolean> recent = () -> io.submit(() -> PresetRoomDatabase.getDatabase(again).getPresetDao()
                .getPresetList(Preset.PRESET_TYPE_SECONDARY)).get().stream().anyMatch(kept -> "Lanterns".equals(kept.getPresetName()));
        assertTrue(StartScreens.waitFor(recent));
    }

    /** Opens the preset list from the main screen's overflow menu; returns the title of the preset's row. */
    private static View openPresetListOn(MainActivity main, String name) throws Exception {
        shadowOf(main).clickMenuItem(ViewIds.overflowMenuId);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewIds.menuPresetListId));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("preset.ui.PresetFragment")));
        assertTrue(StartScreens.visibleTexts(main).toString(), StartScreens.waitFor(() -> StartScreens.visibleTexts(main).contains(name)));
        // The zone card shows the playing album's name too.
        return StartScreens.find(main.getSupportFragmentManager().findFragmentByTag("preset.ui.PresetFragment").getView(), name);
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
