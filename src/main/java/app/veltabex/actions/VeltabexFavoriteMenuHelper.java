package app.veltabex.actions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.pririlor.VeltabexSessionManager;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * Handles the favorite menu items of Veltabex albums and artists.
 */
public class VeltabexFavoriteMenuHelper {

    private VeltabexManager veltabexManager = VeltabexManager.getInstance();

    private final WeakReference<Context> contextRef;

    /**
     * Holds both state-query tasks and update tasks, told apart by key prefix, so one item can
     * have one of each running at once. Only the latest task per key is kept: putting a second
     * task under the same key drops the first from the map without cancelling it.
     */
    private final Map favoriteTasks = new LinkedHashMap();

    private final String genericErrorText;

    private final String addFavoriteText;

    private final String addFavoriteSuccessText;

    private final String removeFavoriteText;

    private final String removeFavoriteSuccessText;

    /**
     * Constructor
     *
     * @param context the context in which this class is used.
     */
    public VeltabexFavoriteMenuHelper(Context context) {
        final Resources resources = context.getResources();
        addFavoriteText = resources.getString(StringResourceIds.add_to_favorites);
        genericErrorText = resources.getString(StringResourceIds.favorite_error);
        addFavoriteSuccessText = resources.getString(StringResourceIds.added_to_favorites);
        removeFavoriteText = resources.getString(StringResourceIds.remove_from_favorites);
        removeFavoriteSuccessText = resources.getString(StringResourceIds.removed_from_favorites);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Method used to build the key of the favorite state task of a menu item.
     *
     * @param id a String representing the id associated with the item
     * @param typeName a String representing the type of the item
     * @return a String serving as key for storing its task
     */
    private String buildFavoriteKey(final String id, final String typeName) {
        // Example: id "42" and type name "ALBUMS" give "veltabexFavoriteALBUMSFavoriteUpdate-42". The
        // extra "Favorite" keeps this key apart from the update key of the same item.
        return "veltabexFavorite" + typeName + "FavoriteUpdate-" + id;
    }

    /**
     * Method used to build the key of the favorite update task of a menu item.
     *
     * @param id a String representing the id associated with the item
     *
     * @param typeName a String representing the type of the item (album, artist etc.)
     * @return a String serving as key for storing its task
     */
    private String buildFavoriteUpdateKey(final String id, final String typeName) {
        // The same id and type give "veltabexALBUMSFavoriteUpdate-42", so an update never replaces
        // the state query of the same item in the map.
        return "veltabex" + typeName + "FavoriteUpdate-" + id;
    }

    /**
     * Method called to cancel the favorite state task of the given item
     *
     * @param id the id of the item
     * @param typeName the type of the item
     */
    public void cancelFavoriteUpdate(final String id, final String typeName) {
        // Only the state-query key is looked up, so an update task for the same item keeps
        // running.
        if (!favoriteTasks.containsKey(buildFavoriteKey(id, typeName))) {
            return;
        }

        MenuFavoriteTask task = (MenuFavoriteTask)favoriteTasks.get(buildFavoriteKey(id, typeName));
        if (task != null)
        {
            task.cancel2(true);
        }
        // The entry is removed right after cancelling rather than left to the task's own result
        // handling.
        favoriteTasks.remove(buildFavoriteKey(id, typeName));
    }

    /**
     * Method called to cancel all running tasks
     *
     */
    public void cancelAll() {
        // The unchecked cast holds because only MenuFavoriteTask subclasses are put into the map.
        for (MenuFavoriteTask task : (Collection<MenuFavoriteTask>)favoriteTasks.values()) {
            task.cancel2(true);
        }
        // Cleared after cancelling, so later removes by finishing tasks find nothing.
        favoriteTasks.clear();
    }

    /**
     * Method called to query the favorite state of the given item and update the menu item's title
     *
     * @param id the id of the item
     * @param menuItem the menu item to update
     * @param type the favorite list of the item
     */
    public void toggleFavorite(final String id, MenuItem menuItem, VeltabexTypes.FavoriteType type) {
        // This only queries the current state. Nothing is added or removed; the title becomes the
        // remove label for a favorite and the add label otherwise.
        MenuFavoriteTask task = new FavoriteToggleTask(menuItem, id, type);
        favoriteTasks.put(buildFavoriteKey(id, type.toString()), task);
        task.execute(new Void[0]);
    }

    /**
     * Method called to add the given item to or remove it from the favorites, depending on the menu item's title
     *
     * @param menuItem the selected menu item
     * @param id the id of the item
     * @param nameOfItem the name shown in the result message
     * @param listType the favorite list of the item
     */
    public void updateFavorite(MenuItem menuItem, String id, String nameOfItem, VeltabexTypes.FavoriteType listType) {
        final MenuFavoriteAction action;
        final String actionText = menuItem.getTitle().toString();
        // The menu title decides the action and is compared case-insensitively with the labels
        // loaded in the constructor. A title matching neither sends no request and leaves the item
        // enabled.
        if (actionText.equalsIgnoreCase(addFavoriteText)) {
            action = MenuFavoriteAction.ADD_TO_FAVORITE;
        }
        else if (actionText.equalsIgnoreCase(removeFavoriteText)) {
            action = MenuFavoriteAction.DELETE_FROM_FAVORITE;
        }
        else {
            return;
        }

        // FavoriteUpdateTask holds no menu item, so only a later successful state query through
        // toggleFavorite enables this item again.
        menuItem.setEnabled(false);
        FavoriteUpdateTask task = new FavoriteUpdateTask(id, nameOfItem, listType, action);
        favoriteTasks.put(buildFavoriteUpdateKey(id, listType.toString()), task);
        task.execute(new Void[0]);

        // The cached favorites screen is invalidated as soon as the request starts, not when it
        // completes. Other list types invalidate nothing.
        switch (listType) {
            case USER_FAVORITES_ALBUMS:
                VeltabexSessionManager.getInstance().getHistory().add("FavoritesAlbumsFragment");
                break;
            case USER_FAVORITES_ARTISTS:
                VeltabexSessionManager.getInstance().getHistory().add("FavoritesArtistsFragment");
                break;
        }
    }

    /**
     * Shared base so both task kinds fit the same map and cancelAll. Both run at the priority
     * returned here.
     */
    private abstract class MenuFavoriteTask extends PriorityAsyncTask {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * The task that queries the favorite state of an item and updates its menu item
     */
    private class FavoriteToggleTask extends MenuFavoriteTask {

        /**
         * Held weakly so a pending query does not keep the menu item reachable. If the item is
         * collected first, the result is dropped.
         */
        private final WeakReference<MenuItem> menuItemRef;
        private final VeltabexTypes.FavoriteType listType;
        private final String contentId;
        /**
         * Written by runFavoriteRequest and read in handleResult; it only counts when the result
         * is success.
         */
        private boolean favoriteNow;

        public FavoriteToggleTask(MenuItem menuItem, String contentId,
                                  VeltabexTypes.FavoriteType listType) {
            super();
            this.menuItemRef = new WeakReference<>(menuItem);
            this.listType = listType;
            this.contentId = contentId;
        }

        @SuppressWarnings("unchecked")
        protected VeltabexErrorCode runFavoriteRequest(Void... params) {
            VeltabexErrorCode errorCode = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                // When this check holds, no request is made and INVALID_PARAMS is returned, which
                // leaves the menu item unchanged.
                if (StringUtils.isEmpty(contentId)) {
                    errorCode = VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_PARAMS;
                }
                else {
                    favoriteNow = veltabexManager.isFavorite(contentId, listType);
                }

            } catch (VeltabexException veltabexException) {
                // Only VeltabexException is turned into an error code; other exceptions leave the
                // method.
                errorCode = veltabexException.getErrorEnum();
            }
            return errorCode;
        }

        @SuppressWarnings("unchecked")
        protected void handleResult(VeltabexErrorCode result) {

            // Removed first, whatever the result, so the map only lists tasks still running.
            favoriteTasks.remove(buildFavoriteKey(contentId, listType.toString()));
            MenuItem menuItem = menuItemRef.get();

            // Any result other than success, including null, leaves both the title and the enabled
            // state as they were.
            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS && menuItem != null) {
                menuItem.setEnabled(true);
                menuItem.setTitle(favoriteNow ? removeFavoriteText : addFavoriteText);
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            // Cancellation takes the same path so the task's key is still removed. The cast
            // expects a VeltabexErrorCode or null.
            VeltabexErrorCode errorCode = (VeltabexErrorCode) object;
            handleResult(errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runFavoriteRequest((Void[]) params);
        }
    }

    enum MenuFavoriteAction {
        ADD_TO_FAVORITE,
        DELETE_FROM_FAVORITE
    }

    /* The task that adds an item to or removes it from the favorites */
    private class FavoriteUpdateTask extends MenuFavoriteTask {

        private final MenuFavoriteAction action;
        private final VeltabexTypes.FavoriteType listType;
        private final String contentId;
        private final String contentName;
        /**
         * True only when addFavorite or removeFavorite reported a change. A call that changed
         * nothing still returns success.
         */
        private boolean changed;

        public FavoriteUpdateTask(String contentId, String contentName,
                                  VeltabexTypes.FavoriteType listType,
                                  MenuFavoriteAction action) {
            super();
            this.contentId = contentId;
            this.contentName = contentName;
            this.listType = listType;
            this.action = action;
        }

        @SuppressWarnings("unchecked")
        protected VeltabexErrorCode runFavoriteRequest(Void... params) {
            VeltabexErrorCode errorCode = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                switch (action) {
                    case ADD_TO_FAVORITE:
                        changed = veltabexManager.addFavorite(contentId, listType);
                        break;
                    case DELETE_FROM_FAVORITE:
                        changed = veltabexManager.removeFavorite(contentId, listType);
                        break;
                    default:
                        break;
                }
            } catch (VeltabexException exception) {

                exception.printStackTrace();

                    errorCode = exception.getErrorEnum();

            }
            return errorCode;
        }

        @SuppressWarnings("unchecked")
        protected void handleResult(VeltabexErrorCode result) {
            favoriteTasks.remove(buildFavoriteUpdateKey(contentId, listType.toString()));

            // Toasts need a live context; when it is gone, they are skipped.
            Context context = contextRef.get();
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {

                switch (action) {
                    case ADD_TO_FAVORITE:
                        if (context != null) {
                            if (changed) {
                                // The success label is used as a format string with the item name
                                // as its only argument.
                                Toast.makeText(context, String.format(addFavoriteSuccessText, contentName), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                // Only the artists and albums lists set an action. Any other list
                                // type sends an Intent without one.
                                if(listType == VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS){
                                    intent.setAction("com.solrovia.garrabex.veltabex.update_favorite_artists");
                                }else if(listType == VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS){
                                    intent.setAction("com.solrovia.garrabex.veltabex.pop_album_contents");
                                }
                                broadcastManager.sendBroadcast(intent);
                            }
                            else {
                                // A successful add that changed nothing is shown with the same
                                // text as a failure.
                                Toast.makeText(context, genericErrorText, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case DELETE_FROM_FAVORITE:
                        // A toast needs both a live context and a change. The broadcast below is
                        // sent for every successful remove, even when nothing changed or the
                        // context is gone.
                        if (context != null && changed) {
                            Toast.makeText(context, String.format(removeFavoriteSuccessText, contentName), Toast.LENGTH_SHORT).show();
                        }
                        Intent intent = new Intent();
                        if(listType == VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS){
                            intent.setAction("com.solrovia.garrabex.veltabex.update_favorite_artists");
                        }else if(listType == VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS){
                            intent.setAction("com.solrovia.garrabex.veltabex.pop_album_contents");
                        }
                        broadcastManager.sendBroadcast(intent);
                        break;
                    default:
                        break;
                }
            } else {
                // Only a failed add is shown; a failed remove gives no message.
                switch (action){
                    case ADD_TO_FAVORITE:
                        if(context != null){
                            Toast.makeText(context, genericErrorText, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        ;

                }
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            VeltabexErrorCode errorCode = (VeltabexErrorCode) object;
            handleResult(errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runFavoriteRequest((Void[]) params);
        }
    }
}
