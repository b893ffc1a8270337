/*
 * Gives callers one shared entry point to the content source, handing each query or playback call
 * straight to the EvbeDexSource singleton that the constructor fetches once. The paged queries
 * take limit before offset and swap them into the offset-first order the source expects.
 * getStations is the exception: it already takes offset first and passes it through unchanged. The
 * constructor also fills a listener list with the Analytics and AppInitializer singletons, and
 * getListeners hands out that same list.
 */
package com.solrovia.garrabex.sdk.evbedex;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.evbedex.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.CurrentEventData;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;
import radio.state.RadioStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton facade that forwards every call to EvbeDexSource. The play and listener methods
 * are synchronized on this instance, so they never run at the same time as each other.
 */
public class EvbeDexService
{

  /**
   * Raw, unsynchronized list holding the two entries added in the constructor; getListeners
   * returns this list itself, so callers that change it change the service's own list.
   */
  private final List listeners = new ArrayList();
  private final EvbeDexSource source;


  /**
   * Private, so the only instance is the one built by the holder class, and the source reference
   * is fixed for the life of the service.
   */
  private EvbeDexService()
  {
    source = EvbeDexSource.getInstance();

    listeners.add( Analytics.getInstance() );
    listeners.add( AppInitializer.getInstance() );
  }

  /**
   * The JVM initializes this holder class on the first getInstance call. That makes creation lazy
   * and lets class-initialization locking guard it without explicit synchronization.
   */
  private static abstract class EvbeDexServiceHolder
  {
    private static final EvbeDexService instance = new EvbeDexService();
  }

  public static EvbeDexService getInstance()
  {
    return EvbeDexServiceHolder.instance;
  }

  public CurrentEventData getCurrentEventData()
  {
    return source.getCurrentEventData();
  }

  /**
   * {@link EvbeDexSource#getEpisode(int)}
   */
  public Episode getEpisode( int i ) throws EvbeDexException
  {
    return source.getEpisode( i );
  }

  /**
   * {@link EvbeDexSource#getEpisodes(int, int, int[])}
   */
  public EpisodeDataSet getEpisodes( int limit, int offset, int[] podcastIDs )
      throws EvbeDexException
  {
    // Swaps the arguments, for example getEpisodes(20, 40, ids) reaches the source as offset 40,
    // limit 20. Keep this swap if either signature changes.
    return source.getEpisodes( offset, limit, podcastIDs );
  }

  /**
   * {@link EvbeDexSource#getGenres(int, int)}
   */
  public GenreDataSet getGenres( int limit, int offset )
      throws EvbeDexException
  {
    // Same limit/offset swap as getEpisodes: getGenres(10, 0) asks the source for offset 0, limit
    // 10.
    return source.getGenres( offset, limit );
  }

  /**
   * {@link EvbeDexSource#getMarkets(int, int, java.lang.String[])}
   */
  public MarketDataSet getMarkets( int limit, int offset, String[] filter )
      throws EvbeDexException
  {
    return source.getMarkets( offset, limit, filter );
  }


  /**
   * {@link EvbeDexSource#getMarketsByGeoLocation()}
   */
  public MarketDataSet getMarketsByGeoLocation() throws EvbeDexException
  {
    return source.getMarketsByGeoLocation();
  }

  public List getListeners()
  {
    return listeners;
  }

  public Episode getCurrentEpisode()
  {
    return source.getCurrentEpisode();
  }

  public Station getCurrentStation()
  {
    return source.getCurrentStation();
  }

  /**
   * {@link EvbeDexSource#getPodcastCategories(int, int)}
   */
  public CategoryDataSet getPodcastCategories( int limit, int offset )
      throws EvbeDexException
  {
    // Swaps limit and offset for the source, as the other paged queries do.
    return source.getPodcastCategories( offset, limit );
  }

  /**
   * {@link EvbeDexSource#getPodcasts(int, int, int[], int[])}
   */
  public PodcastDataSet getPodcasts( int limit, int offset, int[] cat,
      int[] stationIDs ) throws EvbeDexException
  {
    return source.getPodcasts( offset, limit, cat, stationIDs );
  }

  /**
   * {@link EvbeDexSource#getStation(int)}
   */
  public Station getStation( int stationID ) throws EvbeDexException
  {
    return source.getStation( stationID );
  }


  /**
   * {@link EvbeDexSource#getStations(int, int, int[], int[])}
   */
  public StationDataSet getStations( int offset, int limit, int[] marketIDs,
      int[] genreIDs ) throws EvbeDexException
  {
    // Unlike the other paged methods, this one already takes offset before limit, so the arguments
    // pass through in the same order.
    return source.getStations( offset, limit, marketIDs, genreIDs );
  }

  /**
   * {@link EvbeDexSource#reportAudacyEntry()}
   */
  public void reportAudacyEntry()
  {
    source.reportAudacyEntry();
  }

  /**
   * {@link EvbeDexSource#setPlaybackListener(RadioStateListener)}
   */
  public synchronized void setPlaybackListener(
      RadioStateListener playbackListener )
  {
    // Holding this instance's monitor means a listener cannot be swapped while playEpisode or
    // playStation is running through this service.
    source.setPlaybackListener( playbackListener );
  }

  /**
   * {@link EvbeDexSource#registerSource(ZoneId)}
   */
  public void registerSource( ZoneId prv )
  {
    source.registerSource( prv );
  }

  /**
   * {@link EvbeDexSource#playEpisode(Episode, ZoneId)}
   */
  public synchronized PlaybackError playEpisode( Episode episode, ZoneId prv )
  {
    // Two locks apply: this method holds the service monitor, and the source's playEpisode also
    // takes its own internal lock before checking for a duplicate request.
    return source.playEpisode( episode, prv );
  }

  /**
   * {@link EvbeDexSource#playStation(Station, ZoneId)}
   */
  public synchronized PlaybackError playStation( Station station, ZoneId prv )
  {
    return source.playStation( station, prv );
  }
}
