package com.solrovia.garrabex.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.speakers.SimulatedSpeakers;

/**
 * A speaker is added to the zone of another through the link manager, which reports the
 * start and the end of the link, and blocks a second attempt for a while.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeakerLinkManagerTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void aSpeakerJoinsTheZoneOfTheLivingRoom() throws Exception {
        assertTrue(waitFor(() -> speakers.discovered("Living Room") != null && speakers.discovered("Bedroom") != null));
        speakers.controller().pairWithGarraBex(speakers.discovered("Living Room"), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> speakers.controller().isZonePaired(ZoneId.ZONE_0)));

        final List<String> events = new ArrayList<>();
        SpeakerLinkManager links = new SpeakerLinkManager();
        DeviceGroup bedroom = speakers.discovered("Bedroom");
        links.linkDevice(bedroom, ZoneId.ZONE_0, new SpeakerLinkManager.LinkListener() {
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
