package com.solrovia.garrabex.sdk.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Rhapsody play on a zone: a paid account's album plays on the zone's speaker, and the
 * now-playing track is the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyPlayOnZoneTest {

    private GarraBexController controller;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        controller = SpeakerTestSetup.startZone();
        ShadowGarraBexRhapsodySDKJNI.reset();
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stopZone(controller);
    }

    @Test
    public void aPaidAccountsAlbumPlaysOnTheSpeaker() throws Exception {
        RhapsodyService rhapsody = RhapsodyService.getInstance();
        rhapsody.initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
        ShadowGarraBexRhapsodySDKJNI.setPaid(true);
        rhapsody.login("listener@rhapsody.test", "opensesame");
        ArrayList<TrackData> album = new ArrayList<>(Arrays.asList(rhapsody.getAlbumTracks("alb.1", 10, 0).getTracks()));

        assertEquals(PlaybackError.NO_ERROR, RhapsodyPlaybackService.getInstance().playTracks(album, 1, ZoneId.ZONE_0, false));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing));
        assertEquals(album.get(1).getId(), rhapsody.getCurrentTrack().getId());
    }
}
