package app.deezer.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import app.ui.ActionViewHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerMediaType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class that can be used to display/toggle the favorite status of tracks, albums and artists in menu items
 * in the Deezer UI.
 */

public class ArtistMenuFavorites extends ActionViewHelper {
    /**
     * Held weakly so this helper does not keep the context alive. The toggle task reads it again
     * when it finishes and skips every toast if it has been cleared.
     */
    private final WeakReference contextRef;
    /**
     * Keys are "deezerFavoriteLookup-<pid>" for status checks and "deezerFavoriteUpdate-<pid>" for
     * toggles, so a lookup and a toggle for the same pid get separate entries. Putting a second
     * task under an existing key replaces the earlier entry. Each task removes its own key when it
     * finishes.
     */
    private final Map pendingTasks;
    private final String addLabel;
    private final String removeLabel;
    private final String radioUnavailableLabel;
    private final String artistAddedMessage;
    private final String artistRemovedMessage;
    private final String albumAddedMessage;
    private final String albumRemovedMessage;
    private final DeezerServiceFacade deezerManager;

    /**
     * Public enum that defines the type of content.
     */
    public enum ContentType {
        TRACK, ALBUM, ARTIST
    }

    /**
     * Helper class that can be used to display/toggle the favorite status of tracks, albums and artists in menu items
     * in the Deezer UI.
     *
     * @param context context for retrieving strings
     */
    public ArtistMenuFavorites(Context context) {
        pendingTasks = new LinkedHashMap();
        contextRef = new WeakReference<>(context);
        deezerManager = DeezerServiceFacade.getInstance();
        Resources res = context.getResources();
        addLabel = res.getString(StringResourceIds.addToFavorites);
        removeLabel = res.getString(StringResourceIds.removeFromFavorites);
        albumAddedMessage = res.getString(StringResourceIds.albumAddedToFavorites);
        albumRemovedMessage = res.getString(StringResourceIds.albumRemovedFromFavorites);
        // radioUnavailableLabel becomes the item title when no artist radio exists.
        radioUnavailableLabel = res.getString(StringResourceIds.artist_no_radio);
        artistAddedMessage = res.getString(StringResourceIds.artistAddedToFavorites);
        artistRemovedMessage = res.getString(StringResourceIds.artistRemovedFromFavorites);
    }

    /**
     * For pid 42 this gives "deezerFavoriteLookup-42".
     */
    private String buildLookupKey(long pid) {
        return "deezerFavoriteLookup-" + pid;
    }

    /**
     * For pid 42 this gives "deezerFavoriteUpdate-42".
     */
    private String buildUpdateKey(long pid) {
        return "deezerFavoriteUpdate-" + pid;
    }

    /**
     * Check to see if a given track, album or artist has been favorited.
     *
     * @param artistPid   the pid of the track, album or artist
     * @param item        the menu item to update
     * @param contentType type of menu item (see {@link ContentType})
     * @param context     context used to set the loading action view
     */
    public void checkFavoriteStatus(long artistPid, MenuItem item, ContentType contentType, Context context) {

        // The item shows the loading view and stays disabled until the lookup ends. The lookup
        // re-enables it and clears the loading view on both success and failure.
        setActionViewFromLayout(item, context, ResourceIdsSetOne.loadingActionView);
        item.setEnabled(false);

        FavoriteStatusTask task = new FavoriteStatusTask(item, artistPid, contentType);
        pendingTasks.put(buildLookupKey(artistPid), task);
        task.execute();
    }

    /**
     * Bind a MenuItem that represents an artist radio. If the artist radio is available its favorite
     * status is checked, otherwise the item is marked as unavailable.
     *
     * @param artistId          id of the artist
     * @param item              the MenuItem that represents an artist radio.
     * @param contentType       type of menu item (see {@link ContentType})
     * @param context           context used to set the loading action view
     * @param artist            the artist whose radio availability is checked
     * @param broadcastReceiver not used
     */
    public void bindArtistRadioMenuItem(long artistId, MenuItem item,
                                        ContentType contentType,
                                        Context context,
                                        Artist artist,
                                        LocalBroadcastManager broadcastReceiver) {
        // With no radio available, no lookup runs. Only the title and icon change; the item's
        // enabled state is left as it was.
        if (artist.isArtistRadioAvailable()) {
            checkFavoriteStatus(artistId, item, contentType, context);
        } else {
            item.setTitle(radioUnavailableLabel);
            item.setIcon(ResourceIds.notFavoritedIcon);
        }
    }

