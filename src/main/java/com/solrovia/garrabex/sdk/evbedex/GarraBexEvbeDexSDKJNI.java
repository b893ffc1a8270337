/*
 * Binds Java to a native library that performs station, market, genre, podcast, category, episode
 * and now-playing lookups. The native library is loaded when the class is first initialized, so
 * the first call to any of its methods triggers the load. Every lookup is a protected static
 * wrapper around a private native method of the same shape, and arguments are forwarded in
 * declaration order. Callers therefore depend only on the wrappers, and the native signatures stay
 * hidden.
 */
package com.solrovia.garrabex.sdk.evbedex;

import com.solrovia.garrabex.sdk.evbedex.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Event;
import com.solrovia.garrabex.sdk.evbedex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

/**
 * Bridge to the native radio.com library. Each protected method forwards its arguments to the matching
 * native method; errors are reported through the passed {@link EvbeDexException}.
 */
public abstract class GarraBexEvbeDexSDKJNI
{
    /**
     * If System.loadLibrary cannot find or link the library, it throws UnsatisfiedLinkError during
     * class initialization, and every later use of the class fails.
     */
    static
    {
        // Load the native radio.com library
        System.loadLibrary("playfiradiodotcom");

    }

    /**
     * Forwards the id, filter string and error holder unchanged and returns whatever object the
     * native side builds.
     */
    protected static Station getStationByID( int stationID, String stringFilter, EvbeDexException error )
    {
        return getStationByIDNative( stationID, stringFilter, error );
    }

    /**
     * JNI resolves native methods by class name, method name and parameter types, so renaming this
     * method or changing its parameters breaks linking on the first call.
     */
    private static native Station getStationByIDNative( int stationID, String stringFilter, EvbeDexException error );

    /**
     * Forwards all seventeen arguments positionally. Any reordering here must match the native
     * signature exactly, because the JVM matches them by type, not by name.
     */
    protected static StationDataSet getStations( String[] sortFields, int offset, int size, int[] excluded, String[] countryCodes, int maxBitRate, int[] marketIDs, int[] marketGroupIDs, String[] station_format, int[] stationIDs, int[] genreIds, int[] subGenreIds, String[] callSign, String[] outletIDs, String stringFilter, String filter, EvbeDexException error )
    {
        return getStationsNative( sortFields, offset, size, excluded, countryCodes, maxBitRate, marketIDs, marketGroupIDs, station_format, stationIDs, genreIds, subGenreIds, callSign, outletIDs, stringFilter, filter, error );
    }

    private static native StationDataSet getStationsNative( String[] sortFields, int offset, int size, int[] excluded, String[] countryCodes, int maxBitRate, int[] marketIDs, int[] marketGroupIDs, String[] station_format, int[] stationIDs, int[] genreIds, int[] subGenreIds, String[] callSign, String[] outletIDs, String stringFilter, String filter, EvbeDexException error );

    /**
     * Arguments pass through in the same order; the integer paging values sit between the filter
     * string and the exclusion arrays.
     */
    protected static MarketDataSet getMarkets( String[] countryCodes, String stringFilter, int offset, int size, int[] excluded, String[] excluded_group_keys, String[] marketGroupKeys, String[] marketKeys, String[] modifiedDate, EvbeDexException error )
    {
        return getMarketsNative( countryCodes, stringFilter, offset, size, excluded, excluded_group_keys, marketGroupKeys, marketKeys, modifiedDate, error );
    }

    /**
     * The seventh parameter here is named group_keys while the wrapper calls it marketGroupKeys.
     * Only its position and type matter to the native call.
     */
    private static native MarketDataSet getMarketsNative( String[] countryCodes, String stringFilter, int offset, int size, int[] excluded, String[] excluded_group_keys, String[] group_keys, String[] marketKeys, String[] modifiedDate, EvbeDexException error );

