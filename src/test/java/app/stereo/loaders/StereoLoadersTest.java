package app.stereo.loaders;

import static org.junit.Assert.assertEquals;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 10 (stereo pair): the stereo screens' loaders make a pair of two speakers, which the simulated speakers
 * keep and announce as one pair; the pair is then renamed and its left and right swapped on the speakers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StereoLoadersTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void pairTwoSpeakersThenRenameAndSwitchThePair() throws Exception {
        assertEquals(Boolean.TRUE, new StereoCreateLoader(RuntimeEnvironment.getApplication(), "Living pair",
                speakers.awaitDiscovered("Kitchen"), speakers.awaitDiscovered("Den")).loadInBackground());
        DeviceGroup pair = speakers.awaitDiscovered("Living pair");
        assertEquals(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES, pair.getMode());

        assertEquals(Boolean.TRUE, new StereoRenameLoader(RuntimeEnvironment.getApplication(), "Lounge", pair).loadInBackground());
        assertEquals("Lounge", SimulatedSpeakers.byName("Den").stereoPair);

        assertEquals(Boolean.TRUE, new StereoSwitchLoader(RuntimeEnvironment.getApplication(), pair).loadInBackground());
        assertEquals("r", SimulatedSpeakers.byName("Kitchen").stereoSide);
        assertEquals("l", SimulatedSpeakers.byName("Den").stereoSide);
    }
}