    /**
     * Toggle the favorite status of a given track, album or artist
     *
     * @param artistPid        the pid of the track, album or artist
     * @param artistName       the name shown in the confirmation message
     * @param popAlbumContents whether to broadcast the pop album contents action after a removal
     * @param item             the menu item that is being used to favorite
     * @param contentType      type of menu item (see {@link ContentType})
     * @param context          the context
     */
    public void toggleFavorite(long artistPid, String artistName, boolean popAlbumContents, MenuItem item,
            ContentType contentType, Context context) {
        // The title is the only record of the item's state. The status and toggle tasks set it to
        // addLabel or removeLabel after each successful call. Any other title makes this method do
        // nothing.
        String title = item.getTitle().toString();

        boolean adding;
        // Matching ignores case here, unlike the exact matching in the album and artist-radio
        // helpers.
        if (title.equalsIgnoreCase(addLabel)) {
            adding = true;
        } else if (title.equalsIgnoreCase(removeLabel)) {
            adding = false;
        } else {
            return;
        }

        // Disabled before the task starts, so repeated taps cannot start a second toggle while
        // this one runs.
        setActionViewFromLayout(item, context, ResourceIdsSetOne.loadingActionView);
        item.setEnabled(false);

        FavoriteToggleTask task = new FavoriteToggleTask(item, artistName, popAlbumContents, artistPid, adding, contentType);
        pendingTasks.put(buildUpdateKey(artistPid), task);
        task.execute();

        // The list fragment is marked dirty as soon as the task starts, before the service call
        // returns. ARTIST marks nothing here.
        switch (contentType) {
            case TRACK:
                DeezerSingleton.getInstance().getManager().add("MyMp3Fragment");
                break;
            case ALBUM:
                DeezerSingleton.getInstance().getManager().add("FavoriteAlbumsFragment");
                break;
        }
    }

    /**
     * Shared base so status and toggle tasks run at the same priority.
     */
    private abstract class MenuFavoriteTask extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {

        @Override
        protected int getPriority() {
            // Task priority shared by these tasks.
            return 4;
        }
    }

    /**
     * Used to check the favorite status for a given track, album or artist.
     */
    private class FavoriteStatusTask extends MenuFavoriteTask {
        private final long artistId;
        private final ContentType contentType;
        private final WeakReference itemRef;
        private boolean isFavorite;

