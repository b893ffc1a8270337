package com.solrovia.garrabex.sdk.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.SignInPage;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import stubs.amazon.AmazonMusicServer;

/**
 * Amazon Music sign-in through Login with Amazon, browse, search, rating and playback reports
 * against the Amazon Music stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmazonMusicClientTest {

    private AmazonMusicServer server;
    private AmazonMusicClient client;
    private AmazonAuthorizationManager authManager;

    @Before
    public void setUp() throws Exception {
        server = new AmazonMusicServer();
        Context context = RuntimeEnvironment.getApplication();
        authManager = new AmazonAuthorizationManager(context, Bundle.EMPTY);
        client = new AmazonMusicClient();
        client.initialize(server.getBaseUrl(), StreamingQualityEnum.HD.ordinal());
    }

    @After
    public void tearDown() {
        SignInPage.signOut();
        server.stop();
    }

    /** Signs in on the Login with Amazon page and returns the token the SDK then hands out. */
    private String signIn(String email, String password, AtomicReference<AuthError> failure) {
        authManager.authorize(new String[]{"amazon_music:access", "profile"}, Bundle.EMPTY, new AuthorizationListener() {
            @Override
            public void onSuccess(Bundle response) {
            }

            @Override
            public void onError(AuthError error) {
                failure.set(error);
            }

            @Override
            public void onCancel(Bundle cause) {
            }
        });
        SignInPage.submit(email, password);
        AtomicReference<String> token = new AtomicReference<>();
        authManager.getToken(new String[]{"amazon_music:access"}, new APIListener() {
            @Override
            public void onSuccess(Bundle response) {
                token.set(response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val));
            }

            @Override
            public void onError(AuthError error) {
                failure.set(error);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return token.get();
    }

    @Test
    public void aWrongPasswordGivesNoTokenAndTheServiceRefusesBrowsing() {
        AtomicReference<AuthError> failure = new AtomicReference<>();
        assertNull(signIn("amazon.listener@example.com", "guess", failure));
        assertEquals(AuthError.ERROR_TYPE.ERROR_INVALID_GRANT, failure.get().getType());
        try {
            client.browse("", "", "");
            fail("browsed without a token");
        } catch (AmazonException e) {
            assertEquals(AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED, e.getErrorEnum());
        }
    }

    @Test
    public void signedInUserBrowsesPagesAndSearches() throws Exception {
        String token = signIn("amazon.listener@example.com", "amazon-pass", new AtomicReference<>());
        assertTrue(client.setAccessToken(token));
        assertTrue(client.hasValidSession());

        BrowseSuperSet root = client.browse("", "", "");
        ItemDescription[] items = root.getNodeDescription().getItems().getItemsList();
        assertEquals(2, items.length);
        assertEquals("nodes/playlists", items[0].getNavigationNodeSummary().getBrowsePath());
        assertNotNull(root.getNodeDescription().getNextPage());
        assertEquals("My Music", client.browse(root.getNodeDescription().getNextPage(), "", "")
                .getNodeDescription().getItems().getItemsList()[0].getItemLabel());

        BrowseSuperSet found = client.browse("search/?keywords=jazz", "", "");
        assertEquals("Rainy Day Jazz", found.getNodeDescription().getItems().getItemsList()[0].getItemLabel());
        assertEquals("Jazz Radio", found.getNodeDescription().getItems().getItemsList()[1].getItemLabel());

        TrackInstance[] tracks = client.browse("chunks/jazz", "Rainy Day Jazz", "").getTrackChunkDesc().getTrackInstances().getInstanceList();
        assertEquals(3, tracks.length);
        assertEquals(StreamingQualityEnum.ULTRA_HD_48KHz, tracks[1].getTrackDefinition().getStreamingQualityEnumFromBitDepthAndSampleRate());
        assertEquals(StreamingQualityEnum.STANDARD, tracks[2].getTrackDefinition().getStreamingQualityEnumFromBitDepthAndSampleRate());
    }

    @Test
    public void ratingsAndPlaybackReportsReachTheService() throws Exception {
        client.setAccessToken(signIn("amazon.listener@example.com", "amazon-pass", new AtomicReference<>()));
        TrackRatingResponse down = client.rateTrack(ThumbsRating.THUMBS_DOWN.ordinal(), "12000", "2026-12-16T04:00:00.000Z", "tracks/tr3/rating");
        assertTrue(down.getShouldSkip());
        assertFalse(client.rateTrack(ThumbsRating.THUMBS_UP.ordinal(), "0", "2026-12-16T04:00:00.000Z", "tracks/tr4/rating").getShouldSkip());
        assertEquals("thumbs_down", server.getRatings().get("tr3"));
        assertEquals("thumbs_up", server.getRatings().get("tr4"));

        PlaybackEventReport report = client.reportPlaybackEvent(PlaybackEventType.START.getValue(), "0", "2026-12-16T04:00:00.000Z",
                PlaybackReason.values()[0].getValue(), "tracks/tr3", "/events/tr3", "1800");
        assertTrue(report.getResponse());
        assertEquals(1, server.getReports().size());
    }
}
