package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 5: a speaker is added to the zone of another through the link manager, which reports the
 * start and the end of the link, and blocks a second attempt for a while.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeakerLinkManagerTest {

    private GarraBexController controller;

    @Before
    public void setUp() {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), null, false, -1, -1, -1);
    }

    @After
    public void tearDown() {
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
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

    private DeviceGroup discovered(String name) {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if (name.equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    @Test
    public void aSpeakerJoinsTheZoneOfTheLivingRoom() throws Exception {
        assertTrue(waitFor(() -> discovered("Living Room") != null && discovered("Bedroom") != null));
        controller.pairWithGarraBex(discovered("Living Room"), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));

        final List<String> events = new ArrayList<>();
        SpeakerLinkManager links = new SpeakerLinkManager();
        DeviceGroup bedroom = discovered("Bedroom");
        links.connectDevice(bedroom, ZoneId.ZONE_0, new SpeakerLinkManager.LinkListener() {
            @Override
            public void onStarted(DeviceGroup device) {
                events.add("started " + device.getName());
            }

            @Override
            public void onFinished(DeviceGroup device) {
                events.add("finished " + device.getName());
            }
        });

        assertTrue(waitFor(() -> events.size() == 2));
        assertEquals("started Bedroom", events.get(0));
        assertEquals("finished Bedroom", events.get(1));
        assertEquals(SimulatedSpeakers.byName("Living Room").id, SimulatedSpeakers.byName("Bedroom").linkedTo);

        // A link attempt blocks another one for the same speaker for a while.
        links.markLinkAttempt(bedroom);
        assertFalse(links.isLinkAllowed(bedroom));
    }
}
