package com.solrovia.garrabex.sdk.brivalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.preference.PreferenceManager;

import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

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

    @Before
    public void setUp() throws Exception {
        server = new BrivalorServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BrivaLorApiClient.PREF_BASE_URL, server.getBaseUrl()).commit();

        controller = SpeakerTestSetup.startZone();
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stopZone(controller);
        server.stop();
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
