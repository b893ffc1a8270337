package com.solrovia.garrabex.sdk.ixsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.sdk.ixsavex.models.MixDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaybackMetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.brametec.ItemType;
import stubs.ixsavex.IxsaVexServer;

/**
 * Sound machine sign-in, password reset and sign-out, stations and mixes, and the skip limit
 * against the IxsaVex stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IxsaVexApiTest {

    private IxsaVexServer server;
    private IxsaVexApi api;

    @Before
    public void setUp() throws Exception {
        server = new IxsaVexServer();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(IxsaVexApi.PREF_BASE_URL, server.getBaseUrl()).commit();
        IxsaVexApi.setContext(context);
        api = new IxsaVexApi();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aWrongPasswordIsRefusedAndSignOutEndsTheSession() throws Exception {
        try {
            api.login("sleeper@example.com", "wrong");
            fail("signed in with a wrong password");
        } catch (IxsaVexException e) {
            assertEquals(IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_INVALID_AUTH, e.getErrorEnum());
        }
        api.login("sleeper@example.com", "ixsavex-pass");
        assertEquals("Sleeper", api.getAccountDetails().getName());
        api.logout();
        try {
            api.getMixes();
            fail("mixes after sign-out");
        } catch (IxsaVexException e) {
            assertEquals(IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_INVALID_AUTH, e.getErrorEnum());
        }
    }

    @Test
    public void passwordResetOnlyForTheAccountsAddress() throws Exception {
        api.resetPassword("sleeper@example.com");
        assertEquals(1, server.getPasswordResets());
        try {
            api.resetPassword("nobody@example.com");
            fail("reset for an unknown address");
        } catch (IxsaVexException e) {
            assertEquals(IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_BAD_REQUEST, e.getErrorEnum());
        }
    }

    @Test
    public void stationsMixesAndTheSkipLimit() throws Exception {
        api.login("sleeper@example.com", "ixsavex-pass");
        assertEquals(3, api.getPlaylists().getPlaylists().length);
        assertEquals(2, api.getPlaylistPage("g1", null).getPlaylists().length);
        MixDataSet mixes = api.getMixes();
        assertEquals("Deep Sleep Mix", mixes.getMixes()[0].getName());
        assertEquals("Bedtime Schedule", api.getMixPage().getMixes()[0].getName());

        PlaybackMetaData first = api.getMetaData("mx1", ItemType.MIX);
        PlaybackMetaData second = api.getMetaData("mx1", ItemType.MIX);
        assertEquals("so2", first.getId());
        assertEquals("so4", second.getId());
        assertNotEquals(first.getPlayInstanceAccessKey(), second.getPlayInstanceAccessKey());

        for (int i = 0; i < 3; i++) {
            assertTrue(api.canSkip());
            api.getTrackIndex(first.getPlayInstanceAccessKey());
        }
        assertFalse(api.canSkip());
        try {
            api.getTrackIndex(second.getPlayInstanceAccessKey());
            fail("skipped past the limit");
        } catch (IxsaVexException e) {
            assertEquals(IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SKIP_LIMIT_REACHED, e.getErrorEnum());
        }
    }

    @Test
    public void likesToggleAndStayForTheRun() throws Exception {
        api.login("sleeper@example.com", "ixsavex-pass");
        assertEquals(1, api.getLikeStatus("so1").getStatus());
        assertTrue(api.getMetaData("so1", ItemType.SONG).isLike());
        assertEquals(0, api.getLikeStatus("so1").getStatus());
        api.deleteStation("st2");
        assertEquals(2, api.getPlaylists().getPlaylists().length);
    }
}
