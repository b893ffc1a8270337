package app.iheart.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toast;

import cache.CacheManager;
import app.playback2.PlaybackListener;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioDataSet;
import com.solrovia.garrabex.sdk.jalsalin.FavoriteAction;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.LiveRadioDataSet;
import com.solrovia.garrabex.sdk.jalsalin.TalkStationDataSet;
import com.solrovia.garrabex.sdk.jalsalin.FavoriteStationType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import com.solrovia.garrabex.StringResourceIds;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a helper class that handles updating of jalsaLin favorites for all clients that may need to perform this update.
 */
public class StationFavoriteHelper
{
    /**
     * Captured once at construction. isStationFavorite and removeStationFavorite instead re-read
     * JalsaLinManager.getInstance() on every call and check it for null.
     */
    private final JalsaLinManager radioManager = JalsaLinManager.getInstance();
    /**
     * Held weakly so the helper does not keep the Context alive. Every toast is skipped once the
     * Context has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Keys are the station id with a per-kind prefix, so one station can have a lookup, an update,
     * a "For You" update and a delete tracked at once. Putting a second task under an existing key
     * replaces the entry without cancelling the earlier task, which then cannot be reached by
     * cancelAllTasks or cancelFavoriteLookup.
     */
    private Map tasks = new LinkedHashMap();
    private final LocalBroadcastManager listener;

    private final String favoriteLabel;
    private final String unfavoriteLabel;
    private final String sizeExceededMessage;
    private final String favoritedMessage;
    private final String unfavoritedMessage;
    private final String forYouMessage;
    private final String stationDeleteFormat;

    public StationFavoriteHelper(Context context, LocalBroadcastManager favoriteListener)
    {
        this.listener = favoriteListener;
        this.contextRef = new WeakReference(context);

        // All labels and messages are read here, while the Context is certainly alive, so menu
        // titles can still be compared and set after the Context is gone.
        Resources resources = context.getResources();

        favoriteLabel = resources.getString(StringResourceIds.add_to_favorites);
        unfavoriteLabel = resources.getString(StringResourceIds.remove_from_favorites);

        sizeExceededMessage = resources.getString(StringResourceIds.favorites_limit_reached);
        favoritedMessage = resources.getString(StringResourceIds.added_to_favorites);
        unfavoritedMessage = resources.getString(StringResourceIds.removed_from_favorites);
        forYouMessage = resources.getString(StringResourceIds.for_you_updated);

        stationDeleteFormat = resources.getString(StringResourceIds.station_deleted);
    }

    /**
     * Build the key for looking up a particular station's favorite status.
     */
    private String buildLookupKey(String stationId)
    {
        return "jalsalinFavoriteLookup-" + stationId;
    }

    /**
     * Build the key for updating a particular station's favorite status.
     */
    private String buildUpdateKey(String stationId)
    {
        return "jalsalinFavoriteUpdate-" + stationId;
    }

    /**
     * Build the key for updating a particular station as "For You" with jalsaLin.
     */
    private String buildForYouKey(String stationId)
    {
        return "jalsalinForYouUpdate-" + stationId;
    }

    /**
     * Build the key for deleting a particular station.
     */
    private String buildStationDeleteKey(String stationId)
    {
        return "jalsalinStationDeleteUpdate-" + stationId;
    }

    /**
     * Toggle the favorite status of a particular station.
     *
     * @param stationId   the id of the station who's status is being updated.
     * @param stationType the item's type, as a {@link FavoriteStationType} string value.
     * @param item        the {@link MenuItem} that will have its status updated.
     * @param notify      a {@link PlaybackListener} that will be notified when the update succeeds.
     */
    public void toggleStationFavorite(String stationId, String stationName, String stationType, MenuItem item, PlaybackListener notify, boolean sync)
    {
        // The action is taken only from the current menu title, compared case-insensitively with
        // the two localized labels. A title matching neither returns before any task is created
        // and before the cache refresh.
        FavoriteAction action;
        // Based on the menu item's title, we'll determine whether this item should be added as a favorite, or removed.
        if (item.getTitle().toString().equalsIgnoreCase(favoriteLabel))
        {
            action = FavoriteAction.FAVORITE;
        }
        else if (item.getTitle().toString().equalsIgnoreCase(unfavoriteLabel))
        {
            action = FavoriteAction.UNFAVORITE;
        }
        else
        {
            return;
        }

        // FavoriteStationType.valueOf throws IllegalArgumentException when stationType is not exactly the name of
        // a FavoriteStationType constant. That happens here on the caller's thread, before the map is touched.
        BaseFavoriteTask updateTask = new FavoriteUpdateTask(item, stationId, stationName, stationType, notify, action);
        // Registering under the update key makes startFavoriteLookup hold back its lookup until
        // this task's onPostExecute runs.
        tasks.put(buildUpdateKey(stationId), updateTask);
        updateTask.execute();

        if (!sync)
        {
            // This runs as soon as the task is queued, not when it finishes, so the refreshed
            // fragment may still show the old favorite state.
            CacheManager.getInstance().getFragmentCache().refresh("MyStationsFragment", null);
        }
    }

