package com.solrovia.garrabex.sdk.ixsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.player.ContentType2;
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

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.ixsavex.IxsaVexServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * IxsaVex (job 38): after sign-in, a mix plays on the zone's speaker through the sound machine
 * client and the shared player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IxsaVexZonePlaybackTest {

    private IxsaVexServer server;
    private GarraBexController controller;
    private final PlayerFacade facade = PlayerFacade.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new IxsaVexServer();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(IxsaVexApi.PREF_BASE_URL, server.getBaseUrl()).commit();
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(context, facade.getZoneBridge(), false, -1, -1, -1);
        facade.initialize(context, new ArrayList());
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

    @Test
    public void aMixPlaysOnTheZonesSpeaker() throws Exception {
        IxsaVex ixsaVex = IxsaVex.getInstance();
        ixsaVex.init(RuntimeEnvironment.getApplication());
        ixsaVex.login("sleeper@example.com", "ixsavex-pass");
        Mix mix = ixsaVex.getMixes().getMixes()[0];

        assertEquals(PlaybackError.NO_ERROR, ixsaVex.play(mix, ContentType2.MIX, ZoneId.ZONE_0));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Heavy Rain", speaker.nowPlayingTitle);
        assertEquals("Deep Sleep Mix", ixsaVex.getStationName());
    }
}
