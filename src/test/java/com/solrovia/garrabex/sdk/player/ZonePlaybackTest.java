package com.solrovia.garrabex.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * Playback commands of the service areas go through the player facade to the zone's speaker:
 * the simulated speaker then reports what it plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZonePlaybackTest {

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
    public void aServicePlaysPausesAndSkipsOnTheZonesSpeaker() throws Exception {
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        SongInfo song = new SongInfo("http://127.0.0.1/stream/1", "Digital Love", "Daft Punk", "Discovery", null);

        assertEquals(PlaybackError.NO_ERROR, facade.playSource(song, ZoneId.ZONE_0, MediaSource.DEEZER_TRACK));
        assertTrue(waitFor(() -> speaker.playing && "Digital Love".equals(speaker.nowPlayingTitle)));
        assertEquals("Daft Punk", speaker.nowPlayingArtist);
        assertTrue(facade.isPlaying(ZoneId.ZONE_0));

        facade.pause(ZoneId.ZONE_0);
        assertTrue(waitFor(() -> !speaker.playing));
        assertTrue(facade.isPaused(ZoneId.ZONE_0));

        // No service registered for the zone: next is left to the speaker's own queue.
        facade.resume(ZoneId.ZONE_0);
        assertTrue(waitFor(() -> speaker.playing));
        int track = speaker.trackIndex;
        facade.getZoneBridge().next(0);
        assertTrue(waitFor(() -> speaker.trackIndex != track));
    }

    @Test
    public void aZoneWithoutSpeakerRefusesToPlay() {
        SongInfo song = new SongInfo("http://127.0.0.1/stream/2", "Song", "Artist", "Album", null);
        assertEquals(PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER, facade.playSource(song, ZoneId.ZONE_2, MediaSource.DEEZER_TRACK));
        assertFalse(facade.isPlaying(ZoneId.ZONE_2));
    }

    @Test
    public void zoneVolumeAndMuteReachTheSpeaker() throws Exception {
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");

        facade.setZoneVolume(35, ZoneId.ZONE_0);
        assertTrue(waitFor(() -> speaker.volume == 35));

        facade.getZoneBridge().mute(0);
        assertTrue(waitFor(() -> speaker.volume == 0));
        assertTrue(facade.isMuted(ZoneId.ZONE_0));

        facade.getZoneBridge().unmute(0);
        assertFalse(facade.isMuted(ZoneId.ZONE_0));
    }
}
