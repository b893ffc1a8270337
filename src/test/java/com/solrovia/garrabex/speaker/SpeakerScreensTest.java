package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertTrue;

import android.view.View;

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
import org.robolectric.shadows.ShadowLooper;

import stubs.speakers.SimulatedSpeakers;

/**
 * The speaker jobs from the main screen the start walk ends on, against the simulated speakers:
 * the speaker list of the first zone.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerScreensTest {

    private static final String LIVING_ROOM_ID = "00A0960A0001";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    /** Job 5: ticking a speaker in the list of an empty zone pairs it; ticking another adds it. */
    @Test
    public void speakerListPairsAndAddsSpeakers() throws Exception {
        pairLivingRoom();
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");
        tapRow("Bedroom");
        assertTrue(StartScreens.waitFor(() -> LIVING_ROOM_ID.equals(bedroom.linkedTo)));
    }

    /** Opens the first zone's speaker list and ticks the Living Room, which the empty zone pairs with. */
    private void pairLivingRoom() throws Exception {
        StartScreens.openSpeakerList(activity);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains("Living Room")));
        tapRow("Living Room");
        assertTrue(StartScreens.waitFor(() -> GarraBexController.getInstance().isZonePaired(ZoneId.ZONE_0)));
    }

    /** Taps the speaker list's row of that speaker. */
    private void tapRow(String name) {
        View row = StartScreens.find(activity.findViewById(R.id.speaker_device_list), name);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }
}
