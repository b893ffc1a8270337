package app.evbedex.fetch;

import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;

/**
 * Implementations fetch one page of a podcast's episodes. This interface sets no rule for the
 * token, so its meaning belongs to each implementation.
 */
public interface EpisodeLoader
{
    /**
     * Load episodes given the given parameters.
     * @param service The service used for fetching episodes.
     * @param offset The offset in the list of all episodes for the podcast.
     * @param maxResults The maximum number of episodes to be fetched.
     * @return {@link EpisodeDataSet}
     * @throws EvbeDexException
     */
    EpisodeDataSet loadEpisodes(EvbeDexService service, int offset, int maxResults, Object token) throws EvbeDexException;
}
