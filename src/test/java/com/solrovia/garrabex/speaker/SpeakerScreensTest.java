package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.StartScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        StartScreens.pairLivingRoom(activity);
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");
        StartScreens.tapSpeakerRow(activity, "Bedroom");
        assertTrue(StartScreens.waitFor(() -> LIVING_ROOM_ID.equals(bedroom.linkedTo)));
    }
}
