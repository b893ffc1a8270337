/*
 * Lists the user's favorite tracks through AbsTracksFragment. It supplies the container id and
 * name, context menu, empty text and player content type that describe this collection, and track
 * pages come from the manager passed to provideTracks. A local receiver, rebuilt whenever the
 * content view is created, reacts to the favorite-tracks update action while this fragment is
 * current. It clears the data set, rewinds the offset to 0 and reloads. refresh clears and reloads
 * only when data is already loaded, and leaves the offset unchanged.
 */
package app.veltabex.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.pririlor.VeltabexSessionManager;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import veltabex.listeners.Refreshable;

/**
 * UI fragment for user's favorite/collection tracks.
 */
public class FavoritesTracksFragment extends AbsTracksFragment implements Refreshable {

    /**
     * BroadcastReceiver that listens for notifications new item has been added to favorites/collection.
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    public boolean isFavoritesAllowed() {
        return true;
    }

    /**
     * The container id is a fixed string, while the name comes from string resources and so
     * follows the device language.
     */
    @Override
    protected String getContainerId() {
        return "Veltabex_UserFavorites";
    }

    @Override
    protected String getContainerName() {
        return getString(StringResourceIds.STR_Veltabex_FavoriteTrackMenuItem);
    }

    @Override
    protected ItemType getItemType() {
        return ItemType.TYPE_FAVORITE;
    }

    @Override
    protected int getContextMenuId() {
        return ResourceIdsSetTwo.menu_veltabex_playable_favorite_item;
    }

    @Override
    protected int getEmptyTextId() {
        return StringResourceIds.Veltabex_Favorites_Empty;
    }

    /**
     * FAVORITE is the content type this list reports to the player layer.
     */
    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.FAVORITE;
    }

    /**
     * The album id argument is ignored; only limit and offset shape the request.
     */
    @Override
    public TrackDataSet provideTracks(VeltabexManager manager, int limit, int offset, Object albumId) throws VeltabexException {
        return manager.getFeaturedTracks(limit, offset);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.favorites.tracks_fail";
    }

    /**
     * Does nothing unless this fragment is current in the session history and a data set exists.
     * The paging offset is not reset here.
     */
    @Override
    public void refresh() {
        if (VeltabexSessionManager.getInstance().getHistory().isCurrent("FavoritesTracksFragment") &&
                getDataSet() != null) {
            setDataSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.favorites.tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "FavoritesTracksFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View inflated = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.veltabex.update_favorite_tracks");
        // The receiver is created and registered anew each time the content view is built, and onDestroy
        // removes it again.
        if (refreshReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(refreshReceiver);
        }
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unlike refresh, this path also runs when no data set is loaded yet, and it
                // resets the offset to 0.
                if (intent.getAction().equals("com.solrovia.garrabex.veltabex.update_favorite_tracks") &&
                        VeltabexSessionManager.getInstance().getHistory().isCurrent("FavoritesTracksFragment")) {
                    setDataSet(null);
                    setOffset(0);
                    reloadListView();
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(refreshReceiver, filter);

        return inflated;
    }

    /**
     * Removes the receiver most recently registered by createContentView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLocalBroadcastManager().unregisterReceiver(refreshReceiver);
    }
}
