package com.solrovia.garrabex.sdk.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.rhapsody.models.FeedbackEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.rhapsody.ShadowGarraBexRhapsodySDKJNI;

/**
 * Rhapsody through the playback service that RhapsodyService forwards to, against the stand-in of its native SDK: sign-in and
 * the account's streaming right, search and browse, and a playlist and favourite that stay
 * changed.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyPlaybackServiceTest {

    private RhapsodyPlaybackService rhapsody;

    @Before
    public void setUp() {
        ShadowGarraBexRhapsodySDKJNI.reset();
        rhapsody = RhapsodyPlaybackService.getInstance();
        rhapsody.logout();
        rhapsody.initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            rhapsody.login("listener@rhapsody.test", "wrong");
            fail();
        } catch (RhapsodyException e) {
            assertEquals(RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_UNAUTH, e.getErrorEnum());
        }
        assertFalse(rhapsody.isLoggedIn());
    }

    @Test
    public void unpaidAccountCannotStreamUntilPaid() {
        rhapsody.login("listener@rhapsody.test", "opensesame");
        assertTrue(rhapsody.isLoggedIn());
        assertFalse(rhapsody.isSubscriptionActive());
        ArrayList<TrackData> album = new ArrayList<>(Arrays.asList(rhapsody.getAlbumTracks("alb.1", 10, 0).getTracks()));
        try {
            rhapsody.playTracks(album, 0, ZoneId.ZONE_0, false);
            fail();
        } catch (RhapsodyException e) {
            assertEquals(RhapsodyErrorEnum.GARRABEX_NAPSTER_REQ_ERROR_UNAUTH, e.getErrorEnum());
        }
        ShadowGarraBexRhapsodySDKJNI.setPaid(true);
        rhapsody.refreshAccount();
        assertTrue(rhapsody.isSubscriptionActive());
    }

    @Test
    public void searchFindsTheArtistAndBrowseListsGenres() {
        rhapsody.login("listener@rhapsody.test", "opensesame");
        SearchDataSet found = rhapsody.search("nora", TypeEnum.ARTIST, 10, 0);
        assertEquals("Nora Vale", found.getSearchData().getArtistData()[0].getName());
        assertEquals(3, rhapsody.getGenres("en").getGenreData().length);
    }

    @Test
    public void playlistAndFavouriteStayChanged() {
        rhapsody.login("listener@rhapsody.test", "opensesame");
        PlaylistDataSet created = rhapsody.createPlaylist("Evening");
        String playlistId = created.getPlaylistData()[0].getId();
        assertTrue(rhapsody.addTrackToPlaylist(playlistId, "tra.3"));
        assertEquals("tra.3", rhapsody.getPlaylistTracks(playlistId, 10, 0).getTracks()[0].getId());
        assertTrue(rhapsody.addFavoriteTrack("tra.6"));
        assertTrue(rhapsody.isTrackFavorite("tra.6"));
    }

    @Test
    public void thumbsAreKeptOnlyForTracksTheServiceAccepts() {
        rhapsody.login("listener@rhapsody.test", "opensesame");
        assertFalse(rhapsody.isRatingAvailable("sta.1"));
        assertTrue(rhapsody.rateTrack("tra.3", "sta.1", FeedbackEnum.THUMBS_UP));
        assertTrue(rhapsody.isTrackLiked("tra.3"));
        assertFalse(rhapsody.rateTrack("tra.none", "sta.1", FeedbackEnum.THUMBS_DOWN));
        assertFalse(rhapsody.isTrackDisliked("tra.none"));
    }
}
