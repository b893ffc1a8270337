package com.solrovia.garrabex.sdk.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;
import stubs.speakers.SimulatedSpeakers;

/**
 * Rhapsody play on a zone (job 30): a paid account's album plays on the zone's speaker, and the
 * now-playing track is the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyPlayOnZoneTest {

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
        ShadowGarraBexRhapsodySDKJNI.reset();
    }

    @After
    public void tearDown() {
        facade.releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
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
