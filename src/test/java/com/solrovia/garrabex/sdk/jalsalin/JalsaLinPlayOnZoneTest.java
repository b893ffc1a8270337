package com.solrovia.garrabex.sdk.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.jalsalin.JalsaLinApiServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * JalsaLin live radio on a zone: a live station of a genre, found in the local station
 * cache, plays on the zone's speaker and becomes the current station.
 */
@RunWith(RobolectricTestRunner.class)
public class JalsaLinPlayOnZoneTest {

    private JalsaLinApiServer server;
    private GarraBexController controller;

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        controller = SpeakerTestSetup.startZone();
        server = new JalsaLinApiServer();
        System.setProperty("garrabex.jalsalin.api_url", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        SpeakerTestSetup.stopZone(controller);
    }

    @Test
    public void aRockStationPlaysOnTheSpeaker() throws Exception {
        JalsaLinManager manager = JalsaLinManager.getInstance();
        manager.clearSessionData();
        manager.initialize(RuntimeEnvironment.getApplication(), "client-1", "Phone", "Robolectric");
        manager.login("listener@example.com", "radio-pass-1");
        LiveStation first = manager.loadLiveStations(RuntimeEnvironment.getApplication(), null, 1).getLivestations()[0];
        LiveStation station = manager.getLiveStation(String.valueOf(first.getId()));

        assertEquals(PlaybackError.NO_ERROR, manager.createLiveStationPlayer(station, ZoneId.ZONE_0));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing));
        assertEquals(station.getId(), manager.getCurrentLiveStation().getId());
    }
}
