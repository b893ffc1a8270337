package com.solrovia.garrabex.sdk.evbedex;

import com.solrovia.garrabex.sdk.evbedex.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.Event;
import com.solrovia.garrabex.sdk.evbedex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

/**
 * Calls the native radio SDK: each fetchX forwards to GarraBexEvbeDexSDKJNI.getX with a fresh
 * EvbeDexException and throws it when the native call reported an error.
 */
class EvbeDexApi extends GarraBexEvbeDexSDKJNI {

    private static <T> T check(T result, EvbeDexException error) throws EvbeDexException {
        if (error.getErrorEnum() != null && error.getErrorEnum() != EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS) {
            throw error;
        }
        return result;
    }

    Station fetchStationByID(int stationID, String stringFilter) throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getStationByID(stationID, stringFilter, error), error);
    }

    StationDataSet fetchStations(String[] sortFields, int offset, int size, int[] excluded, String[] countryCodes, int maxBitRate,
                                 int[] marketIDs, int[] marketGroupIDs, String[] stationFormat, int[] stationIDs, int[] genreIds,
                                 int[] subGenreIds, String[] callSign, String[] outletIDs, String stringFilter, String filter)
            throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getStations(sortFields, offset, size, excluded, countryCodes, maxBitRate, marketIDs, marketGroupIDs,
                stationFormat, stationIDs, genreIds, subGenreIds, callSign, outletIDs, stringFilter, filter, error), error);
    }

    MarketDataSet fetchMarkets(String[] countryCodes, String stringFilter, int offset, int size, int[] excluded,
                               String[] excludedGroupKeys, String[] marketGroupKeys, String[] marketKeys, String[] modifiedDate)
            throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getMarkets(countryCodes, stringFilter, offset, size, excluded, excludedGroupKeys, marketGroupKeys,
                marketKeys, modifiedDate, error), error);
    }

    MarketDataSet fetchMarketsByGeoLocation() throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getMarketsByGeoLocation(error), error);
    }

    GenreDataSet fetchGenres(String[] countryCodes, String stringFilter, String[] atcPrimaryTaxCode, int[] primaryTaxID,
                             int offset, int size) throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getGenres(countryCodes, stringFilter, atcPrimaryTaxCode, primaryTaxID, offset, size, error), error);
    }

    PodcastDataSet fetchPodcasts(String[] countryCode, String stringFilter, int[] category, int[] excluded, int[] categoryIDs,
                                 int[] stationIDs, int[] itunesID, int offset, int size, String sortField) throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getPodcasts(countryCode, stringFilter, category, excluded, categoryIDs, stationIDs, itunesID, offset, size,
                sortField, error), error);
    }

    CategoryDataSet fetchPodcastCategories(String[] sortField, String stringFilter, int[] categoryIDs, String[] atcPrimaryTaxCode,
                                           int offset, int size) throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getPodcastCategories(sortField, stringFilter, categoryIDs, atcPrimaryTaxCode, offset, size, error), error);
    }

    EpisodeDataSet fetchEpisodes(String[] sortFields, String stringFilter, String[] excluded, int[] podcastIDs,
                                 String[] countryCodes, String[] categoryKeys, int[] episodeIDs, int offset, int size, String filter)
            throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getEpisodes(sortFields, stringFilter, excluded, podcastIDs, countryCodes, categoryKeys, episodeIDs, offset,
                size, filter, error), error);
    }

    Episode fetchEpisodeByID(int episodeID, String stringFilter) throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getEpisodeByID(episodeID, stringFilter, error), error);
    }

    Event fetchNowPlayingStationMetaData(int stationID, String stringFilter) throws EvbeDexException {
        EvbeDexException error = new EvbeDexException();
        return check(getNowPlayingStationMetaData(stationID, stringFilter, error), error);
    }
}
