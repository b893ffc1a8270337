/*
 * Keeps one process-wide holder for Tidal browsing state: the TidalApi listener registration,
 * lazily built menu controllers and a favorites manager, the search history store, the selection
 * registry and the selected device group. Getters create each object on first request from the
 * caller's application context and reuse it afterwards. release() closes the store, clears the
 * registry and cancels pending work in several controllers. updateUser() records the active user
 * and, on sign-out of the group owning the current zone's primary device, ends the Tidal session.
 */
package app.tidal2;

import android.content.Context;
import android.text.format.DateUtils;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalListener;
import com.solrovia.garrabex.sdk.tidal.TidalResult;

import app.tidal.menu.TidalArtistMenuController;
import app.tidal.menu.TidalFavoritesManager;
import app.tidal.menu.TidalPlaylistMenuController;
import app.tidal.menu.TidalMenuController;
import app.tidal.menu.TidalMixMenuController;
import app.tidal.menu.TidalTrackMenuController;
import app.search.history.SearchHistoryStore;
import app.zone.control.ZonePairing;

import java.util.List;

public class TidalManager implements TidalListener
{  
	/**
	 * Set only through updateUser(); becomes null after a sign-out call.
	 */
	private DeviceGroup currentUser;
	private List userList;
	
	/**
	 * Each controller below starts null, is created by its getter on first request and is then
	 * reused.
	 */
	private TidalMenuController searchCache;
	private TidalTrackMenuController albumCache;
	private TidalMixMenuController trackCache;
	private TidalArtistMenuController artistCache;
	private TidalPlaylistMenuController playlistCache;
	private TidalFavoritesManager favoriteCache;

	/**
	 * Opened when created in getPlayerManager() and closed and set back to null by release(), so
	 * the next getter call opens a fresh store.
	 */
	private SearchHistoryStore player;
	private SelectionRegistry session;
	
	/**
	 * Registering as the TidalApi listener here ties the registration to the single construction
	 * done by the holder class.
	 */
	private TidalManager()
	{
		final TidalApi tidalApi = TidalApi.getInstance();
		tidalApi.setListener(this);
	}

	/**
	 * Holder idiom: the JVM initializes this class, and so builds the manager, on the first
	 * getInstance() call, and class initialization runs only once even with concurrent callers.
	 */
	private static abstract class InstanceHolder
	{
		private static final TidalManager manager = new TidalManager();

		static TidalManager getManager() {
			return manager;
		}
	}
	
	public static TidalManager getInstance()
	{
		return InstanceHolder.getManager();
	}

	/**
	 * Handle network errors for Tidal and return true if it was a network error
	 * @param tidalResult the result to check
	 * @return True if it was a network error
	 */
	public static boolean handleNetworkError(final TidalResult tidalResult)
	{
		// Only host-resolution failures and timeouts count; both notify the controller before
		// returning true, and any other result, including null, returns false.
		if (tidalResult == TidalResult.COULDNT_RESOLVE_HOST || tidalResult == TidalResult.NETWORK_TIMEOUT)
		{
			GarraBexController.getInstance().onNetworkError();
			return true;
		}
		return false;
	}
	
	/**
	 * formatElapsedTime uses the builder as a buffer and replaces its text; results are H:MM:SS
	 * past an hour, else MM:SS, e.g. 3725 gives 1:02:05 and 65 gives 01:05.
	 */
	public static String formatDuration(long seconds) {
	    StringBuilder sb = new StringBuilder("hh:mm:ss");
	    return DateUtils.formatElapsedTime(sb, seconds);
	}

    /**
     * Only the store is closed and dropped; the registry is cleared and the listed controllers
     * have their tasks cancelled, but they all stay in their fields, so later getters return the
     * same instances.
     */
    @Override
    public void release() {
        if(player != null)
        {
        	player.close();
        	player = null;
        }
		if(session != null)
		{
			session.clear();
		}
        if(searchCache != null)
        	searchCache.cancelAll();
        if(albumCache != null)
        	albumCache.cancelAllTasks();
        if (artistCache != null)
        	artistCache.cancelAllTasks();
        if(playlistCache != null)
        	playlistCache.cancelAllTasks();
        if(favoriteCache != null)
        	favoriteCache.cancelAll();
        
    }

	public void syncUserCredentials(final String userName, final String token)
	{
		// Copying the field lets the thread use the store that existed at call time even if
		// release() nulls the field meanwhile; if no store has been opened yet, nothing is
		// written.
		final SearchHistoryStore store = player;
		if(getInstance() != null && store != null)
		{
			// The write runs on a new thread so the caller does not wait on the store.
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					store.addSearch(userName, 0, token);
				}
			}).start();
		}
	}
	
	/**
	 * Built from the application context so the cached object does not keep the caller's activity
	 * alive; the other lazy getters follow the same pattern.
	 */
	public TidalFavoritesManager getFavoriteCache(Context context) {
		if (favoriteCache == null)
			favoriteCache = new TidalFavoritesManager(context.getApplicationContext());
		return favoriteCache;
	}
	
	public TidalTrackMenuController getAlbumCache(Context context) {
		if (albumCache == null)
			albumCache = new TidalTrackMenuController(context.getApplicationContext());
		return albumCache;
	}

	/**
	 * Returns the store without creating it, so the result can be null.
	 */
	static SearchHistoryStore getPlayer(TidalManager manager)
	{
		return manager.player;
	}

	public TidalArtistMenuController getArtistCache(Context context) {
		if (artistCache == null)
			artistCache = new TidalArtistMenuController(context.getApplicationContext());
		return artistCache;
	}

    public SearchHistoryStore getPlayerManager(Context context)
    {
    	if(player == null) {
			// open() runs once, only when the player is created.
			player = new SearchHistoryStore(context.getApplicationContext());
			player.open();
		}
        
        return player;
    }
    
    public SelectionRegistry getSession()
    {
    	// Caches the registry's shared instance; release() only clears it and never drops the
    	// reference.
    	if(session == null) {
			session = SelectionRegistry.getInstance();
		}
        
        return session;
    }

    public TidalMixMenuController getTrackCache(Context context)	{
		if (trackCache == null)
			trackCache = new TidalMixMenuController(context.getApplicationContext());
		return trackCache;
	}

    public TidalPlaylistMenuController getPlaylistCache(Context context) {
		if (playlistCache == null)
			playlistCache = new TidalPlaylistMenuController(context.getApplicationContext());
		return playlistCache;
	}
    
    public DeviceGroup getCurrentUser() {
		return currentUser;
	}
    
	public TidalMenuController getSearchCache(Context context) {
		if(searchCache == null)
			searchCache = new TidalMenuController(context.getApplicationContext());
		return searchCache;
	}
	
	public void updateUser(final DeviceGroup currentUser, final List userList) {
		
		// Both arguments null with a user already set is treated as sign-out; the session is
		// cleared only when that previous user is the same group as the current zone's primary
		// device, so signing out of another group leaves it intact.
		if(currentUser == null && userList == null && this.currentUser != null)
		{
			if (ZonePairing.isSameGroup(GarraBexController.getInstance().getPrimaryDevice(GarraBexController.getInstance().getCurrentZone()), this.currentUser)) {
				TidalApi.getInstance().clearSession(true);
			}
		}
		// The new values are stored in every case, the sign-out case included.
		this.currentUser = currentUser;
		this.userList = userList;
	}
}
