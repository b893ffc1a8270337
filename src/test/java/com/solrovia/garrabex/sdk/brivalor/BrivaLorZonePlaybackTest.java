package com.solrovia.garrabex.sdk.brivalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.brivalor.BrivalorServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * BrivaLor (job 35): after sign-in, the chart's tracks play on the zone's speaker through the
 * BrivaLor manager and the shared play queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrivaLorZonePlaybackTest {

    private BrivalorServer server;
    private GarraBexController controller;
    private final PlayerFacade facade = PlayerFacade.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new BrivalorServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BrivaLorApiClient.PREF_BASE_URL, server.getBaseUrl()).commit();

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
    }

    @After
    public void tearDown() {
        facade.releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
        server.stop();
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

    /** The sign-in page as the browser would submit it; the code from its redirect. */
    private String signInCode() throws Exception {
        URL url = new URL(server.getAuthorizeUrl()
                + "?redirect_uri=garrabex-brivalor://auth&username=listener@example.com&password=brivalor-pass");
        HttpURLConnection page = (HttpURLConnection) url.openConnection();
        page.setInstanceFollowRedirects(false);
        try {
            String location = page.getHeaderField("Location");
            return location.substring(location.indexOf("code=") + 5);
        } finally {
            page.disconnect();
        }
    }

    @Test
    public void theChartsFirstTrackPlaysOnTheZonesSpeaker() throws Exception {
        BrivalorManager brivalor = BrivalorManager.getInstance();
        brivalor.initialize(RuntimeEnvironment.getApplication(), "com.solrovia.garrabex");
        brivalor.loginWithToken(signInCode());

        TrackDataSet charts = brivalor.getChartTracks(2, 0);
        assertEquals(2, charts.getTracks().length);
        String first = charts.getTracks()[0].getName();

        PlaybackError error = brivalor.playTracks(new ArrayList(Arrays.asList(charts.getTracks())), 0, false, ZoneId.ZONE_0, false);
        assertEquals(PlaybackError.NO_ERROR, error);

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals(first, speaker.nowPlayingTitle);
    }
}
