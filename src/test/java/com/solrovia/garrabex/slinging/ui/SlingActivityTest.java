package com.solrovia.garrabex.slinging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.sling2.SlingData;
import stubs.speakers.SimulatedSpeakers;

/**
 * Moving playback (job 22): the sling screen hands what the zone plays to the chosen speaker, which
 * then plays that track itself; the zone's other speaker is left as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class SlingActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void theChosenSpeakerPlaysTheTrack() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        SlingData data = new SlingData(speakers.awaitDiscovered("Bedroom").getPairedHostId(), new ArrayList<String>(),
                MediaSource.TUNEIN_STATION.getDisplayName(), "", "", "s24896", "Jazz Radio", "", "Quiet Hours",
                "Midday", "Noon", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlingActivity.class);
        intent.putExtra("extra_sling_data", data);
        intent.putExtra("extra_zone", ZoneId.ZONE_0);
        Robolectric.buildActivity(SlingActivity.class, intent).setup();

        assertTrue(waitFor(() -> SimulatedSpeakers.byName("Bedroom").playing));
        assertEquals("Noon", SimulatedSpeakers.byName("Bedroom").nowPlayingTitle);
        assertEquals("Quiet Hours", SimulatedSpeakers.byName("Bedroom").nowPlayingArtist);
        assertFalse(SimulatedSpeakers.byName("Living Room").playing);
    }
}
