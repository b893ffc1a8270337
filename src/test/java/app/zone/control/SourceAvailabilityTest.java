package app.zone.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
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

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 6, picking a zone's music source: the source browser marks a service the zone cannot play
 * (SpeakerZoneUtils.isZoneAvailable). A zone with a paired speaker can play phone music; a zone
 * without one cannot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SourceAvailabilityTest {

    private GarraBexController controller;

    @Before
    public void setUp() throws Exception {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), PlayerFacade.getInstance().getZoneBridge(), false, -1, -1, -1);
        PlayerFacade.getInstance().initialize(RuntimeEnvironment.getApplication(), new ArrayList());
        assertTrue(waitFor(() -> speaker("Living Room") != null));
    }

    @After
    public void tearDown() {
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
    }

    @Test
    public void aServiceIsAvailableOnlyInAZoneWithASpeaker() throws Exception {
        ZoneMenuEntry music = new ZoneMenuEntry(ApplicationSingleton.MusicServiceType.MUSIC);
        assertFalse(SpeakerZoneUtils.isZoneAvailable(music, ZoneId.ZONE_0));

        controller.pairWithGarraBex(speaker("Living Room"), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));

        assertTrue(SpeakerZoneUtils.isZoneAvailable(music, ZoneId.ZONE_0));
        assertFalse(SpeakerZoneUtils.isZoneAvailable(music, ZoneId.ZONE_1));
    }

    private DeviceGroup speaker(String name) {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if (name.equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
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
}
