package com.solrovia.garrabex.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.speakers.SimulatedSpeakers;

/**
 * Playback commands of the service areas go through the player facade to the zone's speaker:
 * the simulated speaker then reports what it plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZonePlaybackTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private final PlayerFacade facade = PlayerFacade.getInstance();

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

        // A volume set while muted keeps the speaker silent until the unmute brings it.
        facade.setZoneVolume(50, ZoneId.ZONE_0);
        Thread.sleep(1000);
        assertEquals(0, speaker.volume);

        facade.getZoneBridge().unmute(0);
        assertFalse(facade.isMuted(ZoneId.ZONE_0));
        assertTrue(waitFor(() -> speaker.volume == 50));
    }
}
