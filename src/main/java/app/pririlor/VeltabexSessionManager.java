/*
 * Keeps one shared Veltabex session: action helpers created lazily with the application context,
 * the search history, the selected device and search results, and the current username. Building
 * the instance registers it as the VeltabexManager event listener, which lets the manager call
 * clearAll to cancel every helper's pending work, empty the history and drop the cached username.
 * Static helpers turn streaming quality into labels and show error toasts for all failures except
 * timeouts.
 */
package app.pririlor;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import app.veltabex.actions.FavoriteActions;
import app.veltabex.actions.PlaylistActions;
import app.veltabex.actions.VeltabexContentActions;
import app.veltabex.actions.VeltabexFavoriteMenuHelper;
import app.veltabex.session.SessionListener;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;

import java.util.List;

/**
 * Singleton class for containing the Veltabex action helpers, search history and devices
 */
public class VeltabexSessionManager implements SessionListener {
    /**
     * Read from GarraBexController, then reused until clearAll runs.
     */
    private static String cachedUsername;

    /**
     * Each helper is null until its getter first runs. clearAll cancels the helper's work but
     * keeps the object for reuse.
     */
    private VeltabexContentActions albumsManager;
    private FavoriteActions playlistsManager;
    private VeltabexFavoriteMenuHelper artistsManager;
    private PlaylistActions tracksManager;
    private SearchHistory history;
    private DeviceGroup device;
    /**
     * Set together with the device through setSession.
     */
    private List items;

    public static VeltabexSessionManager getInstance() {
        return Holder.get();
    }

    /**
     * Each construction registers that instance as the VeltabexManager event listener; Holder creates
     * the shared one.
     */
    public VeltabexSessionManager() {
        VeltabexManager.getInstance().setEventListener(this);
    }

    public static String getQualityLabel(Resources resources, StreamingQualityEnum quality, boolean shortform) {
        if (resources != null) {
            // Both high-res qualities share one short label and differ only in the long form. For
            // example, HIGH_RES_192 gives sr_hires_shortform when short and sr_hires_192 when
            // long. Null resources give "".
            switch (quality) {
                case MP3:
                    return shortform ? resources.getString(R.string.sr_mp3) : resources.getString(R.string.sr_mp3_full);
                case CD:
                    return shortform ? resources.getString(R.string.sr_cd_shortform) : resources.getString(R.string.sr_cd_full);
                case HIGH_RES_96:
                    return shortform ? resources.getString(R.string.sr_hires_shortform) : resources.getString(R.string.sr_hires_96);
                case HIGH_RES_192:
                    return shortform ? resources.getString(R.string.sr_hires_shortform) : resources.getString(R.string.sr_hires_192);
                default:
                    return "";
            }
        }
        return "";
    }

    public static String getCurrentUser() {
        // The username is read from the controller only while the cache is null, so a null result
        // is read again on the next call.
        if (cachedUsername == null) cachedUsername = GarraBexController.getInstance().getCurrentUsername();
        return cachedUsername;
    }

    private static boolean isTimedOut(VeltabexErrorCode veltabexErrorCode) {
        // Timeouts get no error toast
        return veltabexErrorCode == VeltabexErrorCode.LIBCURLE_OPERATION_TIMEDOUT;
    }

    public static void showErrorToast(Context context, VeltabexErrorCode veltabexErrorCode) {
        // Any non-timeout code shows the same generic error message. A null context or null code
        // shows nothing.
        if (context != null && veltabexErrorCode != null && !isTimedOut(veltabexErrorCode)) {
            Toast.makeText(context, context.getResources().getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void clearAll() {
        if (albumsManager != null) {
            albumsManager.cancelAll();
        }

        if (playlistsManager != null) {
            playlistsManager.cancelAll();
        }

        if (tracksManager != null) {
            tracksManager.cancelAll();
        }

        if (artistsManager != null) {
            artistsManager.cancelAll();
        }

        if (history != null) {
            history.clear();
        }

        // Clearing the cache makes the next getCurrentUser read the username from the controller
        // again.
        cachedUsername = null;
    }

    public VeltabexFavoriteMenuHelper getArtistsManager(Context context) {
        if (artistsManager == null) {
            // The helper keeps the application context, not the passed one, so a long-lived helper
            // does not hold on to an activity.
            artistsManager = new VeltabexFavoriteMenuHelper(context.getApplicationContext());
        }
        return artistsManager;
    }

    public VeltabexContentActions getAlbumsManager(Context context) {
        if (albumsManager == null) {
            albumsManager = new VeltabexContentActions(context.getApplicationContext());
        }
        return albumsManager;
    }

    public SearchHistory getHistory() {
        // This is the SearchHistory singleton, the same list VeltabexMenuFragment clears when it
        // starts.
        if (history == null) history = SearchHistory.getInstance();
        return history;
    }

    public PlaylistActions getTracksManager(Context context) {
        if (tracksManager == null) {
            tracksManager = new PlaylistActions(context.getApplicationContext());
        }
        return tracksManager;
    }

    public DeviceGroup getDevice() {
        return device;
    }

    public FavoriteActions getPlaylistsManager(Context context) {
        if (playlistsManager == null) {
            playlistsManager = new FavoriteActions(context.getApplicationContext());
        }
        return playlistsManager;
    }

    public void setSession(DeviceGroup device, List searchResults) {
        this.device = device;
        this.items = searchResults;
    }

    private abstract static class Holder {
        /**
         * Created the first time getInstance runs, and that construction also registers the
         * instance as the manager's event listener.
         */
        private static final VeltabexSessionManager instance = new VeltabexSessionManager();

        static VeltabexSessionManager get() {
            return instance;
        }
    }
}
