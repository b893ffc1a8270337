package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * Jobs 3 and 4 from the main screen the start walk ends on, against the simulated speakers: a
 * zone's card with its transport buttons, and a card's volume slider and mute button.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneScreenTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /** Job 3: the zone card's play/pause and next buttons drive the zone's speaker. */
    @Test
    public void zoneCardPlaysPausesAndSkips() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = pairLivingRoom();
        addZoneCard();
        tap(R.id.play_pause_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.playing));
        tap(R.id.next_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.trackIndex == 1));
        tap(R.id.play_pause_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.paused));
    }

    /** Job 4: the zone card's volume slider sets the zone speaker's volume; its mute button mutes it. */
    @Test
    public void zoneCardSetsVolumeAndMutes() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = pairLivingRoom();
        addZoneCard();
        SeekBar slider = card().findViewById(R.id.masterVolumeSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(60);
        drag.onStopTrackingTouch(slider);
        assertTrue(StartScreens.waitFor(() -> livingRoom.volume == 60));
        tap(R.id.masterVolumeMuteButton);
        assertTrue(StartScreens.waitFor(() -> livingRoom.muted));
    }

    /** Adds a zone card from the main screen's overflow menu; it comes first among the cards. */
    private void addZoneCard() {
        shadowOf(activity).clickMenuItem(R.id.overflowMenuId);
        PopupMenu overflow = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(overflow).getOnMenuItemClickListener().onMenuItemClick(overflow.getMenu().findItem(R.id.menuAddZoneId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, as a user does, for the search screen to give way to the main screen, then opens the
     * first zone's speaker list and ticks the Living Room, which the empty zone pairs with.
     */
    private SimulatedSpeakers.Speaker pairLivingRoom() throws Exception {
        assertTrue(passing(() -> StartScreens.topTag(activity).equals("ModuleFragment")));
        StartScreens.openSpeakerList(activity);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains("Living Room")));
        View row = StartScreens.find(activity.findViewById(R.id.speaker_device_list), "Living Room");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(StartScreens.waitFor(() -> GarraBexController.getInstance().isZonePaired(ZoneId.ZONE_0)));
        return SimulatedSpeakers.byName("Living Room");
    }

    /** Waits for the condition with the screen's clock running, as a user waits, for up to 20 seconds. */
    private static boolean passing(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The first card on the main screen, or null. */
    private View card() {
        ViewGroup holder = activity.findViewById(R.id.moduleHolderId);
        return holder == null ? null : holder.getChildAt(0);
    }

    /** Taps a view of the first card, a moment after the last tap as a user does. */
    private void tap(int viewId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        card().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
