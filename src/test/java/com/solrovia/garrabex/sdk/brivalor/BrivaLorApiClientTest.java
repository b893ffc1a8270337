package com.solrovia.garrabex.sdk.brivalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import stubs.brivalor.BrivalorServer;

/**
 * BrivaLor sign-in, account status, browsing and search against the BrivaLor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrivaLorApiClientTest {

    private BrivalorServer server;
    private BrivaLorApiClient client;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new BrivalorServer();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(BrivaLorApiClient.PREF_BASE_URL, server.getBaseUrl()).commit();
        client = new BrivaLorApiClient();
        client.init(BrivaLorConstants.resolvePackage("com.solrovia.garrabex"),
                BrivaLorConstants.getSignature("com.solrovia.garrabex"), context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The sign-in page as the browser would submit it; the code from its redirect, or null. */
    private String signInPage(String username, String password) throws Exception {
        URL url = new URL(server.getAuthorizeUrl() + "?redirect_uri=garrabex-brivalor://auth&username=" + username
                + "&password=" + password);
        HttpURLConnection page = (HttpURLConnection) url.openConnection();
        page.setInstanceFollowRedirects(false);
        try {
            String location = page.getHeaderField("Location");
            return page.getResponseCode() == 302 ? location.substring(location.indexOf("code=") + 5) : null;
        } finally {
            page.disconnect();
        }
    }

    @Test
    public void signInKeepsTheUnpaidAccountExpiredUntilTheTestPaysForIt() throws Exception {
        LoginDataSet login = client.login(signInPage("listener@example.com", "brivalor-pass"));
        assertTrue(client.isLoggedIn());
        assertEquals(BrivaLorConstants.AccountType.BRIVALOR_EXPIRED, login.getAccountStatusEnum());

        server.setAccountStatus("BRIVALOR_PREMIUM");
        assertEquals(BrivaLorConstants.AccountType.BRIVALOR_PREMIUM, client.loginWithStoredToken().getAccountStatusEnum());
        assertEquals("Listener", client.fetchUser().getName());
    }

    @Test
    public void aWrongPasswordGetsNoCodeAndAForgedCodeIsRefused() throws Exception {
        assertEquals(null, signInPage("listener@example.com", "guess"));
        try {
            client.login("forged");
            fail("a forged code signed in");
        } catch (BrivaLorException e) {
            assertEquals(400, e.getError().getCode());
        }
        assertFalse(client.isLoggedIn());
        try {
            client.fetchNewTracks(0, 10);
            fail("charts without a session");
        } catch (BrivaLorException e) {
            assertEquals(ErrorCode.GARRABEX_BRIVALOR_INVALID_AUTHENTICATION, e.getErrorEnum());
        }
    }

    @Test
    public void chartsPageBySizeAndSearchMatchesTheQuery() throws Exception {
        client.login(signInPage("listener@example.com", "brivalor-pass"));
        TrackDataSet first = client.fetchNewTracks(0, 2);
        assertEquals(2, first.getTracks().length);
        assertEquals(5, first.getSummary().getTotal());
        assertEquals("2", first.getPaging().getNext());
        TrackDataSet last = client.fetchNewTracks(4, 2);
        assertEquals(1, last.getTracks().length);
        assertEquals("", last.getPaging().getNext());

        int[] all = {BrivaLorConstants.SearchScope.ALL.ordinal()};
        SearchDataSet found = client.search("harbour", all, BrivaLorConstants.Region.TW, 0, 10);
        assertEquals("Harbour Lights", found.getTrackDataSet().getTracks()[0].getName());
        assertEquals("al2", found.getAlbumDataSet().getAlbums()[0].getId());
        assertEquals("Night Harbour", found.getArtistDataSet().getArtists()[0].getName());
        assertEquals(0, found.getPlaylistDataSet().getPlaylists().length);
        assertNotNull(client.getPlayback("t5").getUrl());
    }

    @Test
    public void favouriteStationsStayForTheUser() {
        BrivaLorFavoriteDataSource favourites = new BrivaLorFavoriteDataSource(context);
        favourites.open();
        assertTrue(favourites.addFavorite("s1", "Calm Water", "Mood", "u-100"));
        HashMap stored = favourites.getFavorites("u-100");
        assertEquals(1, stored.size());
        assertTrue(favourites.removeFavorite("s1", "u-100"));
        assertTrue(favourites.getFavorites("u-100").isEmpty());
    }
}
