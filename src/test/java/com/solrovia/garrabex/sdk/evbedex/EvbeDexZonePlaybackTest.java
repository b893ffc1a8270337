package com.solrovia.garrabex.sdk.evbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.speakers.SimulatedSpeakers;

/**
 * EvbeDex (job 37): a station from the directory plays on the zone's speaker through the app's
 * EvbeDexService and PlayerFacade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EvbeDexZonePlaybackTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    @Test
    public void aStationPlaysOnTheZonesSpeaker() throws Exception {
        EvbeDexService service = EvbeDexService.getInstance();
        Station station = service.getStation(101);
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");

        assertEquals(PlaybackError.NO_ERROR, service.playStation(station, ZoneId.ZONE_0));
        assertTrue(waitFor(() -> speaker.playing));
        assertEquals(station, service.getCurrentStation());
    }
}
