/*
 * Singleton front for the tuner layer, reached through getInstance, whose methods almost all
 * forward to the GarraBexBralavioSingleton core taken once at construction. The constructor
 * registers the radio, podcast and test AuthenticatedPlayer handlers in that order, and
 * getHandlers exposes that list. Browse, search, detail and favorite calls may throw
 * BralavioException. The two player-creating calls are synchronized on the facade, so only one
 * runs at a time. isPlayable is answered here from the episode's own URLs, without the core.
 */
package telretia;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Public entry point for the tuner layer. Every call delegates to the shared BralavioSingleton core,
 * so all callers of the facade see the same state.
 */
public class BralavioFacade
{
    /**
     * Field initializers run before this body whatever their textual position, so handlers is
     * already an empty ArrayList when these adds run.
     */
    private BralavioFacade()
    {
        handlers.add(BralavioRadioHandler.getInstance());
        handlers.add(BralavioPodcastHandler.getInstance());
        handlers.add(BralavioTestHandler.getInstance());
    }

    /**
     * The holder class is initialized on the first call, so the facade and its handler list are
     * built once, lazily, under the JVM's class-initialization lock.
     */
    public static BralavioFacade getInstance()
    {
        return ManagerHolder.instance;
    }

    /**
     * Raw list that holds the handlers the constructor adds; it is handed out as is by
     * getHandlers.
     */
    private List handlers = new ArrayList();

    /**
     * Fetched once per facade; every delegating method below uses this same instance.
     */
    private GarraBexBralavioSingleton core = GarraBexBralavioSingleton.getInstance();

    /**
     * A BralavioException from the core reaches the caller unchanged. The same holds for every
     * try/catch wrapper below.
     */
    public List listCategoryItems(final BralavioCategory category)
            throws BralavioException
    {
        try
        {
            return core.loadDirectoryItems(category);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    public List search(final String entry, final boolean proceed)
            throws BralavioException
    {
        try
        {
            return core.loadSearchResults(entry, proceed);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    /**
     * Runs the core's device registration; nothing held by the facade itself is cleared.
     */
    public void reset() {
        core.registerDevice();
    }

    public List getCategories()
            throws BralavioException
    {
        try
        {
            return core.loadTopLevelItems();
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    /**
     * Registers zoneId with the core for playback; no callback object is stored on the facade.
     */
    public void setCallback(final ZoneId zoneId) {
        core.registerPlayback(zoneId);
    }

    /**
     * Resets the core's playback state; the facade and its handler list stay as they are.
     */
    public void release() {
        core.resetPlaybackState();
    }

    /**
     * Returns the internal list itself, so a change made by one caller is seen by every other
     * caller.
     */
    public List getHandlers()
    {
        return handlers;
    }

    public String getEpisodeStreamUrl(final StationItem podcast, final BralavioEpisode episode) {
        return core.buildPresetExtra(podcast, episode);
    }

    public BralavioCommonDataSet getCommonData() {
        return core.buildPlaybackInfo();
    }

    public BralavioEpisode getCurrentEpisode() {
        return core.getCurrentEpisode();
    }

    public StationItem getCurrentPodcast() {
        return core.getCurrentPodcast();
    }

    public BralavioPlaybackInfo getCurrentInfo() {
        return core.getCurrentStationInfo();
    }

    public TrackItem getCurrentStation() {
        return core.getCurrentStation();
    }

    /**
     * Goes through the core's favorites-directory loader, always with false as the second
     * argument.
     */
    public List listSearchResults(final BralavioListRequest request)
            throws BralavioException
    {
        try
        {
            return core.loadFavoritesDirectory(request, false);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    public List listEpisodes(final StationItem podcast)
            throws BralavioException
    {
        try
        {
            return core.loadPodcastEpisodes(podcast);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    public StationItem refreshPodcast(final StationItem podcast)
            throws BralavioException
    {
        try
        {
            return core.fetchPodcastDetails(podcast);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    /**
     * Synchronized on the facade singleton together with createStationPlayer, so a podcast start
     * and a station start never run at the same time through this class.
     */
    public synchronized PlaybackError createPlayer(final StationItem podcast, final BralavioEpisode episode, final ZoneId zoneId)
    {
        return core.playPodcastEpisode(podcast, episode, zoneId);
    }

    public boolean hasEpisodeChecked(final BralavioEpisode episode)
    {
        return core.isEpisodeAlreadyPlayed(episode);
    }

    /**
     * An episode plays from its stream url, or else its url, as createPlayer plays it.
     */
    public boolean isPlayable(final BralavioEpisode episode)
    {
        // A null episode throws NullPointerException here.
        return episode.getStreamUrl() != null || episode.getUrl() != null;
    }

    public TrackItem refreshStation(final TrackItem station)
            throws BralavioException
    {
        try
        {
            return core.fetchStationDetails(station);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    public synchronized PlaybackError createStationPlayer(final TrackItem station, final ZoneId zoneId)
    {
        return core.playStation(station, zoneId);
    }

    public boolean isQueueable(final BralavioMediaItem item)
    {
        return core.startAutomatedTesting(item);
    }

    /**
     * The answer comes from the core's updateAdState; no network probe is made by the facade.
     */
    public boolean isNetworkAvailable()
    {
        return core.updateAdState();
    }

    /**
     * Initializes the core with the context and sdkIndex and returns the core's boolean result.
     */
    public boolean checkConnection(final Context context, final int sdkIndex)
    {
        return core.initialize(context, sdkIndex);
    }

    public MediaSource getSettings()
    {
        return core.getPlayerType();
    }

    /**
     * The two overloads choose the podcast or the station favorite check by argument type.
     */
    public boolean hasChecked(final StationItem podcast)
    {
        return core.isPodcastFavorite(podcast);
    }

    public boolean hasChecked(final TrackItem station)
    {
        return core.isStationFavorite(station);
    }

    public boolean hasBeenLoaded()
    {
        return core.hasTestStationsFile();
    }

    /**
     * An IOException from the core's resume-from-file step reaches the caller unchanged.
     */
    public void loadPlaylist(final ZoneId zoneId)
            throws IOException
    {
        core.resumeTestFromFile(zoneId);
    }

    public void setPlayerEventListener(final BralavioCallback listener)
    {
        core.setCompletionListener(listener);
    }

    public List browse(final String data, final boolean listener)
            throws BralavioException
    {
        try
        {
            return core.loadCategory(data, listener);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    /**
     * Adds the podcast to favorites through the core and returns the String the core gives back.
     */
    public String getPodcastUrl(final StationItem podcast) throws BralavioException
    {
        try
        {
            return core.addPodcastFavorite(podcast);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    /**
     * Adds the station to favorites through the core and returns the String the core gives back.
     */
    public String getStationUrl(final TrackItem station) throws BralavioException
    {
        try
        {
            return core.addStationFavorite(station);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    /**
     * Removes the podcast from favorites through the core and returns the core's String.
     */
    public String getPodcastArtUrl(final StationItem podcast) throws BralavioException
    {
        try
        {
            return core.removePodcastFavorite(podcast);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    /**
     * Removes the station from favorites through the core and returns the core's String.
     */
    public String getStationArtUrl(final TrackItem station) throws BralavioException
    {
        try
        {
            return core.removeStationFavorite(station);
        }
        catch (final BralavioException e)
        {
            throw e;
        }
    }

    private abstract static class ManagerHolder
    {
        private static final BralavioFacade instance = new BralavioFacade();
    }
}
