package com.solrovia.garrabex.sdk.evbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * EvbeDex: the radio client against the directory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EvbeDexApiTest {

    private final EvbeDexApi api = new EvbeDexApi();

    @Test
    public void localStationsAndNewestEpisodesComeFromTheDirectory() throws EvbeDexException {
        MarketDataSet here = api.fetchMarketsByGeoLocation();
        StationDataSet local = api.fetchStations(null, 0, 10, null, null, -1, here.getMarketIDs(), null, null,
                null, null, null, null, null, null, null);
        assertEquals(2, local.getStations().length);
        assertEquals("Harbour Jazz 88.1", local.getStations()[0].getName());

        EpisodeDataSet episodes = api.fetchEpisodes(new String[]{"-published_date"}, "", null, new int[]{201},
                null, null, null, 0, 1, "");
        assertEquals(1, episodes.getEpisodes().length);
        assertEquals("Lighthouse Keepers", episodes.getEpisodes()[0].getTitle());
    }

    @Test
    public void unknownStationThrowsWithTheServiceError() {
        try {
            api.fetchStationByID(999, "");
            fail("expected EvbeDexException");
        } catch (EvbeDexException e) {
            assertEquals(EvbeDexSession.GARRABEX_RADIO_DOT_COM_NOT_FOUND, e.getErrorEnum());
            assertNotNull(e.getFirstError());
        }
    }
}
