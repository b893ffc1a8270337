package app.stereo.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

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
 * carry, and rename it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StereoLoadersTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void pairTwoSpeakersAndRenameThePair() throws Exception {
        assertTrue(waitFor(() -> speakers.discovered("Kitchen") != null && speakers.discovered("Den") != null));

        assertEquals(Boolean.TRUE, new StereoCreateLoader(RuntimeEnvironment.getApplication(), "Living pair",
                speakers.discovered("Kitchen"), speakers.discovered("Den")).loadInBackground());
        assertTrue(waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Living pair")
                && SimulatedSpeakers.byName("Den").groups.contains("Living pair")));

        DeviceGroup pair = speakers.discovered("Kitchen");
        assertEquals(Boolean.TRUE, new StereoRenameLoader(RuntimeEnvironment.getApplication(), "Lounge", pair).loadInBackground());
        assertTrue(waitFor(() -> speakers.discovered("Lounge") != null));
        assertEquals("Lounge", SimulatedSpeakers.byId(pair.getPairedHostId()).name);
    }
}