    /**
     * Toggle the favorite status of a particular station.
     *
     * @param stationId   the id of the station who's status is being updated.
     * @param stationType the item's type, as a {@link FavoriteStationType} string value.
     * @param item        the {@link MenuItem} that will have its status updated.
     * @param notify      a {@link PlaybackListener} that will be notified when the update succeeds.
     */
    public void toggleFavoriteById(int stationId, String stationName, String stationType, MenuItem item, PlaybackListener notify, boolean sync)
    {
        FavoriteAction action;
        // Based on the menu item's title, we'll determine whether this item should be added as a favorite, or removed.
        if (item.getTitle().toString().equalsIgnoreCase(favoriteLabel))
        {
            action = FavoriteAction.FAVORITE;
        }
        else if (item.getTitle().toString().equalsIgnoreCase(unfavoriteLabel))
        {
            action = FavoriteAction.UNFAVORITE;
        }
        else
        {
            return;
        }

        BaseFavoriteTask updateTask = new StationIdFavoriteUpdateTask(item, stationId, stationName, stationType, notify, action);
        // The int id is turned into the same string form used by the String-based methods, so 42
        // and "42" share the keys "jalsalinFavoriteUpdate-42" and
        // "jalsalinFavoriteLookup-42". An update made by id therefore holds back a lookup made
        // by string id, and the reverse is also true.
        tasks.put(buildUpdateKey(String.valueOf(stationId)), updateTask);
        updateTask.execute();

        if (!sync)
        {
            CacheManager.getInstance().getFragmentCache().refresh("MyStationsFragment", null);
        }
    }

    /**
     * Start an update to mark a particular station as "For You" on jalsaLin.
     *
     * @param stationId   the id of the station who's status is being updated.
     * @param stationZone the zone of the station being updated.
     * @param notify      a {@link PlaybackListener} that will be notified when the update succeeds.
     */
    public void startForYouUpdate(String stationId, String stationZone, String stationName, PlaybackListener notify)
    {
        // This is the only start method that ignores a repeat request while one is pending for the
        // same station. The other methods replace the map entry.
        if (!tasks.containsKey(buildForYouKey(stationId)))
        {
            BaseFavoriteTask updateTask = new ForYouUpdateTask(stationId, stationZone, stationName, notify);
            tasks.put(buildForYouKey(stationId), updateTask);
            updateTask.execute();
        }
    }

    public void cancelFavoriteLookup(String stationId)
    {
        if (tasks.containsKey(buildLookupKey(stationId)))
        {
            BaseFavoriteTask lookupTask = (BaseFavoriteTask) tasks.get(buildLookupKey(stationId));
            if (lookupTask != null)
            {
                lookupTask.cancel2(true);
            }
            tasks.remove(buildLookupKey(stationId));
        }
    }

    /**
     * Cancellation follows the map's insertion order. Lookups that are being held back are also
     * dropped, so they never run.
     */
    public void cancelAllTasks()
    {
        // Cancel any pending lookups & update tasks and remove them from the tasks Map.
        for (Object favoriteUpdateTask : tasks.values())
        {
            ((BaseFavoriteTask) favoriteUpdateTask).cancel2(true);
        }
        tasks.clear();
    }

    /**
     * Start a delete for the offline station.
     *
     * @param stationId   the id of the station who's status is being updated.
     * @param stationName the name of the station, shown in the confirmation message.
     * @param stationZone the zone of the station being updated.
     * @param notify      a {@link PlaybackListener} that will be notified when the delete succeeds.
     */
    public void startStationDelete(String stationId, String stationName, String stationZone, PlaybackListener notify)
    {
        BaseFavoriteTask updateTask = new StationDeleteTask(stationId, stationName, stationZone, notify);
        tasks.put(buildStationDeleteKey(stationId), updateTask);
        updateTask.execute();
    }

