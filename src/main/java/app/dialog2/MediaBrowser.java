/*
 * Process-wide singleton that guards preset playback loads with a busy/idle flag, remembers the
 * metadata of the last started preset, keeps a ten-slot search history in app preferences and
 * timestamps content changes. startLoad moves the state to BUSY and hands the items to a
 * PresetPlaybackTask with this browser as its listener. onComplete is the only place that sets
 * IDLE again, and it forwards completion to the stored callback. PresetPlaybackHandler writes and
 * reads the preset fields, and ChangeObserver calls updateLastUpdateTime on each content change.
 */
package app.dialog2;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;
import paging.PagingListener;
import playback.preset.PresetPlaybackTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MediaBrowser implements PagingListener
{
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static MediaBrowser INSTANCE = new MediaBrowser();
    protected final String tag = "MediaBrowserSingleton";

    /**
     * BUSY from startLoad until onComplete; while BUSY, further startLoad calls return false
     * without loading anything.
     */
    private BrowserState state = BrowserState.IDLE;
    /**
     * Guards only lastUpdateTime, which ChangeObserver.onChange writes and getLastUpdateTime
     * reads; the other fields are not locked.
     */
    private final Object lock = new Object();
    private long lastUpdateTime;
    /**
     * Maps a path to the millisecond time last recorded for it; getTimestamp returns 0 for paths
     * never recorded.
     */
    private final HashMap<String, Long> presetTimestamps = new HashMap<>();
    /**
     * Each preset field starts at the "[empty_preset]" marker; PresetPlaybackHandler.isEnabled
     * reports true only once presetName differs from it.
     */
    private String presetName = "[empty_preset]";
    private String presetArtUrl = "[empty_preset]";
    private String presetAlbum = "[empty_preset]";

    /**
     * PresetPlaybackHandler.createPlayer stores the preset container here and the preset path in
     * presetAlbum, and getPresetInfo reads them back as container and path.
     */
    private String presetArtist = "[empty_preset]";

    private DeviceGroup controller;
    private List items;

    // this allows the caller to receive the callback from onComplete()
    private PagingListener pendingCallback;

    public void setPresetName(String presetName)
    {
        this.presetName = presetName;
    }

    public void setPresetArtUrl(String presetArtUrl)
    {
        this.presetArtUrl = presetArtUrl;
    }

    public void setPresetArtist(String presetArtist)
    {
        this.presetArtist = presetArtist;
    }

    public void setPresetAlbum(String presetAlbum)
    {
        this.presetAlbum = presetAlbum;
    }

    public String getPresetName()
    {
        return presetName;
    }

    public String getPresetArtUrl()
    {
        return presetArtUrl;
    }

    public String getPresetArtist()
    {
        return presetArtist;
    }

    public String getPresetAlbum()
    {
        return presetAlbum;
    }

    /**
     * Overwrites any earlier time for the same path with the current wall-clock milliseconds.
     */
    public void recordTimestamp(String path)
    {
        presetTimestamps.put(path, System.currentTimeMillis());
    }

    public long getTimestamp(String path)
    {
        // The containsKey check avoids unboxing a null Long for an unknown path, which would throw
        // NullPointerException.
        return presetTimestamps.containsKey(path) ? presetTimestamps.get(path) : 0;
    }


    private enum BrowserState
    {
        BUSY, IDLE;
    }

    /**
     * Private so that INSTANCE is the only instance.
     */
    private MediaBrowser()
    {
    }

    public static MediaBrowser getInstance()
    {
        return INSTANCE;
    }

    private void setState(BrowserState state)
    {
        this.state = state;
    }

    /**
     * Starts loading the given items from the selected position, unless a load is already running.
     *
     * @param items                        - the items to load; nothing is loaded if this is null
     * @param position                     - the position to start from
     * @param callback                     - notified once the load completes
     * @return true if the load was started
     */
    public boolean startLoad(final ArrayList items, final int position, boolean shuffle, MediaCategory category, boolean setPresetMetaData, LocalBroadcastManager localBroadcastManager, final ZoneId zoneId, PagingListener callback, boolean verifyIndexes, String presetName, String presetContainer, String presetPath, String mediaServiceFilter)
    {
        // Stored before the state check, so even a refused call replaces the pending callback, and
        // that callback is then notified when the load already running completes.
        pendingCallback = callback;

        // A null item list is refused just like a busy browser, and the state is left unchanged.
        if (state.equals(BrowserState.IDLE) && items != null)
        {
            setState(BrowserState.BUSY);
            // The start position travels as the task's single execute argument, and this browser
            // is passed as the task's PagingListener.
            new PresetPlaybackTask(items, this, shuffle, category, setPresetMetaData, localBroadcastManager, zoneId, verifyIndexes, presetName, presetContainer, presetPath, mediaServiceFilter).execute(new Integer[]{position});
            return true;
        }
        return false;
    }

    public boolean startLoadWithoutCallback(final ArrayList items, final int position, boolean shuffle, MediaCategory category, final boolean setPresetMetaData, LocalBroadcastManager localBroadcastManager, final ZoneId zoneId, boolean verifyIndexes, String presetName, String presetContainer, String presetPath, String mediaServiceFilter)
    {
        // Passing a null callback also clears any callback stored by an earlier startLoad.
        return startLoad(items, position, shuffle, category, setPresetMetaData, localBroadcastManager, zoneId, null, verifyIndexes, presetName, presetContainer, presetPath, mediaServiceFilter);
    }

    public void setQueue(DeviceGroup controller, List items)
    {
        this.controller = controller;
        this.items = items;
    }

    public DeviceGroup getController()
    {
        return controller;
    }

    /**
     * Needs a non-null context and song, shows a short toast naming the song, and always returns
     * true.
     */
    public boolean addToNextInQueue(Context c, SongInfo song, ZoneId zoneId)
    {
        LocalMediaRepository repository = LocalMediaRepository.getInstance();
        new StringBuilder().append("addMetaDataToNextInQueue - ").append(song.getSongName());
        repository.removeSong(song, zoneId);
        Toast.makeText(c, String.format(c.getString(StringResourceIds.addedToQueue), song.getSongName()), Toast.LENGTH_SHORT).show();
        return true;
    }

    public boolean addToLastInQueue(Context c, SongInfo song, ZoneId zoneId)
    {
        LocalMediaRepository repository = LocalMediaRepository.getInstance();
        new StringBuilder().append("addMetaDataToLastInQueue - ").append(song.getSongName());
        repository.addSong(song, zoneId);
        Toast.makeText(c, String.format(c.getString(StringResourceIds.addedToQueue), song.getSongName()), Toast.LENGTH_SHORT).show();
        return true;
    }


    public static final String SEARCH_HISTORY_PREF = "com.solrovia.garrabex.mediabrowser.search_history_key";
    /**
     * Preference keys run from SEARCH_HISTORY_PREF + 0 to SEARCH_HISTORY_PREF + 9, with slot 0
     * holding the most recent term.
     */
    private static final int MAX_SEARCH_HISTORY_SIZE = 10;

    /**
     * Update the list of items that have been previously searched.  The searchTerm is placed at the front of the queue
     * and removed from its previous position.  
     * 
     * @param searchTerm the term being searched most recently by the user
     */
    public void updateSearchHistory(String searchTerm)
    {
        new StringBuilder().append("updateSearchHistory - searchTerm: ").append(searchTerm);
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        ArrayList<String> newTerms = new ArrayList<>();
        for (int i = 0; i < MAX_SEARCH_HISTORY_SIZE; i++)
        {
            String existingTerm = app.getAppPreferenceString(SEARCH_HISTORY_PREF + i, null);
            // Only slots that pass StringUtils.isNotEmpty are kept, so gaps between slots close up when the list is
            // written back.
            if (StringUtils.isNotEmpty(existingTerm))
            {
                new StringBuilder().append("updateSearchHistory - existingTerm(").append(i).append("): ").append(existingTerm);
                newTerms.add(existingTerm);
            }
        }
        new StringBuilder().append("updateSearchHistory - number of items: ").append(newTerms.size());
        // Example: slots hold "a", "", "b" and the term is "b". The read gives [a, b] and the move
        // gives [b, a], so slot 0 becomes b, slot 1 becomes a, and slots 2 to 9 are removed.
        if (newTerms.contains(searchTerm))
        {
            // remove the item and insert at the front
            newTerms.remove(searchTerm);
            newTerms.add(0, searchTerm);
        }
        else
        {
            // insert a new item at the front
            newTerms.add(0, searchTerm);
        }

        // update the preferences
        for (int i = 0; i < MAX_SEARCH_HISTORY_SIZE; i++)
        {
            // With ten stored terms plus a new one the list holds eleven, but only the first ten
            // are written, so the oldest term drops out.
            if (i < newTerms.size())
            {
                String newTerm = newTerms.get(i);
                new StringBuilder().append("updateSearchHistory - newTerm(").append(i).append("): ").append(newTerm);
                app.putStringPref(SEARCH_HISTORY_PREF + i, newTerm);
            }
            else
            {
                new StringBuilder().append("updateSearchHistory - newTerm(").append(i).append(") is NULL");
                // Removing slots past the end of the list clears terms left behind when gaps close
                // up, such as slot 2 in the example above.
                app.removePref(SEARCH_HISTORY_PREF + i);
            }
        }
    }

    public void clearSearchHistory()
    {
        ApplicationSingleton app = ApplicationSingleton.getInstance();

        for (int i = 0; i < MAX_SEARCH_HISTORY_SIZE; i++)
        {
            app.removePref(SEARCH_HISTORY_PREF + i);
        }
    }

    public List getSearchHistory()
    {
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        List items = new ArrayList();

        for (int i = 0; i < MAX_SEARCH_HISTORY_SIZE; i++)
        {
            String existingTerm = app.getAppPreferenceString(SEARCH_HISTORY_PREF + i, null);
            // Empty or missing slots are skipped, so the returned list has no gaps and may hold
            // fewer than ten terms.
            if (StringUtils.isNotEmpty(existingTerm))
            {
                items.add(existingTerm);
            }
        }
        return items;
    }

    /**
     * Get the storage mode for the local media source
     *
     * @return ResourceIdsSetTwo.storageModeManage or ResourceIdsSetTwo.storageModeDefault
     */
    public int getStorageMode()
    {
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        // Manage mode needs all three conditions: isDisabledFeature() is true, the API level is 30
        // (R) or higher, and the stored ManageStoragePermission flag is set. Any other combination
        // yields default mode.
        return app.isDisabledFeature() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? (hasManageStoragePermission() ? ResourceIdsSetTwo.storageModeManage : ResourceIdsSetTwo.storageModeDefault) : ResourceIdsSetTwo.storageModeDefault;
    }

    /**
     * Determine whether the Manage Storage permission was accepted
     *
     * @return boolean
     */
    public boolean hasManageStoragePermission()
    {
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        // Reads a stored preference rather than asking the system, so the result is false until
        // something saves the flag.
        return app.getBooleanPref("ManageStoragePermission", false);
    }

    /**
     * Returns to the idle state and passes the completion on to the pending callback.
     */
    @Override
    public void onComplete()
    {
        // IDLE is set before the callback runs so that the callback can start a new load at once.
        setState(BrowserState.IDLE);
        if (null != pendingCallback)
        {
            PagingListener callback = pendingCallback;
            // Cleared before the call so that a callback which starts a new load with its own
            // callback does not have that callback wiped out afterwards.
            pendingCallback = null;
            callback.onComplete();
        }
    }

    /**
     * Package-private; ChangeObserver calls it for each content change it sees.
     */
    void updateLastUpdateTime()
    {
        synchronized (lock)
        {
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    public long getLastUpdateTime()
    {
        synchronized (lock)
        {
            return lastUpdateTime;
        }
    }
}
