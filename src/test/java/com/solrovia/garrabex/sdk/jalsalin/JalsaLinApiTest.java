package com.solrovia.garrabex.sdk.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.jalsalin.JalsaLinApiServer;

/**
 * JalsaLin's client against the HTTP stand-in of the service: sign-in, device activation, live
 * radio browsing, search, favourites and the subscription check on playlist editing.
 */
@RunWith(RobolectricTestRunner.class)
public class JalsaLinApiTest {

    private JalsaLinApiServer server;
    private JalsaLinApi api;

    @Before
    public void setUp() throws Exception {
        server = new JalsaLinApiServer();
        System.setProperty("garrabex.jalsalin.api_url", server.getBaseUrl());
        api = new JalsaLinApi();
        api.init("client-1", "Phone", "Robolectric");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            api.login("listener@example.com", "wrong");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JalsaLinException);
            assertEquals(JalsaLinErrorCode.JALSALIN_INVALID_PASSWORD, ((JalsaLinException) e).getJalsaLinErrorEnum());
        }
        assertFalse(api.isLoggedIn());
    }

    @Test
    public void signInByEmailThenFavouriteAStationFoundBySearch() {
        Login login = api.login("listener@example.com", "radio-pass-1");
        assertNull(login.getErrors());
        assertTrue(api.isLoggedIn());
        SearchSuperSet found = api.search("rock", "0", "10", "", "US", 10, true, true, true, true, true, true, true, true, true, true, true);
        assertEquals(3, found.getTotalStations());
        int stationId = found.getStations()[0].getStationId();
        assertTrue(api.addFavoriteStation(String.valueOf(stationId), found.getStations()[0].getName(), FavoriteStationType.LR.getValue()));
        FavoriteStation[] favourites = api.getFavoriteStations(0, 10);
        assertEquals(1, favourites.length);
        assertEquals(String.valueOf(stationId), favourites[0].getId());
    }

    @Test
    public void signInByActivationCode() {
        CodeDataSet code = api.getActivationCode("device-9", "YOUR_HOST_NAME");
        assertFalse(api.getDeviceProfile("device-9", "YOUR_HOST_NAME").isSuccess());
        server.activate(code.getCode());
        assertTrue(api.getDeviceProfile("device-9", "YOUR_HOST_NAME").isSuccess());
        assertTrue(api.isLoggedIn());
    }

    @Test
    public void liveStationsByGenrePageByOffsetAndCount() {
        LiveStationDataSet rock = api.getLiveStations(1, 1, null, "1", null, null, null, "US", null, false, null);
        assertEquals(1, rock.getLivestations().length);
        assertEquals("Lake Rock", rock.getLivestations()[0].getName());
        assertTrue(rock.getLivestations()[0].getHlsStream().endsWith("/stream/live/5004.m3u8"));
    }

    @Test
    public void freeAccountCannotEditPlaylists() {
        api.login("listener@example.com", "radio-pass-1");
        assertEquals(0, api.getUserSubscription("app", "1.0", "US", null, null, "Android", null, null, null, null)
                .getSubscription().getEntilements().length);
        try {
            api.addTracksToPlaylist("pl-1", new int[]{403});
            fail();
        } catch (Exception e) {
            assertEquals(JalsaLinErrorCode.JALSALIN_ACCESS_DENIED, ((JalsaLinException) e).getJalsaLinErrorEnum());
        }
        server.setSubscribed(true);
        assertEquals(3, api.addTracksToPlaylist("pl-1", new int[]{403}).getTrackIds().length);
    }
}
