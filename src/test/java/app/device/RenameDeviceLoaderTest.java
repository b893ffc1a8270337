package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.speakers.SimulatedSpeakers;

/**
 * The rename loader renames the speaker and waits until the speaker list reports the new
 * name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RenameDeviceLoaderTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void renamingReachesTheSpeakerAndTheList() throws Exception {
        assertTrue(waitFor(() -> speakers.discovered("Den") != null));
        RenameDeviceLoader loader = new RenameDeviceLoader(RuntimeEnvironment.getApplication(), "Family Room",
                speakers.discovered("Den"), ZoneId.ZONE_0, true);

        assertEquals(Boolean.TRUE, loader.loadInBackground());
        assertEquals("Family Room", SimulatedSpeakers.byName("Family Room").name);
    }
}
