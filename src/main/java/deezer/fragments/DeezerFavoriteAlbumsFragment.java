/*
 * Shows the user's favorite Deezer albums through the album base fragment, with home-up, an action
 * bar, a subtitle, a trailing icon and album deletion enabled. Pages are loaded by offset through
 * deezerManager, and the base fragment receives the data key and the two action strings returned
 * here. The list reloads when an album change callback arrives or when a local broadcast announces
 * a favorites update. Both paths drop a cached entry from the Deezer manager and reload only if
 * that entry was present. The receiver is registered in createContentView and removed in
 * onDestroyView.
 */
package deezer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.deezer.browse.AbstractDeezerAlbumsFragment;
import app.deezer.data.DeezerContent;
import app.deezer.menu.AlbumListener;

import com.solrovia.garrabex.IconIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;

public class DeezerFavoriteAlbumsFragment extends AbstractDeezerAlbumsFragment implements AlbumListener {

    private BroadcastReceiver favoritesReceiver;

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(ResourceIdsSetTwo.SUBTITLE);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getTrailingIconRes() {
        return IconIds.TRAILING_ICON;
    }

    @Override
    protected AlbumDataSet fetchAlbums(int offset) throws DeezerException {
        // The offset is passed to the manager unchanged.
        return deezerManager.loadAlbumDataSet(offset);
    }

    @Override
    protected String getDataKey() {
        return "DeezerFavoriteAlbumsFragment";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.ui.myalbums.albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.ui.myalbums.albums_success";
    }

    @Override
    public void onAlbumsChanged() {
        // Nothing happens unless remove reports that an entry was dropped. The view model's album
        // is cleared before reloadListView, so the data it held is discarded.
        if (DeezerSingleton.getInstance().getManager().remove("FavoriteAlbumsFragment")) {
            ((DeezerContent) viewModel).album = null;
            reloadListView();
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.createContentView(context, viewGroup, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.deezer.update_favorite_albums");
        // This anonymous receiver holds a reference to the fragment, so it has to be unregistered
        // in onDestroyView.
        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Repeats the filter's only action. The body matches onAlbumsChanged.
                if (intent.getAction().equals("com.solrovia.garrabex.deezer.update_favorite_albums")) {
                    if (DeezerSingleton.getInstance().getManager().remove("FavoriteAlbumsFragment")) {
                        ((DeezerContent) viewModel).album = null;
                        reloadListView();
                    }
                }
            }
        };
        // Registered each time the content view is created, and matched by the unregister in
        // onDestroyView.
        getLocalBroadcastManager().registerReceiver(favoritesReceiver, intentFilter);

        return view;
    }

    @Override
    protected boolean canDeleteAlbum() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the base teardown, so no favorites update reaches the list after
        // this point.
        getLocalBroadcastManager().unregisterReceiver(favoritesReceiver);
        super.onDestroyView();
    }
}
