package com.solrovia.garrabex.sdk.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.jalsalin.JalsaLinApiServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * JalsaLin live radio on a zone (job 33): a live station of a genre, found in the local station
 * cache, plays on the zone's speaker and becomes the current station.
 */
@RunWith(RobolectricTestRunner.class)
public class JalsaLinPlayOnZoneTest {

    private JalsaLinApiServer server;
    private GarraBexController controller;
    private final PlayerFacade facade = PlayerFacade.getInstance();

    @Before
    public void setUp() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), facade.getZoneBridge(), false, -1, -1, -1);
        facade.initialize(RuntimeEnvironment.getApplication(), new ArrayList());
        assertTrue(waitFor(() -> livingRoom() != null));
        controller.pairWithGarraBex(livingRoom(), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
        server = new JalsaLinApiServer();
        System.setProperty("garrabex.jalsalin.api_url", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        facade.releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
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

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private DeviceGroup livingRoom() {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if ("Living Room".equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }
}
