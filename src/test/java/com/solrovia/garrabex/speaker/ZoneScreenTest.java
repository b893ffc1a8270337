package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.speakers.SimulatedSpeakers;

/**
 * Jobs 3 and 4 from the main screen the start walk ends on, against the simulated speakers: a
 * zone's card with its transport buttons and what it plays, and a card's volume slider and mute button, and unmute.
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
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(activity);
        StartScreens.addZoneCard(activity);
        tap(R.id.play_pause_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.playing));
        tap(R.id.next_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.trackIndex == 1));
        tap(R.id.play_pause_button);
        assertTrue(StartScreens.waitFor(() -> livingRoom.paused));
    }

    /** Job 4: the zone card's volume slider sets the zone speaker's volume; its mute button mutes it and unmutes it to that volume. */
    @Test
    public void zoneCardSetsVolumeAndMutes() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = StartScreens.pairLivingRoom(activity);
        StartScreens.addZoneCard(activity);
        SeekBar slider = card().findViewById(R.id.masterVolumeSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(60);
        drag.onStopTrackingTouch(slider);
        assertTrue(StartScreens.waitFor(() -> livingRoom.volume == 60));
        tap(R.id.masterVolumeMuteButton);
        assertTrue(StartScreens.waitFor(() -> livingRoom.muted));
        tap(R.id.masterVolumeMuteButton);
        assertTrue(StartScreens.waitFor(() -> !livingRoom.muted && livingRoom.volume == 60));
    }

    /** The first card on the main screen, or null. */
    private View card() {
        ViewGroup holder = activity.findViewById(R.id.moduleHolderId);
        return holder == null ? null : holder.getChildAt(0);
    }

    private String cardText(int viewId) {
        return ((TextView) card().findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the first card, a moment after the last tap as a user does. */
    private void tap(int viewId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        card().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
