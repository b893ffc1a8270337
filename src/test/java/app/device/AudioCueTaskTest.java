package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 9: the identify task makes the chosen speaker play its sound, and only that speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioCueTaskTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void identifyPlaysTheSoundOnThatSpeakerOnly() throws Exception {
        assertTrue(waitFor(() -> speakers.discovered("Kitchen") != null));
        new AudioCueTask("AudioCueTaskTest", speakers.controller()).execute(speakers.discovered("Kitchen"));

        assertTrue(waitFor(() -> SimulatedSpeakers.byName("Kitchen").audioCues == 1));
        assertEquals(0, SimulatedSpeakers.byName("Den").audioCues);
    }
}
