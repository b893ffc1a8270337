package app.speaker.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import stubs.speakers.SimulatedSpeakers;

/**
 * Speaker groups: the group screens' loaders create a group of two speakers and delete it, and the
 * simulated speakers carry the group while it exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeakerGroupLoadersTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    private SpeakerGroup group(String name) {
        for (SpeakerGroup group : speakers.controller().getGroups()) {
            if (name.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }

    @Test
    public void createAndDeleteAGroup() throws Exception {
        assertTrue(waitFor(() -> speakers.discovered("Kitchen") != null && speakers.discovered("Den") != null));

        Integer created = (Integer) new GroupMembershipLoader(RuntimeEnvironment.getApplication(), "Downstairs",
                Arrays.asList(speakers.discovered("Kitchen"), speakers.discovered("Den")), null).loadInBackground();
        assertEquals(Integer.valueOf(0), created);
        assertTrue(waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.contains("Downstairs")
                && SimulatedSpeakers.byName("Den").groups.contains("Downstairs")));

        assertEquals(Boolean.TRUE, new GroupDeleteLoader(RuntimeEnvironment.getApplication(), group("Downstairs")).loadInBackground());
        assertTrue(waitFor(() -> SimulatedSpeakers.byName("Kitchen").groups.isEmpty()));
        assertEquals(Collections.emptyList(), SimulatedSpeakers.byName("Den").groups);
    }
}
