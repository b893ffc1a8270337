package com.solrovia.garrabex.sdk.ixsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.Context;
import android.preference.PreferenceManager;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ixsavex.IxsaVexServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * IxsaVex: after sign-in, a mix plays on the zone's speaker through the sound machine
 * client and the shared player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IxsaVexZonePlaybackTest {

    private IxsaVexServer server;
    private GarraBexController controller;

    @Before
    public void setUp() throws Exception {
        server = new IxsaVexServer();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(IxsaVexApi.PREF_BASE_URL, server.getBaseUrl()).commit();
        controller = SpeakerTestSetup.startZone();
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stopZone(controller);
        server.stop();
    }

    @Test
    public void aMixPlaysOnTheZonesSpeaker() throws Exception {
        IxsaVex ixsaVex = IxsaVex.getInstance();
        ixsaVex.init(RuntimeEnvironment.getApplication());
        ixsaVex.login("sleeper@example.com", "ixsavex-pass");
        Mix mix = ixsaVex.getMixes().getMixes()[0];

        assertEquals(PlaybackError.NO_ERROR, ixsaVex.play(mix, PlayerContentType.MIX, ZoneId.ZONE_0));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Heavy Rain", speaker.nowPlayingTitle);
        assertEquals("Deep Sleep Mix", ixsaVex.getStationName());
    }
}
