/*
 * Shows the user's favorite albums in the shared album list and keeps the list current. A local
 * broadcast receiver, rebuilt with each content view, listens for the favorite-albums update
 * action. When this fragment is the current history entry, it clears the result set, rewinds the
 * offset to 0 and reloads. refresh does a similar clear and reload on request, but only when a
 * result set is already present, and it leaves the offset alone.
 */
package app.veltabex.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.veltabex.ui.VeltabexAlbumListFragment;
import app.pririlor.VeltabexSessionManager;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import veltabex.listeners.Refreshable;

/**
 * UI fragment for user's favorite/collection albums.
 */
public class FavoritesAlbumsFragment extends VeltabexAlbumListFragment implements Refreshable {

    /**
     * BroadcastReceiver that listens for notifications new item has been added to favorites/collection.
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.favorites.albums_fail";
    }

    /**
     * Does nothing when another screen is current in the session history or when nothing has been
     * loaded yet. The paging offset is left as it is.
     */
    @Override
    public void refresh() {
        if (VeltabexSessionManager.getInstance().getHistory().isCurrent("FavoritesAlbumsFragment") &&
                getResultSet() != null) {
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.favorites.albums_success";
    }

    @Override
    protected String getDataKey() {
        return "FavoritesAlbumsFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View inflated = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.veltabex.update_favorite_albums");
        // The receiver is created and registered anew each time the content view is built, and onDestroy
        // removes it again.
        if (refreshReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(refreshReceiver);
        }
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears the set and resets the offset to 0 before reloading. Updates that arrive
                // while another screen is current are ignored.
                if (intent.getAction().equals("com.solrovia.garrabex.veltabex.update_favorite_albums") &&
                        VeltabexSessionManager.getInstance().getHistory().isCurrent("FavoritesAlbumsFragment")) {
                    setResultSet(null);
                    setOffset(0);
                    reloadListView();
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(refreshReceiver, filter);

        return inflated;
    }

    @Override
    protected boolean isFavoriteAlbum() {
        return true;
    }

    /**
     * Unregisters the receiver most recently built by createContentView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLocalBroadcastManager().unregisterReceiver(refreshReceiver);
    }

    /**
     * Requests the page with the limit and offset that the base list passes in.
     */
    @Override
    protected AlbumDataSet fetchAlbums(int limit, int offset) throws VeltabexException {
        return veltabexService.getFeaturedAlbums(limit, offset);
    }

    @Override
    protected int getHeaderText() {
        return StringResourceIds.Veltabex_Favorites_Empty;
    }

}