    /**
     * Check if a particular station has been marked as "Favorite" on jalsaLin.
     *
     * @param stationId the id of the station who's status should be checked.
     * @return true if the station is marked as a favorite, false otherwise.
     */
    public boolean isStationFavorite(String stationId) throws JalsaLinException
    {
        // Returns false when no manager instance exists. Exceptions from the manager reach the
        // caller.
        if (JalsaLinManager.getInstance() != null)
        {
            return JalsaLinManager.getInstance().isStationSaved(stationId);
        }
        else
        {
            return false;
        }
    }

    /**
     * Start a lookup to see if the current station is marked as a "Favorite" on jalsaLin.
     *
     * @param stationId the id of the station who's status is being checked.
     * @param item      the {@link MenuItem} that will have its status updated based on whether or not this station is marked as a favorite.
     */
    public void startFavoriteLookup(String stationId, MenuItem item)
    {
        // The lookup is stored even when it is not started, so that
        // FavoriteUpdateTask.onPostExecute can find it and run it once the pending update ends.
        BaseFavoriteTask lookupTask = new FavoriteLookupTask(item, stationId);
        tasks.put(buildLookupKey(stationId), lookupTask);
        // With no update pending, the lookup runs now. Otherwise it waits, so the title is not set
        // from a state the update is about to change.
        if (!tasks.containsKey(buildUpdateKey(stationId)))
        {
            lookupTask.execute();
        }
    }

    /**
     * Start a lookup to see if the current station is marked as a "Favorite" on jalsaLin.
     *
     * @param stationId the id of the station who's status is being checked.
     * @param item      the {@link MenuItem} that will have its status updated based on whether or not this station is marked as a favorite.
     */
    public void startFavoriteLookupById(int stationId, MenuItem item)
    {
        BaseFavoriteTask lookupTask = new FavoriteStatusTask(item, stationId);
        tasks.put(buildLookupKey(String.valueOf(stationId)), lookupTask);
        if (!tasks.containsKey(buildUpdateKey(String.valueOf(stationId))))
        {
            lookupTask.execute();
        }
    }


    public void removeStationFavorite(String stationId)
    {
        if (JalsaLinManager.getInstance() != null)
        {
            JalsaLinManager.getInstance().setSessionToken(stationId);
        }
    }

    /**
     * This is the base Task class to provide common functionality to the lookup and update tasks.
     */
    private abstract class BaseFavoriteTask extends PriorityAsyncTask<Void, Integer, JalsaLinErrorCode>
    {
        /**
         * @return Always return a priority of 4.
         */
        @Override
        protected int getPriority()
        {
            // Every task of this helper uses the same priority, so none of them is favoured over
            // another.
            return 4;
        }
    }

    /**
     * This class is a concrete implementation of a {@link BaseFavoriteTask} that updates a particular item's favorite status.
     */
    private class FavoriteUpdateTask extends BaseFavoriteTask
    {
        protected final String stationId;
        protected final String stationName;
        protected final FavoriteAction favoriteAction;
        protected com.solrovia.garrabex.sdk.jalsalin.Error[] errors;
        protected final WeakReference<MenuItem> menuItemRef;
        protected final WeakReference<PlaybackListener> callbackRef;
        /**
         * Not final because StationIdFavoriteUpdateTask replaces it with the zone that was
         * actually used for the request.
         */
        protected FavoriteStationType stationType;
        /**
         * Stays false when no request was made or the request reported failure. On SUCCESS it
         * decides only whether a toast appears; the callback and the broadcast do not depend on
         * it.
         */
        protected boolean started;

        public FavoriteUpdateTask(MenuItem item, String id, String name, String type, PlaybackListener callback, FavoriteAction action)
        {
            menuItemRef = new WeakReference(item);
            stationId = id;
            stationName = name;
            favoriteAction = action;
            // A type that is not a FavoriteStationType constant name makes the constructor throw, and the task is
            // never created.
            stationType = FavoriteStationType.valueOf(type);
            callbackRef = new WeakReference(callback);
        }

