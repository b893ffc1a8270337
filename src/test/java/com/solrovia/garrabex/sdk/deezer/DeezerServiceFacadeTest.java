package com.solrovia.garrabex.sdk.deezer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Editorial;
import com.solrovia.garrabex.sdk.deezer.models.RadioCategory;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.deezer.DeezerApiServer;

/**
 * Deezer through the app's facade and client against the HTTP stand-in of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DeezerServiceFacadeTest {

    private DeezerApiServer server;
    private DeezerServiceFacade deezer;

    @Before
    public void setUp() throws Exception {
        server = new DeezerApiServer();
        System.setProperty("garrabex.deezer.api_url", server.getBaseUrl());
        deezer = DeezerServiceFacade.getInstance();
        deezer.initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInThenSearchAndFavourite() throws Exception {
        deezer.login("deezer.listener@example.org", "stand-in-deezer-1");
        assertTrue(deezer.isLoggedIn());
        TrackDataSet found = deezer.searchTracks("love", 0);
        assertEquals(1, found.getTotal());
        assertEquals("Digital Love", found.getTracks().get(0).getTitle());
        assertTrue(deezer.addFavorite(37, DeezerMediaType.TRACK));
        assertTrue(server.getLibrary("tracks").contains(37L));
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            deezer.login("deezer.listener@example.org", "wrong");
            fail();
        } catch (DeezerException e) {
            assertEquals(DeezerErrorCode.GARRABEX_DEEZER_INVALID_CREDENTIAL, e.getErrorEnum());
        }
        assertFalse(deezer.isLoggedIn());
    }

    @Test
    public void playlistTrackCheckWalksThePlaylist() throws Exception {
        deezer.login("deezer.listener@example.org", "stand-in-deezer-1");
        assertTrue(deezer.isTrackInPlaylist(33, 53));
        assertFalse(deezer.isTrackInPlaylist(31, 53));
    }

    @Test
    public void exploreAndRadioChannelsComeFromTheService() throws Exception {
        deezer.login("deezer.listener@example.org", "stand-in-deezer-1");
        List sections = deezer.getExploreItems();
        assertEquals("Electro", ((Editorial) sections.get(1)).getEditorialTitle());
        List categories = deezer.getQueue();
        RadioCategory electronic = (RadioCategory) categories.get(0);
        assertEquals("Electronic", electronic.getRadioCategoryTitle());
        assertEquals(2, electronic.getListOfRadios().size());
    }
}
