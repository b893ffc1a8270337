package app.evbedex.fetch;

import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;

/**
 * Implementations fetch one page of podcasts. This interface sets no rule for the token, so its
 * meaning belongs to each implementation.
 */
public interface PodcastLoader
{
    /**
     * Load podcasts given the given parameters.
     * @param service The service used for fetching podcasts.
     * @param offset The offset in the list of all podcasts.
     * @param maxResults The maximum number of podcasts to be fetched.
     * @return {@link PodcastDataSet}
     * @throws EvbeDexException
     */
    PodcastDataSet loadPodcasts(EvbeDexService service, int offset, int maxResults, Object token) throws EvbeDexException;
}
