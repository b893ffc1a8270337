package app.setup3;

import static org.junit.Assert.assertEquals;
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

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 12 (home theater set up): the setup state the home-theater screens share picks the next step from the chosen
 * layout and the speakers the controller discovered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeTheaterSetupStepTest {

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

    private DeviceGroup discovered(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
                if (name.equals(((DeviceGroup) o).getName())) {
                    return (DeviceGroup) o;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void subwooferAndSurroundLayoutsMoveOnOnceTheirSpeakersAreOnline() throws Exception {
        DeviceGroup kitchen = discovered("Kitchen");
        DeviceGroup den = discovered("Den");
        assertTrue(kitchen != null && den != null && kitchen.isOnline());

        SetupState state = new SetupState();
        state.setSetupType(SetupType.SOUNDBAR_WITH_SUBWOOFER_SETUP);
        assertEquals(5, state.getSetupStep());
        state.setSubwooferDevice(kitchen);
        state.updateSetupStep();
        assertEquals(6, state.getSetupStep());

        SetupState surround = new SetupState();
        surround.setLeftSurround(kitchen);
        surround.setSetupType(SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP);
        assertEquals(0, surround.getSetupStep());
        surround.setRightSurround(den);
        surround.updateSetupStep();
        assertEquals(2, surround.getSetupStep());
    }
}