        /**
         * @param item        the menu item that displays the favorite status
         * @param artistId    the pid of the track, album or artist
         * @param contentType type of menu item (see {@link ContentType})
         */
        public FavoriteStatusTask(MenuItem item, long artistId, ContentType contentType) {
            // Held weakly so a menu that goes away while the call runs is not kept alive. In that
            // case the result is dropped.
            itemRef = new WeakReference(item);
            this.artistId = artistId;
            this.contentType = contentType;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {
            DeezerErrorCode code = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                // A pid of 0 or less never reaches the service. The task then reports an error
                // code and leaves isFavorite false.
                if (artistId > 0) {
                    switch (contentType) {
                        case TRACK:
                            isFavorite = deezerManager.isFavorite(artistId, DeezerMediaType.TRACK);
                            break;
                        case ALBUM:
                            isFavorite = deezerManager.isFavorite(artistId, DeezerMediaType.ALBUM);
                            break;
                        case ARTIST:
                            isFavorite = deezerManager.isFavorite(artistId, DeezerMediaType.ARTIST);
                            break;
                    }
                } else {
                    // Invalid pid provided
                    code = DeezerErrorCode.GARRABEX_DEEZER_INVALID_PARAMS;
                }
            } catch (DeezerException e) {
                // Service failures become the returned code instead of propagating, so
                // onPostExecute treats them as a non-success result.
                code = e.getErrorEnum();
            }
            return code;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Removed before the result is checked, so the entry is dropped after both success and
            // failure.
            pendingTasks.remove(buildLookupKey(artistId));
            if (result == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                MenuItem item = (MenuItem) itemRef.get();

                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);
                    if (isFavorite) {
                        item.setIcon(ResourceIds.favoritedIcon);
                    } else {
                        item.setIcon(ResourceIds.notFavoritedIcon);
                    }
                    // The title names the opposite action, and toggleFavorite matches against it
                    // on the next tap: a favorite shows removeLabel, a non-favorite shows
                    // addLabel.
                    item.setTitle(isFavorite ? removeLabel : addLabel);
                }
            } else {
                MenuItem item = (MenuItem) itemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);
                }
            }
        }
    }

    /**
     * Used to favorite/unfavorite a given track, album or artist.
     */
    private class FavoriteToggleTask extends MenuFavoriteTask {
        private final boolean adding;
        private final long mediaId;
        private final ContentType contentType;
        private final WeakReference itemRef;
        private final boolean popAlbumContents;
        private final String title;
        /**
         * Stays false when the service call throws. The onPostExecute parameter named result
         * shadows this field, so there the field must be read as this.result.
         */
        private boolean result;

        /**
         * @param item             the menu item that is being used to favorite
         * @param title            the name shown in the confirmation message
         * @param popAlbumContents whether to broadcast the pop album contents action after a removal
         * @param mediaId          the pid of the track, album or artist
         * @param adding           true if the item is being added as a favorite, false if removing
         * @param contentType      type of menu item (see {@link ContentType})
         */
        public FavoriteToggleTask(MenuItem item, String title, boolean popAlbumContents, long mediaId, boolean adding, ContentType contentType) {
            itemRef = new WeakReference(item);
            this.mediaId = mediaId;
            this.adding = adding;
            this.title = title;
            this.contentType = contentType;
            this.popAlbumContents = popAlbumContents;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {
            DeezerErrorCode code = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                // adding was fixed from the title when the task was created; it is not re-read
                // from the item.
                if (adding) {
                    switch (contentType) {
                        case TRACK:
                            result = deezerManager.addFavorite(mediaId, DeezerMediaType.TRACK);
                            break;
                        case ALBUM:
                            result = deezerManager.addFavorite(mediaId, DeezerMediaType.ALBUM);
                            break;
                        case ARTIST:
                            result = deezerManager.addFavorite(mediaId, DeezerMediaType.ARTIST);
                            break;
                    }
                } else {
                    switch (contentType) {
                        case TRACK:
                            result = deezerManager.removeFavorite(mediaId, DeezerMediaType.TRACK);
                            break;
                        case ALBUM:
                            result = deezerManager.removeFavorite(mediaId, DeezerMediaType.ALBUM);
                            break;
                        case ARTIST:
                            result = deezerManager.removeFavorite(mediaId, DeezerMediaType.ARTIST);
                            break;
                    }
                }
            } catch (DeezerException e) {
                code = e.getErrorEnum();
            }
            return code;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Removed before the result is checked, so the entry is dropped after both success and
            // failure.
            pendingTasks.remove(buildUpdateKey(mediaId));
            Context context = (Context) contextRef.get();
            if (result == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                LocalBroadcastManager broadcastReceiver = context != null ? LocalBroadcastManager.getInstance(context) : null;
                MenuItem item = (MenuItem) itemRef.get();

                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);
                    // If the service returns false, the item is re-enabled but keeps its old icon
                    // and title, so the next tap repeats the same action.
                    if (this.result) {
                        if (adding) {
                            item.setIcon(ResourceIds.favoritedIcon);
                            if (context != null) {
                                // Only ALBUM and ARTIST show a toast. TRACK changes only the icon
                                // and title.
                                switch(contentType) {
                                    case ALBUM:
                                        Toast.makeText(context, String.format(albumAddedMessage, title), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ARTIST:
                                        Toast.makeText(context, String.format(artistAddedMessage, title), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        } else {
                            // Sent only for a successful removal while the menu item and context
                            // are still reachable.
                            if (popAlbumContents && broadcastReceiver != null) {
                                Intent albumsIntent = new Intent();
                                albumsIntent.setAction("com.solrovia.garrabex.deezer.pop_album_contents");
                                broadcastReceiver.sendBroadcast(albumsIntent);
                            }
                            item.setIcon(ResourceIds.notFavoritedIcon);
                            if (context != null) {
                                switch(contentType) {
                                    case ALBUM:
                                        Toast.makeText(context, String.format(albumRemovedMessage, title), Toast.LENGTH_SHORT).show();
                                        break;
                                    case ARTIST:
                                        Toast.makeText(context, String.format(artistRemovedMessage, title), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        }
                        // Flipping the title makes the next toggleFavorite call take the opposite
                        // branch.
                        item.setTitle(adding ? removeLabel : addLabel);
                    }
                }
            } else {
                MenuItem item = (MenuItem) itemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);
                }
                if (context != null) {
                    // On failure, the error code's own string is shown. The item is re-enabled
                    // so the toggle can be retried.
                    Toast.makeText(context, "" + result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
