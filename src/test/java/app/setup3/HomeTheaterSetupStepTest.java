package app.setup3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Home theater set up: the setup state the home-theater screens share picks the next step from the chosen
 * layout and the speakers the controller discovered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeTheaterSetupStepTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void subwooferAndSurroundLayoutsMoveOnOnceTheirSpeakersAreOnline() throws Exception {
        DeviceGroup kitchen = speakers.awaitDiscovered("Kitchen");
        DeviceGroup den = speakers.awaitDiscovered("Den");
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
