package alexa;

import static org.junit.Assert.assertEquals;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.speakers.SimulatedSpeakers;

/**
 * Voice-assistant setup (job 24): the chosen locale and a skipped setup are kept by the speaker (the
 * sounds screen runs from Settings in AlexaSignInTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSoundsFragmentTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void theChosenLocaleIsKeptByTheSpeaker() throws Exception {
        DeviceGroup kitchen = speakers.awaitDiscovered("Kitchen");
        assertEquals(Boolean.TRUE, new alexa.loader.AlexaSetLocaleAsyncTaskLoader(RuntimeEnvironment.getApplication(), kitchen, -1, "de-DE").loadInBackground());
        assertEquals("de-DE", SimulatedSpeakers.byName("Kitchen").settings.get("locale"));
        assertEquals("de-DE", new alexa.loader.AlexaGetLocaleAsyncTaskLoader(RuntimeEnvironment.getApplication(), kitchen, -1).loadInBackground());
    }

    @Test
    public void skippingSetupReachesTheSpeakersNotSignedIn() throws Exception {
        List<DeviceGroup> speakerList = Arrays.asList(speakers.awaitDiscovered("Kitchen"), speakers.awaitDiscovered("Den"));
        assertEquals(Integer.valueOf(0), new alexa.loader.AlexaSetupSkipAsyncTaskLoader(RuntimeEnvironment.getApplication(), speakerList, -1).loadInBackground());
        assertEquals("true", SimulatedSpeakers.byName("Kitchen").settings.get("alexaSetupSkipped"));
        assertEquals("true", SimulatedSpeakers.byName("Den").settings.get("alexaSetupSkipped"));
    }
}
