package com.solrovia.garrabex.slinging.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.dlna.ui.DlnaMainActivity;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.player.MediaSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dlna.adapter.DlnaMediaSource;
import app.preset2.Preset;
import app.preset2.PresetDao;
import app.ui.ListScreens;
import app.ui.ServiceScreens;

import stubs.speakers.SimulatedSpeakers;

/**
 * Moving playback from the service screen: with a DLNA track tapped in its album playing on
 * the zone, a long press on the zone artwork offers the transfer, and its confirm opens the sling
 * screen, which hands the track to the zone's speaker so that the speaker plays it from the service
 * itself; the album is then kept as a recent preset.
 */
@RunWith(RobolectricTestRunner.class)
public class SlingActivityTest {

    private ActivityController<DlnaMainActivity> screen;
    private ActivityController<SlingActivity> sling;

    @After
    public void tearDown() {
        if (sling != null) {
            sling.pause().destroy();
        }
        if (screen != null) {
            screen.pause().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void longPressOnTheZoneArtworkHandsTheTrackToTheSpeaker() throws Exception {
        StartScreens.prepareStart();
        MainActivity main = StartScreens.walkToMainScreen();
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(main);
        StartScreens.mainScreen().pause().stop();
        // The DLNA manager outlives a test; it takes this run's application and no stored last server.
        ReflectionHelpers.setField(DlnaManager.getInstance(), "context", null);
        assertTrue(new DlnaMediaSource().ensureSignedIn(RuntimeEnvironment.getApplication(), null, null));
        screen = ServiceScreens.open(DlnaMainActivity.class);
        // The user picks the server, opens the album and taps its track.
        assertTrue(waitFor(() -> ListScreens.tap(ServiceScreens.top(screen.get(), "ServerSelectioFragment"), "Study NAS")));
        assertTrue(waitFor(() -> ListScreens.tap(ServiceScreens.top(screen.get(), "ContentFragment"), "Music")));
        assertTrue(waitFor(() -> ListScreens.tap(ServiceScreens.top(screen.get(), "ContentFragment"), "Blue Train")));
        assertTrue(waitFor(() -> ServiceScreens.top(screen.get(), "ContentFragment") != null
                && ListScreens.titles(ServiceScreens.top(screen.get(), "ContentFragment")).contains("Locomotion")));
        assertTrue(ListScreens.tap(ServiceScreens.top(screen.get(), "ContentFragment"), "Moment's Notice"));
        assertTrue(waitFor(() -> livingRoom.playing && "Moment's Notice".equals(livingRoom.nowPlayingTitle)));
        // The phone streams the track; the speaker does not play it from the service yet.
        assertNotEquals(MediaSource.DLNA_MEDIA.getDisplayName(), livingRoom.source);

        // The user long-presses the zone artwork of the service screen and confirms the transfer.
        View artwork = screen.get().findViewById(ViewIds.artworkView);
        assertTrue(waitFor(() -> {
            return artwork.performLongClick() && ShadowDialog.getLatestDialog() instanceof AlertDialog;
        }));
        AlertDialog transfer = (AlertDialog) ShadowDialog.getLatestDialog();
        transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(screen.get()).getNextStartedActivity()) != null));
        assertEquals(SlingActivity.class.getName(), started[0].getComponent().getClassName());
        sling = Robolectric.buildActivity(SlingActivity.class, started[0]).setup();
        // The sling screen's dialog shows the track it hands over and the zone's speaker.
        DialogFragment[] shown = new DialogFragment[1];
        assertTrue(waitFor(() -> (shown[0] = (DialogFragment) sling.get().getSupportFragmentManager().findFragmentByTag("SlingDialogFragment")) != null
                && shown[0].getDialog().isShowing()));
        assertEquals("Moment's Notice", ((TextView) shown[0].getDialog().findViewById(ViewIds.titleText)).getText().toString());
        assertEquals("Living Room", ((TextView) shown[0].getDialog().findViewById(ViewIds.subText)).getText().toString());

        // The speaker now plays the track from the service itself, no longer from the phone's stream.
        assertTrue(waitFor(() -> MediaSource.DLNA_MEDIA.getDisplayName().equals(livingRoom.source)));
        assertTrue(livingRoom.playing);
        assertEquals("Moment's Notice", livingRoom.nowPlayingTitle);
        assertEquals("John Coltrane", livingRoom.nowPlayingArtist);
        assertEquals("Blue Train", livingRoom.nowPlayingAlbum);
        // Speakers outside the zone are left as they were.
        assertFalse(SimulatedSpeakers.byName("Bedroom").playing);
        // The view model's polling finds the zone's session playing the handed-over album, which is kept as a recent preset.
        PresetDao presets = PresetRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).getPresetDao();
        ExecutorService io = Executors.newSingleThreadExecutor();
        Callable<Boolean> recent = () -> io.submit(() -> presets.getPresetList(Preset.PRESET_TYPE_SECONDARY)).get().stream()
                .anyMatch(saved -> "Blue Train".equals(saved.getPresetName()));
        assertTrue(waitFor(recent));
        // Back on the main screen, the main menu's recent presets list it (in the list view, whose rows
        // carry the menu button), and its row menu offers to delete it.
        sling.pause().stop();
        screen.pause().stop();
        StartScreens.mainScreen().restart().start().resume();
        ApplicationSingleton.getInstance().putBooleanPref("com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key", false);
        shadowOf(main).clickMenuItem(ViewIds.overflowMenuId);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewIds.menuRecentId));
        View root = main.getWindow().getDecorView();
        assertTrue(StartScreens.visibleTexts(main).toString(), waitFor(() -> StartScreens.rowButton(root, "Blue Train") != null));
        StartScreens.rowButton(root, "Blue Train").performClick();
        ListView items = StartScreens.shownMenu(main);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == ViewIds.menuDelete) {
                items.performItemClick(null, i, 0);
            }
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(StringResourceIds.deletePresetMessage, "Blue Train"), message.getText().toString());
        // The preset database outlives the test.
        io.submit(() -> presets.getPresetList(Preset.PRESET_TYPE_SECONDARY).forEach(presets::deletePreset)).get();
        io.shutdown();
    }
}