        @Override
        protected JalsaLinErrorCode doInBackground(Void... params)
        {
            JalsaLinErrorCode resultEnum = JalsaLinErrorCode.SUCCESS;

            try
            {
                started = radioManager.startPlayback(stationId, stationName, stationType);
            }
            catch (JalsaLinException ihre)
            {
                errors = ihre.getErrors();
                resultEnum = ihre.getJalsaLinErrorEnum();
            }

            return resultEnum;
        }

        /**
         * Also used by StationIdFavoriteUpdateTask, whose stationId is String.valueOf of the int
         * id, so its keys match the ones written by toggleFavoriteById.
         */
        @Override
        protected void onPostExecute(JalsaLinErrorCode result)
        {
            // Clear the update task from the tasks Map.
            tasks.remove(buildUpdateKey(stationId));
            // Run the lookup that was held back while this update was pending.
            if (tasks.containsKey(buildLookupKey(stationId)))
            {
                // The update key is removed first, so lookups started from now on run at once. The
                // held-back lookup removes its own key in its onPostExecute.
                BaseFavoriteTask lookupTask = (BaseFavoriteTask) tasks.get(buildLookupKey(stationId));
                if (lookupTask != null)
                {
                    lookupTask.execute();
                }
            }

            if (result == JalsaLinErrorCode.SUCCESS)
            {
                PlaybackListener notify = callbackRef.get();
                Context context = contextRef.get();

                if (favoriteAction == FavoriteAction.UNFAVORITE)
                {
                    // notify that the user has successfully removed the specified station as a favorite on jalsaLin.
                    if (context != null && started)
                    {
                        Toast.makeText(context, unfavoritedMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // notify that the user has successfully added the specified station as a favorite on jalsaLin.
                    if (context != null && started)
                    {
                        Toast.makeText(context, favoritedMessage, Toast.LENGTH_SHORT).show();
                    }
                }

                // Notify the listener (if any) that the update completed.
                if (notify != null)
                {
                    notify.onPlaybackStarted();
                }
                // The broadcast goes out on every SUCCESS, including cases where started is false,
                // for example when the id-based switch found no station.
                if (listener != null)
                {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.iheart.station_favorite_update");
                    listener.sendBroadcast(intent);
                }
            }
            // Check if favorite size was exceeded then show a Toast prompting the user.
            else if (result == JalsaLinErrorCode.JALSALIN_FAVORITE_SIZE_EXCEEDED)
            {
                Context context = contextRef.get();
                if (context != null)
                {
                    Toast.makeText(context, sizeExceededMessage, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Context context = contextRef.get();
                if (context != null)
                {
                    // Without server error details the toast shows the enum constant's name.
                    // Otherwise it shows the first error's description.
                    String text = "" + result;
                    if (errors != null)
                    {
                        text = errors[0].getDescription();
                    }
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This class is a concrete implementation of a {@link BaseFavoriteTask} that updates a station id item's favorite status.
     */
    private class StationIdFavoriteUpdateTask extends FavoriteUpdateTask
    {
        private int numericStationId;

        public StationIdFavoriteUpdateTask(MenuItem item, int id, String name, String type, PlaybackListener rvi, FavoriteAction action)
        {
            super(item, String.valueOf(id), name, type, rvi, action);
            numericStationId = id;
        }

        @Override
        protected JalsaLinErrorCode doInBackground(Void... params)
        {
            JalsaLinErrorCode resultEnum = JalsaLinErrorCode.SUCCESS;

            try
            {
                // Turns the caller's zone into the zone sent to startPlayback: PODCAST becomes CT,
                // LR, LRRM and DL become LR, and ARTIST, TRACK and FEATURED_STATION become CR. Any
                // other zone makes no request, so the result is SUCCESS and started stays false.
                switch (stationType)
                {
                    case PODCAST:
                        TalkStationDataSet tsDS = null;
                        boolean noResults = false;
                        try
                        {
                            // An exception from this lookup is caught inside the case, so it never
                            // changes resultEnum. The task still ends with SUCCESS.
                            tsDS = radioManager.getTalkStations(numericStationId, false);
                        }
                        catch (JalsaLinException ihre)
                        {
                            ihre.printStackTrace();
                            noResults = true;
                        }

                        if (!noResults)
                        {
                            // Only the first talk station in the result is used. An empty or
                            // error-carrying result makes no request and leaves started false.
                            if (tsDS != null && tsDS.getErrors() == null && tsDS.getTalkStations() != null && tsDS.getTalkStations().length > 0)
                            {
                                stationType = FavoriteStationType.CT;
                                started = radioManager.startPlayback(tsDS.getTalkStations()[0].getTalkStationId(), tsDS.getTalkStations()[0].getName(), stationType);
                            }
                        }
                        else
                        {
                            // Notify the user that the talk station lookup failed. This runs on
                            // the worker thread, so the toast is posted to the main thread.
                            Context context = contextRef.get();
                            if (context != null)
                            {
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, StringResourceIds.station_lookup_failed, Toast.LENGTH_SHORT).show());
                            }
                        }
                        break;

                    case LR:
                    case LRRM:
                    case DL:
                        LiveRadioDataSet lrDS = radioManager.getLiveRadioData(numericStationId, stationName);
                        if (lrDS != null && lrDS.getErrors() == null)
                        {
                            stationType = FavoriteStationType.LR;
                            started = radioManager.startPlayback(String.valueOf(numericStationId), stationName, stationType);
                        }
                        break;

                    case ARTIST:
                        // The int id goes in the first position for ARTIST, the second for TRACK
                        // and the third for FEATURED_STATION. The other two positions are 0.
                        CustomRadioDataSet artistCrDS = radioManager.getCustomRadioData(numericStationId, 0, 0, stationName);
                        if (artistCrDS != null && artistCrDS.getErrors() == null && artistCrDS.getCustomRadio() != null && artistCrDS.getCustomRadio().length > 0)
                        {
                            stationType = FavoriteStationType.CR;
                            started = radioManager.startPlayback(artistCrDS.getCustomRadio()[0].getRadioStationID(), stationName, stationType);
                        }
                        break;

                    case TRACK:
                        CustomRadioDataSet trackCrDS = radioManager.getCustomRadioData(0, numericStationId, 0, stationName);
                        if (trackCrDS != null && trackCrDS.getErrors() == null && trackCrDS.getCustomRadio() != null && trackCrDS.getCustomRadio().length > 0)
                        {
                            stationType = FavoriteStationType.CR;
                            started = radioManager.startPlayback(trackCrDS.getCustomRadio()[0].getRadioStationID(), stationName, stationType);
                        }
                        break;

                    case FEATURED_STATION:
                        CustomRadioDataSet fsDS = radioManager.getCustomRadioData(0, 0, numericStationId, stationName);
                        if (fsDS != null && fsDS.getErrors() == null && fsDS.getCustomRadio() != null && fsDS.getCustomRadio().length > 0)
                        {
                            stationType = FavoriteStationType.CR;
                            started = radioManager.startPlayback(fsDS.getCustomRadio()[0].getRadioStationID(), stationName, stationType);
                        }
                        break;
                }
            }
            catch (JalsaLinException ihre)
            {
                errors = ihre.getErrors();
                resultEnum = ihre.getJalsaLinErrorEnum();
            }

            return resultEnum;
        }
    }

    /**
     * This class is a concrete implementation of a {@link BaseFavoriteTask} that updates a particular item's "For You" status.
     */
    private class ForYouUpdateTask extends BaseFavoriteTask
    {
        protected final String stationId;
        protected final String stationName;
        protected final WeakReference<PlaybackListener> callbackRef;
        protected boolean isSuccess = false;
        protected FavoriteStationType stationType;

        public ForYouUpdateTask(String id, String type, String name, PlaybackListener callback)
        {
            stationId = id;
            stationType = FavoriteStationType.valueOf(type);
            stationName = name;
            callbackRef = new WeakReference(callback);
        }

        @Override
        protected JalsaLinErrorCode doInBackground(Void... params)
        {
            JalsaLinErrorCode resultEnum = JalsaLinErrorCode.SUCCESS;

            try
            {
                // The zone's value is passed rather than its name, unlike the FavoriteStationType.valueOf parsing
                // in the constructor.
                isSuccess = radioManager.updatePassword(stationId, stationType.getValue());
            }
            catch (JalsaLinException ihre)
            {
                resultEnum = ihre.getJalsaLinErrorEnum();
            }

            return resultEnum;
        }

        @Override
        protected void onPostExecute(JalsaLinErrorCode result)
        {
            // Clear the update task from the tasks Map.
            tasks.remove(buildForYouKey(stationId));

            // Both conditions are required: a call that did not throw but returned false shows
            // nothing. Failures are not reported to the user.
            if (result == JalsaLinErrorCode.SUCCESS && isSuccess)
            {
                PlaybackListener notify = callbackRef.get();

                Context context = contextRef.get();
                if (context != null)
                {
                    Toast.makeText(context, forYouMessage, Toast.LENGTH_SHORT).show();
                }

                // Notify the listener (if any) that the "For You" update completed.
                if (notify != null)
                {
                    notify.onPlaybackError();
                }
            }
        }
    }

    /**
     * This class is a concrete implementation of a {@link BaseFavoriteTask} that deletes a particular item.
     */
    private class StationDeleteTask extends BaseFavoriteTask
    {
        protected final String stationId;
        protected final String stationName;
        protected final WeakReference<PlaybackListener> callbackRef;
        protected FavoriteStationType stationType;

        public StationDeleteTask(String id, String name, String type, PlaybackListener callback)
        {
            stationId = id;
            stationName = name;
            stationType = FavoriteStationType.valueOf(type);
            callbackRef = new WeakReference(callback);
        }

        @Override
        protected JalsaLinErrorCode doInBackground(Void... params)
        {
            JalsaLinErrorCode resultEnum = JalsaLinErrorCode.SUCCESS;

            try
            {
                // Zones other than LR, CR, FEATURED_STATION and CT send no request and are treated
                // as a successful delete. A null data set also counts as success.
                switch (stationType)
                {
                    case LR:
                        LiveRadioDataSet liveRadioStation = radioManager.getLiveRadioForQuery(stationId);
                        if (liveRadioStation != null && liveRadioStation.getErrors() != null && liveRadioStation.getErrors().length > 0)
                        {
                            // A data set that carries errors is turned into an exception holding
                            // the first error's code, so it reaches the same catch path as a
                            // thrown failure.
                            JalsaLinException ihre = new JalsaLinException();
                            ihre.setErrorEnum(liveRadioStation.getErrors()[0].getCode());
                            throw ihre;
                        }
                        break;
                    case CR:
                    case FEATURED_STATION:
                        CustomRadioDataSet customRadio = radioManager.getCustomRadio(stationId);
                        if (customRadio != null && customRadio.getErrors() != null && customRadio.getErrors().length > 0)
                        {
                            JalsaLinException ihre = new JalsaLinException();
                            ihre.setErrorEnum(customRadio.getErrors()[0].getCode());
                            throw ihre;
                        }
                        break;
                    case CT:
                        CustomRadioDataSet customTalk = radioManager.getCustomRadioById(stationId);
                        if (customTalk != null && customTalk.getErrors() != null && customTalk.getErrors().length > 0)
                        {
                            JalsaLinException ihre = new JalsaLinException();
                            ihre.setErrorEnum(customTalk.getErrors()[0].getCode());
                            throw ihre;
                        }
                        break;
                }
            }
            catch (JalsaLinException ihre)
            {
                resultEnum = ihre.getJalsaLinErrorEnum();
            }

            return resultEnum;
        }

        @Override
        protected void onPostExecute(JalsaLinErrorCode result)
        {
            // Clear the update task from the tasks Map.
            tasks.remove(buildStationDeleteKey(stationId));

            if (result == JalsaLinErrorCode.SUCCESS)
            {
                PlaybackListener notify = callbackRef.get();

                Context context = contextRef.get();
                if (context != null)
                {
                    // The station name fills the format's first placeholder. Without a
                    // placeholder, Formatter ignores the extra argument.
                    String deleteText = String.format(stationDeleteFormat, stationName);
                    Toast.makeText(context, deleteText, Toast.LENGTH_SHORT).show();
                }

                // Notify the listener (if any) that the station was deleted.
                if (notify != null)
                {
                    notify.onPlaybackStopped();
                }

                radioManager.setSessionToken(stationId);

                PlayerFacade playerFacade = PlayerFacade.getInstance();

                ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();

                // Playback is stopped only when the active zone is pending or busy, its source is
                // custom radio or custom talk, and that source's current id equals the deleted
                // stationId exactly. Any other playback is left running.
                if (playerFacade.hasPending(zone) || playerFacade.isBusy(zone))
                {
                    if (playerFacade.getSource(zone) == MediaSource.JALSALIN_CUSTOM_RADIO || playerFacade.getSource(zone) == MediaSource.JALSALIN_CUSTOM_TALK)
                    {
                        // Stop playback if the deleted station is the one currently playing in the active zone.
                        if (playerFacade.getSource(zone) == MediaSource.JALSALIN_CUSTOM_RADIO)
                        {
                            if (radioManager.getCurrentCustomRadio().getId().contentEquals(stationId))
                            {
                                radioManager.stopPlayback();
                            }
                        }
                        else
                        {
                            if (playerFacade.getSource(zone) == MediaSource.JALSALIN_CUSTOM_TALK)
                            {
                                if (radioManager.getTalkStation().getTalkStationId().contentEquals(stationId))
                                {
                                    radioManager.stopPlayback();
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * This class is a concrete implementation of a {@link BaseFavoriteTask} that is used to lookup and item's "Favorite" status.
     */
    private class FavoriteLookupTask extends BaseFavoriteTask
    {
        private final String stationId;
        private final WeakReference<MenuItem> menuItemRef;
        private boolean isFavorite;

        FavoriteLookupTask(MenuItem item, String id)
        {
            menuItemRef = new WeakReference(item);
            stationId = id;
        }

        @Override
        protected JalsaLinErrorCode doInBackground(Void... params)
        {
            JalsaLinErrorCode resultEnum = JalsaLinErrorCode.SUCCESS;
            try
            {
                isFavorite = radioManager.isStationSaved(stationId);
            }
            catch (JalsaLinException ihre)
            {
                resultEnum = ihre.getJalsaLinErrorEnum();
            }

            return resultEnum;
        }

        @Override
        protected void onPostExecute(JalsaLinErrorCode result)
        {
            // Clear the lookup task from the tasks Map.
            tasks.remove(buildLookupKey(stationId));

            if (result == JalsaLinErrorCode.SUCCESS)
            {
                MenuItem menuItem = menuItemRef.get();
                if (menuItem != null)
                {
                    menuItem.setEnabled(true);
                    // The item is re-enabled only on SUCCESS. After a failed lookup it keeps
                    // whatever enabled state and title it had.
                    menuItem.setTitle(isFavorite ? unfavoriteLabel : favoriteLabel);

                    if (!isFavorite)
                    {
                        try
                        {
                            // This second check runs only when the first lookup reported "not
                            // favorite". Its exception is printed and otherwise ignored, so the
                            // title set above stands.
                            if (isStationFavorite(stationId))
                            {
                                removeStationFavorite(stationId);
                            }
                        }
                        catch (JalsaLinException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * This class is a concrete implementation of a {@link BaseFavoriteTask} that is used to lookup and item's "Favorite" status.
     */
    private class FavoriteStatusTask extends BaseFavoriteTask
    {
        private final int stationId;
        private final WeakReference<MenuItem> menuItemRef;
        private String favoriteStatus;

        FavoriteStatusTask(MenuItem item, int id)
        {
            menuItemRef = new WeakReference(item);
            stationId = id;
        }

        @Override
        protected JalsaLinErrorCode doInBackground(Void... params)
        {
            JalsaLinErrorCode resultEnum = JalsaLinErrorCode.SUCCESS;
            try
            {
                favoriteStatus = radioManager.getProfileKey(stationId);
            }
            catch (JalsaLinException ihre)
            {
                resultEnum = ihre.getJalsaLinErrorEnum();
            }

            return resultEnum;
        }

        @Override
        protected void onPostExecute(JalsaLinErrorCode result)
        {
            // Clear the lookup task from the tasks Map.
            tasks.remove(buildLookupKey(String.valueOf(stationId)));

            boolean isFavorite = false;
            if (result == JalsaLinErrorCode.SUCCESS)
            {
                MenuItem menuItem = menuItemRef.get();
                if (menuItem != null)
                {
                    menuItem.setEnabled(true);
                    // A non-blank status string counts as favorite. A null string leaves the title
                    // unchanged, although the item is still re-enabled.
                    if (favoriteStatus != null)
                    {
                        isFavorite = favoriteStatus.trim().length() > 0;
                        menuItem.setTitle(isFavorite ? unfavoriteLabel : favoriteLabel);
                    }
                }
            }
        }
    }
}
