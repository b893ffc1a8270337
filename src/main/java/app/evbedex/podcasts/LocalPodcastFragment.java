/*
 * Lists podcasts near the device. loadPodcasts finds markets from geolocation, turns them into
 * station ids and uses those ids to filter the podcasts, paging with the base class offset. The
 * remaining overrides supply the fixed action strings, the data key and a localized subtitle.
 */
package app.evbedex.podcasts;

import app.evbedex.fetch.PodcastLoader;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.evbedex.ui.widgets.AbsPodcastFragment;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;

public class LocalPodcastFragment extends AbsPodcastFragment implements PodcastLoader {

    @Override
    public PodcastDataSet loadPodcasts(EvbeDexService evbeDexService, int accountId, int deviceId, Object mMarkets) throws EvbeDexException {
        // Each load makes three service calls: markets are looked up first, then their stations,
        // whose ids filter the podcasts. No category filter is sent.
        MarketDataSet marketDataSet = evbeDexService.getMarketsByGeoLocation();
        // The station ids go into the last argument of getPodcasts, while the category slot is
        // null. An EvbeDexException from any of the calls reaches the caller unchanged, because
        // nothing here catches it.
        return evbeDexService.getPodcasts(deviceId, getOffset(), null, evbeDexService.getStations(0, 0, marketDataSet.getMarketIDs(), null).getStationIDs());
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.evbedex.ui.podcasts.LocalPodcastFragment.podcast_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.podcasts.LocalPodcastFragment.podcast_success";
    }

    @Override
    protected String getDataKey() {
        return "LocalPodcastFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.localPodcastsTitle);
    }
}