    /**
     * Takes no query arguments at all, only the error holder that the native side fills.
     */
    protected static MarketDataSet getMarketsByGeoLocation( EvbeDexException error )
    {
        return getMarketsByGeoLocationNative( error );
    }

    private static native MarketDataSet getMarketsByGeoLocationNative( EvbeDexException error );

    /**
     * Forwards the code and tax-id filters followed by offset and size, in that order.
     */
    protected static GenreDataSet getGenres( String[] countryCodes, String stringFilter, String[] atcPrimaryTaxCode, int[] primaryTaxID, int offset, int size, EvbeDexException error )
    {
        return getGenresNative( countryCodes, stringFilter, atcPrimaryTaxCode, primaryTaxID, offset, size, error );
    }

    private static native GenreDataSet getGenresNative( String[] countryCodes, String stringFilter, String[] atcPrimaryTaxCode, int[] primaryTaxID, int offset, int size, EvbeDexException error );

    /**
     * Takes both a category array and a categoryIDs array. They are passed as separate positional
     * arguments, so swapping them changes which native parameter each one fills.
     */
    protected static PodcastDataSet getPodcasts( String[] countryCode, String stringFilter, int[] category, int[] excluded, int[] categoryIDs, int[] stationIDs, int[] itunesID, int offset, int size, String sortField, EvbeDexException error )
    {
        return getPodcastsNative( countryCode, stringFilter, category, excluded, categoryIDs, stationIDs, itunesID, offset, size, sortField, error );
    }

    private static native PodcastDataSet getPodcastsNative( String[] countryCode, String stringFilter, int[] category, int[] excluded, int[] categoryIDs, int[] stationIDs, int[] itunesID, int offset, int size, String sortField, EvbeDexException error );

    /**
     * Unlike getGenres, the sort field array comes first here, ahead of the filter string.
     */
    protected static CategoryDataSet getPodcastCategories( String[] sortField, String stringFilter, int[] categoryIDs, String[] atcPrimaryTaxCode, int offset, int size, EvbeDexException error )
    {
        return getPodcastCategoriesNative( sortField, stringFilter, categoryIDs, atcPrimaryTaxCode, offset, size, error );
    }

    private static native CategoryDataSet getPodcastCategoriesNative( String[] sortField, String stringFilter, int[] categoryIDs, String[] atcPrimaryTaxCode, int offset, int size, EvbeDexException error );


    /**
     * Takes both the sortFields array and a separate filter string at the end. Both are forwarded
     * unchanged.
     */
    protected static EpisodeDataSet getEpisodes( String[] sortFields, String stringFilter, String[] excluded, int[] podcastIDs, String[] countryCodes, String[] categoryKeys, int[] episodeIDs, int offset, int size, String filter, EvbeDexException error )
    {
        return getEpisodesNative( sortFields, stringFilter, excluded, podcastIDs, countryCodes, categoryKeys, episodeIDs, offset, size, filter, error );
    }

    private static native EpisodeDataSet getEpisodesNative( String[] sortFields, String stringFilter, String[] excluded, int[] podcastIDs, String[] countryCodes, String[] categoryKeys, int[] episodeIDs, int offset, int size, String filter, EvbeDexException error );

    /**
     * Single-item lookup by episode id, shaped like getStationByID.
     */
    protected static Episode getEpisodeByID( int episodeID, String stringFilter, EvbeDexException error )
    {
        return getEpisodeByIDNative( episodeID, stringFilter, error );
    }

    private static native Episode getEpisodeByIDNative( int episodeID, String stringFilter, EvbeDexException error );


    /**
     * Returns an Event for one station id.
     */
    protected static Event getNowPlayingStationMetaData( int stationID, String stringFilter, EvbeDexException error )
    {
        return getNowPlayingStationMetaDataNative( stationID, stringFilter, error );
    }

    private static native Event getNowPlayingStationMetaDataNative( int stationID, String stringFilter, EvbeDexException error );

}
