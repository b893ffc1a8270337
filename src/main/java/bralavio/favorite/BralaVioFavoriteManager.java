/*
 * Toggles whether a station or track is a favorite in the background and reports successful
 * changes with a local broadcast. toggleFavorite swaps the menu item's action view for a progress
 * layout, disables the item, records the task under a key built from the item id and starts it.
 * The task asks the facade whether the item is already checked and calls one of two facade methods
 * to match. When the task ends it re-enables the menu item, clears its action view and drops its
 * key from the shared map, and on success it broadcasts the item name and whether the item was
 * removed. cancelAll cancels every recorded task and empties the map.
 */
package bralavio.favorite;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import app.ui.ActionViewHelper;
import app.bralavio.BralavioController;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import telretia.ErrorCode;
import telretia.StationItem;
import telretia.TrackItem;
import telretia.BralavioException;
import telretia.BralavioFacade;

public class BralaVioFavoriteManager extends ActionViewHelper {
    /**
     * Shared with every task, keyed by favoriteKey; a second toggle for the same id replaces the
     * earlier entry, and each task removes its own key when it finishes.
     */
    private final Map<String, PriorityAsyncTask<Void, Void, ?>> pendingTasks = new LinkedHashMap<>();
    private final BralavioFacade favoritesRepository = BralavioFacade.getInstance();
    private final LocalBroadcastManager broadcastManager;

    public BralaVioFavoriteManager(Context context) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Gives the nested task the same key format that toggleFavorite uses when it records the task.
     */
    static String taskKey(String str) {
        return favoriteKey(str);
    }

    private static String favoriteKey(String str) {
        // For example, id "42" gives "bralaVioFavoriteUpdate-42".
        return "bralaVioFavoriteUpdate-" + str;
    }

    public void cancelAll() {
        for (PriorityAsyncTask<Void, Void, ?> priorityAsyncTask : this.pendingTasks.values()) {
            priorityAsyncTask.cancel2(true);
        }
        // Cleared after cancelling so entries for cancelled tasks do not linger.
        this.pendingTasks.clear();
    }

    public void toggleFavorite(MenuItem menuItem, Object obj, Context context) {
        PriorityAsyncTask<Void, Void, ?> favoriteUpdateTask = new FavoriteUpdateTask(this.broadcastManager, this.favoritesRepository, this.pendingTasks, menuItem, obj);
        // The menu item shows a progress view and stays disabled until the result re-enables it.
        if (menuItem != null) {
            setActionViewFromLayout(menuItem, context, ResourceIdsSetOne.progressActionLayout);
            menuItem.setEnabled(false);
        }
        // Objects of other types still run the task but are never entered in the map.
        if (obj instanceof StationItem) {
            this.pendingTasks.put(favoriteKey(((StationItem) obj).getId()), favoriteUpdateTask);
        } else if (obj instanceof TrackItem) {
            this.pendingTasks.put(favoriteKey(((TrackItem) obj).getId()), favoriteUpdateTask);
        }
        favoriteUpdateTask.execute(new Void[0]);
    }

    private static class FavoriteUpdateTask extends BaseFavoriteTask {
        private LocalBroadcastManager broadcastManager;
        private String itemId;
        private String itemName;
        /**
         * Held weakly so a running task does not keep the menu item alive.
         */
        private final WeakReference<MenuItem> menuItemRef;
        private Map<String, PriorityAsyncTask<Void, Void, ?>> pendingTasks;
        /**
         * Stays false unless the item was already checked when the task ran.
         */
        private boolean removedFromFavorites;
        private final Object target;
        private BralavioFacade repository;

        public FavoriteUpdateTask(LocalBroadcastManager localBroadcastManager, BralavioFacade bralavioFacade, Map<String, PriorityAsyncTask<Void, Void, ?>> map, MenuItem menuItem, Object obj) {
            super();
            this.menuItemRef = new WeakReference<>(menuItem);
            this.target = obj;
            this.repository = bralavioFacade;
            this.pendingTasks = map;
            this.broadcastManager = localBroadcastManager;
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            onUpdateResult(errorCode);
        }

        protected ErrorCode performUpdate(Void... voidArr) {
            ErrorCode errorCode = ErrorCode.SUCCESS;
            try {
                Object obj = this.target;
                if (obj != null) {
                    if (obj instanceof TrackItem) {
                        TrackItem trackItem = (TrackItem) obj;
                        this.itemId = trackItem.getId();
                        this.itemName = trackItem.getName();
                        // An already checked item goes through getStationArtUrl and counts as
                        // removed; otherwise getStationUrl is called.
                        if (this.repository.hasChecked(trackItem)) {
                            this.repository.getStationArtUrl(trackItem);
                            this.removedFromFavorites = true;
                        } else {
                            this.repository.getStationUrl(trackItem);
                        }
                    } else if (obj instanceof StationItem) {
                        StationItem stationItem = (StationItem) obj;
                        this.itemName = stationItem.getName();
                        this.itemId = stationItem.getId();
                        if (this.repository.hasChecked(stationItem)) {
                            this.repository.getPodcastArtUrl(stationItem);
                            this.removedFromFavorites = true;
                        } else {
                            this.repository.getPodcastUrl(stationItem);
                        }
                    }
                }
                // A null target returns SUCCESS without any facade call.
                return errorCode;
            } catch (BralavioException e) {
                // Only BralavioException is mapped to its error code; any other exception is not
                // caught here.
                return e.getErrorCode();
            }
        }

        protected void onUpdateResult(ErrorCode errorCode) {
            super.onPostExecute(errorCode);
            // Uses the same key format as toggleFavorite, so the entry recorded for this item id
            // is removed.
            this.pendingTasks.remove(BralaVioFavoriteManager.taskKey(this.itemId));
            MenuItem menuItem = this.menuItemRef.get();
            if (menuItem != null) {
                // The menu item is restored whether the update succeeded or failed.
                menuItem.setEnabled(true);
                MenuItemCompat.setActionView(menuItem, null);
            }
            // Only success records the playback-helper entry and sends the broadcast; on failure
            // the item is only re-enabled.
            if (errorCode == ErrorCode.SUCCESS) {
                BralavioController.getInstance().getPlaybackHelper().add("CommonListFragment");
                Intent intent = new Intent("com.solrovia.garrabex.bralavio.favorite_task_success");
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.name", this.itemName);
                intent.putExtra("com.solrovia.garrabex.bralavio.extras.is_removed_from_favorite", this.removedFromFavorites);
                this.broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected ErrorCode doInBackground(Void... voidArr) {
            return performUpdate(voidArr);
        }
    }

    private abstract static class BaseFavoriteTask extends PriorityAsyncTask<Void, Void, ErrorCode> {
        @Override
        protected int getPriority() {
            // Every favorite task runs with priority 4.
            return 4;
        }
    }
}
