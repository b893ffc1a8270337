package app.evbedex.fetch;

import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

/**
 * Implementations fetch one page of stations. This interface sets no rule for the token, so its
 * meaning belongs to each implementation.
 */
public interface StationLoader
{
    /**
     * Load stations given the given parameters.
     * @param service The service used for fetching stations.
     * @param offset The offset in the list of all stations.
     * @param max_results The maximum number of stations to be fetched.
     * @return {@link StationDataSet}
     * @throws EvbeDexException
     */
    StationDataSet loadStations(EvbeDexService service, int offset, int max_results, Object token) throws EvbeDexException;
}
