/*
 * Lists the albums in the user's Rhapsody library and reloads from scratch in two cases: when a
 * library-albums-removed local broadcast arrives, or when onRefresh's consume() call on the
 * manager returns true. The receiver is registered in createContentView and unregistered in
 * onDestroyView, so it lives exactly as long as the view. The user-library album contents action
 * and the album context menu are supplied to the base class.
 */
package app.rhapsody;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.rhapsody.favorites.Refreshable;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;

/**
 * Used for displaying the Rhapsody user's albums.
 */
public class UserLibraryAlbumsFragment extends AlbumsSearchMenuFragment implements Refreshable {
    private BroadcastReceiver albumsRemovedReceiver;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        TextView emptyTextView = ((TextView) emptyView);
        // The format is filled with the albums label, lower-cased in the default locale.
        emptyTextView.setText(String.format(getString(StringResourceIds.emptyLibraryFormat),
                getString(StringResourceIds.libraryAlbumsLabel).toLowerCase()));

        return emptyView;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    public void onRefresh() {
        // Reloads only when consume() returns true for this key. Clearing the cached albums first
        // keeps old data out of the reload.
        if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicAlbumsFragment", null)) {
            setCachedAlbums(null);
            reloadListView();
        }
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyUserLibraryAlbumsFragment";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_album_contents_fragment";
    }

    @Override
    protected int getContextMenuResId() {
        return ResourceIdsSetTwo.albumContextMenu;
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle bundle) {
        View contentView = super.createContentView(context, viewGroup, bundle);
        IntentFilter favsIntentFilter = new IntentFilter();
        favsIntentFilter.addAction("com.solrovia.garrabex.rhapsody.library_albums_removed");

        // A new receiver is created and registered each time the content view is built.
        // onDestroyView removes it, which keeps one registration per view.
        albumsRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.garrabex.rhapsody.library_albums_removed")) {
                    setCachedAlbums(null);
                    reloadListView();
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(albumsRemovedReceiver, favsIntentFilter);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the base teardown, so no removal broadcast reaches a view that is
        // being destroyed.
        getLocalBroadcastManager().unregisterReceiver(albumsRemovedReceiver);
        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.albums);
    }
}
