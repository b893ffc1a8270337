package com.solrovia.garrabex.sdk.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.jalsalin.JalsaLinApiServer;

/**
 * JalsaLin's manager (the SDK facade the screens use) against the HTTP stand-in: sign-in and its
 * subscription check, search, favourites and the live station cache by genre.
 */
@RunWith(RobolectricTestRunner.class)
public class JalsaLinManagerTest {

    private JalsaLinApiServer server;
    private JalsaLinManager manager;

    @Before
    public void setUp() throws Exception {
        server = new JalsaLinApiServer();
        System.setProperty("garrabex.jalsalin.api_url", server.getBaseUrl());
        manager = JalsaLinManager.getInstance();
        // The manager and its session live for the whole run: start each test signed out.
        manager.clearSessionData();
        manager.initialize(RuntimeEnvironment.getApplication(), "client-1", "Phone", "Robolectric");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInRefusesWrongPasswordAndFreeAccountLacksPlaylistEntitlements() {
        try {
            manager.login("listener@example.com", "not-the-password");
            fail();
        } catch (Exception e) {
            assertEquals(JalsaLinErrorCode.JALSALIN_INVALID_PASSWORD, ((JalsaLinException) e).getJalsaLinErrorEnum());
        }
        assertFalse(manager.isAuthenticated());
        manager.login("listener@example.com", "radio-pass-1");
        assertTrue(manager.isAuthenticated());
        assertFalse(manager.isRegistered());
        // Only the test's own call makes the account a subscriber; the next sign-in reads it.
        server.setSubscribed(true);
        manager.login("listener@example.com", "radio-pass-1");
        assertTrue(manager.isRegistered());
    }

    @Test
    public void searchThenFavouriteStaysFavourite() {
        manager.login("listener@example.com", "radio-pass-1");
        SearchSuperSet found = manager.search("jazz", "0", "10", "", 10, true, true, true, true, true, true, true, true, true, true, true);
        assertEquals(1, found.getTotalStations());
        String stationId = String.valueOf(found.getStations()[0].getStationId());
        assertTrue(manager.startPlayback(stationId, found.getStations()[0].getName(), FavoriteStationType.LR));
        assertTrue(manager.isStationSaved(stationId));
        assertEquals(stationId, manager.getFavoriteStations(0, 10)[0].getId());
    }

    @Test
    public void liveStationsOfAGenreComeFromTheLocalCache() throws Exception {
        LiveStationDataSet rock = manager.loadLiveStations(RuntimeEnvironment.getApplication(), null, 1);
        assertEquals(3, rock.getLivestations().length);
        assertEquals("Hill Country Rock", rock.getLivestations()[0].getName());
    }

    @Test
    public void subscriberRenamesPlaylistKeepingItsTracksAndRemovesOne() {
        manager.login("listener@example.com", "radio-pass-1");
        try {
            manager.renamePlaylist("pl-1", "Night Drive");
            fail();
        } catch (JalsaLinException e) {
            // editing needs a subscription
        }
        server.setSubscribed(true);
        manager.login("listener@example.com", "radio-pass-1");
        assertEquals("7001", manager.getProfileId());
        CuratedPlaylists renamed = manager.renamePlaylist("pl-1", "Night Drive");
        assertEquals(2, renamed.getTrackIds().length);
        assertTrue(manager.deletePlaylistTracks("pl-1", new String[]{"401"}));
        assertEquals(402, manager.getCuratedPlaylistsByUser(7001, "pl-1").getTrackIds()[0]);
    }
}
