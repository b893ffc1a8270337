package app.speaker.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceGroup2;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 13 (speaker groups): the group screens' loaders create a group of two speakers and delete it, and the
 * simulated speakers carry the group while it exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeakerGroupLoadersTest {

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

    private DeviceGroup2 group(String name) {
        for (DeviceGroup2 group : controller.getGroups()) {
            if (name.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }

    @Test
    public void createAndDeleteAGroup() throws Exception {
        assertTrue(waitFor(() -> discovered("Kitchen") != null && discovered("Den") != null));

        Integer created = (Integer) new GroupMembershipLoader(RuntimeEnvironment.getApplication(), "Downstairs",
                Arrays.asList(discovered("Kitchen"), discovered("Den")), null).loadInBackground();
        assertEquals(Integer.valueOf(0), created);
        assertTrue(waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Downstairs")
                && SimulatedSpeakers.byName("Den").groups.contains("Downstairs")));

        assertEquals(Boolean.TRUE, new GroupDeleteLoader(RuntimeEnvironment.getApplication(), group("Downstairs")).loadInBackground());
        assertTrue(waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.isEmpty()));
        assertEquals(Collections.emptyList(), SimulatedSpeakers.byName("Den").groups);
    }
}
