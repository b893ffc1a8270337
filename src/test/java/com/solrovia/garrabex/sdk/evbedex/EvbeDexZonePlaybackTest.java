package com.solrovia.garrabex.sdk.evbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * EvbeDex (job 37): a station from the directory plays on the zone's speaker through the app's
 * EvbeDexService and PlayerFacade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EvbeDexZonePlaybackTest {

    private GarraBexController controller;
    private final PlayerFacade facade = PlayerFacade.getInstance();

    @Before
    public void setUp() throws Exception {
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
    }

    @After
    public void tearDown() {
        facade.releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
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

    @Test
    public void aStationPlaysOnTheZonesSpeaker() throws Exception {
        EvbeDexService service = EvbeDexService.getInstance();
        Station station = service.getStation(101);
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");

        assertEquals(PlaybackError.NO_ERROR, service.playStation(station, ZoneId.ZONE_0));
        assertTrue(waitFor(() -> speaker.playing));
        assertEquals(station, service.getCurrentStation());
    }
}
