package com.solrovia.garrabex.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The player facade as the services use it: registering a service's player for a zone, asking
 * it through the reserved commands whether a skip may go ahead, and the zone checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerFacadeTest {

    private static final String KEY = "fe23ht2207d99r74oif169a5fwz035h634g65q64";

    /** A service whose next check answers what the test sets. */
    private static class Service implements PlayerCore, PlayerEventListener {
        PlaybackResult next = PlayerComponents.queue;
        final List<PlayerEvent> events = new ArrayList<>();

        public boolean requestPlay(MediaSource s, boolean q, ZoneId z) { return true; }
        public void release() { }
        public PlaybackResult prepare(MediaSource s, boolean q, ZoneId z) { return next; }
        public boolean requestPause(MediaSource s, boolean f, ZoneId z) { return true; }
        public void stopAll() { }
        public boolean isReady(MediaSource s, ZoneId z) { return true; }
        public PlaybackResult getPlaybackStatus(MediaSource s, ZoneId z) { return PlayerComponents.registry; }
        public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) { events.add(event); }
    }

    private final PlayerFacade facade = PlayerFacade.getInstance();
    private final Service service = new Service();

    @After
    public void tearDown() {
        facade.releaseZone(ZoneId.ZONE_1);
    }

    @Test
    public void registeredServiceDecidesWhetherTheZoneMaySkip() {
        assertEquals(1, facade.sendCommand(ZoneId.ZONE_1, 3917398, service));
        // A registered service has a say only while the zone plays a source.
        facade.sendMetadataWithId(ZoneId.ZONE_1, "Digital Love", "Daft Punk", MediaSource.TIDAL_MEDIA, null);

        assertTrue(facade.dispatchCommand(391802, KEY, ZoneId.ZONE_1, Boolean.TRUE) instanceof PlayerQueue);
        assertTrue(facade.isReadyToSkipTracks(ZoneId.ZONE_1));
        assertSame(PlayerComponents.registry, facade.dispatchCommand(391803, KEY, ZoneId.ZONE_1));

        service.next = PlayerComponents.events;
        assertTrue(facade.dispatchCommand(391802, KEY, ZoneId.ZONE_1, Boolean.TRUE) instanceof PlayerEvents);
        assertFalse(facade.isReadyToSkipTracks(ZoneId.ZONE_1));
    }

    @Test
    public void reservedCommandsNeedTheKeyAndAUserZone() {
        facade.sendCommand(ZoneId.ZONE_1, 3917398, service);
        assertNull(facade.dispatchCommand(391802, "wrong", ZoneId.ZONE_1, Boolean.TRUE));
        assertNull(facade.dispatchCommand(391802, KEY, ZoneId.ZONE_1));
        assertSame(PlayerComponents.stats, facade.dispatchCommand(391802, KEY, ZoneId.REAR_CHANNEL_ZONE, Boolean.TRUE));
        assertEquals(-1, facade.sendCommand(ZoneId.REAR_CHANNEL_ZONE, 3917398, service));
    }

    @Test
    public void trackChangeReachesTheZoneAndItsListeners() {
        facade.registerZoneListener(service, ZoneId.ZONE_1);
        SongInfo song = new SongInfo("http://127.0.0.1/track", "Digital Love", "Daft Punk", "Discovery", null);

        facade.sendCommand(ZoneId.ZONE_1, 9932694, song, MediaSource.DEEZER_TRACK);

        assertEquals("Digital Love", facade.getTitle(ZoneId.ZONE_1));
        assertEquals(MediaSource.DEEZER_TRACK, facade.getMediaSource(ZoneId.ZONE_1));
        assertTrue(service.events.contains(PlayerEvent.PLAY_STARTED));

        // The service stops: the zone is cleared.
        facade.sendCommand(ZoneId.ZONE_1, 9932680);
        assertNull(facade.getTitle(ZoneId.ZONE_1));
        assertEquals(MediaSource.NO_MUSIC_SOURCE, facade.getSource(ZoneId.ZONE_1));
    }

    @Test
    public void encodingComplexityStaysWithinOneToTen() {
        facade.setProperty(391811, KEY, 7);
        assertEquals(7, facade.getProperty(391812, KEY));
        facade.setProperty(391811, KEY, 11);
        assertEquals(7, facade.getProperty(391812, KEY));
    }
}
