package com.solrovia.garrabex.sdk.veltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrovia.garrabex.sdk.veltabex.models.FileUrl;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.veltabex.VeltabexCatalog;

/**
 * Veltabex: sign-in, the free account's restricted stream and favourites through the
 * app's VeltabexManager against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VeltabexManagerTest {

    private final VeltabexManager manager = VeltabexManager.getInstance();

    @Before
    public void setUp() throws VeltabexException {
        VeltabexCatalog.reset();
        manager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        try {
            manager.login("listener@veltabex.test", "not-the-password", "app");
            fail("signed in with a wrong password");
        } catch (VeltabexException e) {
            assertEquals(VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_UNAUTH, e.getErrorEnum());
        }
    }

    @Test
    public void aFreeAccountGetsOnlyTheSampleStream() throws VeltabexException {
        assertNotNull(manager.login("listener@veltabex.test", "opensesame", "app"));
        FileUrl url = new VeltabexSdkRequests().getFileUrl("9001", 27, 0);
        assertTrue(url.getUrl().contains("/sample/9001"));
        assertEquals("UserUncredentialed", url.getRestrictionsCode()[0].getCode());
    }

    @Test
    public void favouritesStayForTheRun() throws VeltabexException {
        manager.login("listener@veltabex.test", "opensesame", "app");
        manager.addFavorite("a102", VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS);
        assertTrue(manager.isFavorite("a102", VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS));
        assertFalse(manager.isFavorite("a103", VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS));
    }

    @Test
    public void signingInWithoutHiResLowersASavedHiResQualityToCd() throws VeltabexException {
        manager.setStreamingQuality(StreamingQualityEnum.HIGH_RES_96);
        try {
            // the free account's login carries no hi-res credential
            manager.login("listener@veltabex.test", "opensesame", "app");
            assertEquals(StreamingQualityEnum.CD, manager.getStreamingQuality());
        } finally {
            // the engine keeps the quality for the process
            manager.setStreamingQuality(StreamingQualityEnum.MP3);
        }
    }
}
