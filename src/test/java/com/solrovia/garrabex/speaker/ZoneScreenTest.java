package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.dlna.ui.DlnaMainActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ListScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.speakers.SimulatedSpeakers;

/**
 * Zone playback and volume from the main screen the start walk ends on, against the simulated speakers: a
 * zone's card with its transport buttons and what it plays, its volume slider and mute button, and
 * the per-speaker and master volumes its zone panel opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneScreenTest {

    private MainActivity activity;
    private ActivityController<SourceBrowserActivity> browser;
    private ActivityController<DlnaMainActivity> dlna;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
    }

    @After
    public void tearDown() {
        if (dlna != null) {
            dlna.pause().stop().destroy();
        }
        if (browser != null) {
            browser.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    /** While the zone plays a track, the zone card's next and play/pause buttons drive the zone's speaker. */
    @Test
    public void zoneCardPlaysPausesAndSkips() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(activity);
        // Back closes the speaker list, which covers the cards.
        activity.onBackPressed();
        playDlnaTrack(livingRoom);
        tap(R.id.play_pause_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.paused));
        tap(R.id.play_pause_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.playing));
        tap(R.id.next_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.playing && "Locomotion".equals(livingRoom.nowPlayingTitle)));
        tap(R.id.play_pause_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.paused));
    }

    /**
     * A DLNA track picked from the zone card's source button plays on the zone's speaker and
     * shows on the card.
     */
    @Test
    public void zoneCardShowsTheTrackItPlays() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(activity);
        activity.onBackPressed();
        playDlnaTrack(livingRoom);
        assertTrue(StartScreens.waitFor(() -> cardText(R.id.title_text).equals("Moment's Notice")
                && card().findViewById(R.id.title_text).isShown()));
    }

    /** Plays a DLNA track on the zone's speaker from the zone card's source button. */
    private void playDlnaTrack(SimulatedSpeakers.Speaker livingRoom) throws Exception {
        // The DLNA manager outlives a test (a new process would start it afresh): it takes this
        // run's application, and so its stored last server, as after the app's own cleanup.
        ReflectionHelpers.setField(DlnaManager.getInstance(), "context", null);
        ListScreens.bindTaskService();
        browser = StartScreens.openSourceBrowser(activity);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(browser.get()).contains("Media Servers")));
        View entry = StartScreens.find(browser.get().getWindow().getDecorView(), "Media Servers");
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dlna = Robolectric.buildActivity(DlnaMainActivity.class, shadowOf(browser.get()).getNextStartedActivity()).setup();
        for (String row : new String[] {"Study NAS", "Music", "Blue Train", "Moment's Notice"}) {
            assertTrue(StartScreens.waitFor(() -> tapRow(dlna.get(), row)));
        }
        assertTrue(StartScreens.waitFor(() -> livingRoom.playing && "Moment's Notice".equals(livingRoom.nowPlayingTitle)));
    }

    /** Taps the list row of that title on the DLNA screen's top fragment. */
    private static boolean tapRow(DlnaMainActivity screen, String title) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && ListScreens.tap(fragment, title)) {
                return true;
            }
        }
        return false;
    }

    /** The zone card's volume slider sets the zone speaker's volume; its mute button mutes it and unmutes it to that volume. */
    @Test
    public void zoneCardSetsVolumeAndMutes() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(activity);
        StartScreens.addZoneCard(activity);
        drag(card().findViewById(R.id.masterVolumeSeekBar), 60);
        assertTrue(StartScreens.waitFor(() -> livingRoom.volume == 60));
        tap(R.id.masterVolumeMuteButton);
        assertTrue(StartScreens.waitFor(() -> livingRoom.muted));
        tap(R.id.masterVolumeMuteButton);
        assertTrue(StartScreens.waitFor(() -> !livingRoom.muted && livingRoom.volume == 60));
    }

    /**
     * With the Bedroom linked into the playing zone, the zone panel's cover opens the zone's
     * volumes: the Bedroom's bar sets the Bedroom alone, the master bar the zone's speakers.
     */
    @Test
    public void coverOpensSpeakerAndMasterVolumes() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(activity);
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");
        StartScreens.tapSpeakerRow(activity, "Bedroom");
        // The user closes the speaker list once it shows the Bedroom ticked into the zone.
        assertTrue(StartScreens.waitFor(() -> livingRoom.id.equals(bedroom.linkedTo) && ticked("Bedroom")));
        // The app hears of the link on its next read from the speaker; the zone panel lists what it has heard.
        assertTrue(StartScreens.waitFor(() -> GarraBexController.getInstance().getEntries(ZoneId.ZONE_0, SortOrder.CONNECTED_TO_ZONE).size() == 2));
        activity.onBackPressed();
        playDlnaTrack(livingRoom);
        int livingRoomVolume = livingRoom.volume;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        activity.findViewById(R.id.coverView).performClick();
        RecyclerView speakers = activity.findViewById(R.id.zone_list);
        assertTrue(StartScreens.waitFor(() -> StartScreens.find(speakers, "Bedroom") != null));
        View row = StartScreens.find(speakers, "Bedroom");
        while (row.getParent() != speakers) {
            row = (View) row.getParent();
        }
        drag(row.findViewById(R.id.volumeSeekBar), 30);
        assertTrue(StartScreens.waitFor(() -> bedroom.volume == 30 && livingRoom.volume == livingRoomVolume));
        RecyclerView master = activity.findViewById(R.id.master_list);
        drag(master.getChildAt(0).findViewById(R.id.volumeSeekBar), 70);
        assertTrue(StartScreens.waitFor(() -> livingRoom.volume == 70 && bedroom.volume > 30));
    }

    /** Whether the speaker list shows that speaker's row ticked. */
    private boolean ticked(String name) {
        View row = StartScreens.find(activity.findViewById(R.id.speaker_device_list), name);
        while (row.findViewById(R.id.checkBox) == null) {
            row = (View) row.getParent();
        }
        CheckBox box = row.findViewById(R.id.checkBox);
        return box.isShown() && box.isChecked();
    }

    /** Drags the seek bar to the given position and lets go, as a user's finger does. */
    private static void drag(SeekBar bar, int position) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(position);
        listener.onStopTrackingTouch(bar);
    }

    /** The first card on the main screen, or null. */
    private View card() {
        ViewGroup holder = activity.findViewById(R.id.moduleHolderId);
        return holder == null ? null : holder.getChildAt(0);
    }

    private String cardText(int viewId) {
        return ((TextView) card().findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the first card once it shows, a moment after the last tap as a user does. */
    private void tap(int viewId) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        View view = card().findViewById(viewId);
        assertTrue(StartScreens.waitFor(() -> view.isShown() && view.isEnabled()));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
