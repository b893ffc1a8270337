package com.solrovia.garrabex.sdk.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.ContentType2;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import menu.TrackMenuCallbacks;
import playback.PlayTrackTask;
import stubs.speakers.SimulatedSpeakers;
import stubs.tidal.ShadowGarraBexTidalSDKJNI;
import stubs.tidal.TidalSignInServer;

/**
 * Tidal (job 28): after the web sign-in, a searched track plays on the zone's speaker through
 * TidalApi, the Tidal session and the shared play queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TidalZonePlaybackTest {

    private TidalSignInServer signIn;
    private GarraBexController controller;
    private final PlayerFacade facade = PlayerFacade.getInstance();
    private TidalApi api;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexTidalSDKJNI.reset();
        signIn = new TidalSignInServer();
        TidalConstants.loginUrl = signIn.getBaseUrl();
        System.setProperty("garrabex.tidal.images_url", "http://127.0.0.1:1/images/");
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), facade.getZoneBridge(), false, -1, -1, -1);
        facade.initialize(RuntimeEnvironment.getApplication(), new ArrayList());
        assertTrue(waitFor(() -> livingRoom() != null));
        controller.pairWithGarraBex(livingRoom(), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
        api = TidalApi.getInstance();
        api.initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
    }

    @After
    public void tearDown() {
        api.clearSession(true);
        facade.releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
        signIn.stop();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private DeviceGroup livingRoom() {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if ("Living Room".equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    /** The page's form as the web view submits it; the code from the redirect it answers. */
    private void signInOnPage() throws Exception {
        String authUrl = api.getAuthUrl(Brand.SOLROVIA);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : authUrl.substring(authUrl.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv[1]);
        }
        form.put("username", "tidal.listener@example.org");
        form.put("password", "stand-in-tidal-1");
        HttpURLConnection c = (HttpURLConnection) new URL(signIn.getBaseUrl() + "/authorize").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(TidalSignInServer.formBody(form).getBytes(StandardCharsets.UTF_8));
        }
        String redirect = c.getHeaderField("Location");
        String verifier = api.getSessionToken();
        api.clearSession();
        api.login(redirect.substring(redirect.indexOf('=') + 1, redirect.indexOf('&')), verifier);
    }

    @Test
    public void aSearchedTrackPlaysOnTheZonesSpeaker() throws Exception {
        signInOnPage();
        TrackResultSet found = api.searchTracks("portishead", 0, 20);
        assertEquals(PlaybackError.NO_ERROR, api.playTracks(new ArrayList<>(Arrays.asList(found.getTracks())), 1, ZoneId.ZONE_0));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals(found.getTracks()[1].getTitle(), speaker.nowPlayingTitle);
    }

    @Test
    public void aTappedTrackPlaysThroughThePlayTask() throws Exception {
        signInOnPage();
        TrackResultSet found = api.searchTracks("portishead", 0, 20);
        final boolean[] finished = {false};
        new PlayTrackTask(new ArrayList<>(Arrays.asList(found.getTracks())), "portishead", "portishead", "",
                ContentType2.SEARCH, false, LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()),
                new TrackMenuCallbacks() {
                    @Override
                    public void onPlayTaskFinished() {
                        finished[0] = true;
                    }

                    @Override
                    public void onRefreshRequested() {
                    }
                }).execute(0);

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && finished[0]));
        assertEquals(found.getTracks()[0].getTitle(), speaker.nowPlayingTitle);
    }
}
