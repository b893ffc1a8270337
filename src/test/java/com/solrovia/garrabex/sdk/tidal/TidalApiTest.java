package com.solrovia.garrabex.sdk.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.robolectric.RuntimeEnvironment;

import com.solrovia.garrabex.sdk.controller.Brand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.tidal.ShadowGarraBexTidalSDKJNI;
import stubs.tidal.TidalSignInServer;

/**
 * Tidal through the app's client (TidalApi / TidalSingleton) against the library stand-in and
 * the sign-in page stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalApiTest {

    private TidalSignInServer signIn;
    private TidalApi api;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexTidalSDKJNI.reset();
        signIn = new TidalSignInServer();
        TidalConstants.loginUrl = signIn.getBaseUrl();
        System.setProperty("garrabex.tidal.images_url", "http://127.0.0.1:1/images/");
        api = TidalApi.getInstance();
        api.initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
    }

    @After
    public void tearDown() {
        api.clearSession(true);
        signIn.stop();
    }

    /** What the web view does: the user logs in on the page, which redirects with a code. */
    private String signInOnPage(String user, String password) throws Exception {
        String authUrl = api.getAuthUrl(Brand.SOLROVIA);
        assertTrue(authUrl.startsWith(signIn.getBaseUrl() + "/authorize?"));
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : authUrl.substring(authUrl.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv[1]);
        }
        form.put("username", user);
        form.put("password", password);
        HttpURLConnection c = (HttpURLConnection) new URL(signIn.getBaseUrl() + "/authorize").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(TidalSignInServer.formBody(form).getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    private void signInAsCatalogAccount() throws Exception {
        String redirect = signInOnPage("tidal.listener@example.org", "stand-in-tidal-1");
        assertTrue(redirect.startsWith("example://redirect.example/tidal/?code="));
        String code = redirect.substring(redirect.indexOf('=') + 1, redirect.indexOf('&'));
        String verifier = api.getSessionToken();
        api.clearSession();
        api.login(code, verifier);
    }

    @Test
    public void webSignInLogsInAndFreeAccountStaysFree() throws Exception {
        signInAsCatalogAccount();
        assertTrue(api.isLoggedIn());
        assertEquals("tidal.listener@example.org", api.getUsername());
        assertEquals(TidalSoundQuality.LOW, api.getMaxSoundQuality());
        assertFalse(api.setStreamQuality(TidalSoundQuality.LOSSLESS, false));
    }

    @Test
    public void wrongPasswordGetsNoCode() throws Exception {
        assertEquals(null, signInOnPage("tidal.listener@example.org", "wrong"));
        try {
            api.login("never-issued", "verifier");
            fail();
        } catch (TidalException e) {
            assertEquals(TidalResult.GARRABEX_TIDAL_INVALID_CREDENTIALS, e.getErrorEnum());
        }
        assertFalse(api.isLoggedIn());
    }

    @Test
    public void searchMatchesAndPagesHonourOffset() throws Exception {
        signInAsCatalogAccount();
        TrackResultSet all = api.searchTracks("portishead", 0, 20);
        assertEquals(2, all.getTotalNumberOfItems());
        TrackResultSet second = api.searchTracks("portishead", 1, 1);
        assertEquals(1, second.getTracks().length);
        assertEquals(all.getTracks()[1].getId(), second.getTracks()[0].getId());
    }

    @Test
    public void favouritesChangeForTheRun() throws Exception {
        signInAsCatalogAccount();
        assertFalse(api.isFavoriteTrack(1003));
        assertTrue(api.addFavoriteTrack(1003));
        assertTrue(api.isFavoriteTrack(1003));
        assertEquals(2, api.getFavoriteTracks(SortOrder.ASC, TidalSortField.NAME, SortDirectionEnum.ALL, 0, 50).getTotalNumberOfItems());
        assertTrue(api.removeFavoriteTrack(1003));
        assertFalse(api.isFavoriteTrack(1003));
    }

    @Test
    public void playlistEditNeedsTheCurrentETag() throws Exception {
        signInAsCatalogAccount();
        Playlist created = api.createPlaylist("Late Night", "");
        assertNotNull(created);
        String eTag = api.addTrackToPlaylist(created.getUuid(), 1006, 0, created.getETag());
        assertEquals(1, api.getPlaylistTracks(created.getUuid(), SortOrder.ASC, TidalSortField.INDEX, 0, 50).getTracks().length);
        try {
            api.addTrackToPlaylist(created.getUuid(), 1007, 0, created.getETag());
            fail();
        } catch (TidalException e) {
            assertEquals(TidalResult.GARRABEX_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION, e.getErrorEnum());
        }
        assertNotNull(api.addTrackToPlaylist(created.getUuid(), 1007, 0, eTag));
    }
}
