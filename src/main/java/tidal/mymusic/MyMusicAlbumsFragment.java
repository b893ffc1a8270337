/*
 * Lists the user's favorite albums sorted by name, paging them through fetchAlbums. It empties and
 * reloads the list whenever it learns the favorites may have changed, which can happen in two
 * ways. onPlaylistChanged reloads when the shared session still held an entry for this screen.
 * onAlbumRemoved sends a local broadcast that a receiver catches; the receiver lives from
 * createContentView until onDestroyView. The session entry is keyed "MyMusicAlbumsFragment", not
 * the data key returned by getDataKey.
 */
package tidal.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.tidal2.PlaylistChangeListener;
import app.tidal2.TidalManager;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.AlbumSortEnum;
import com.solrovia.garrabex.sdk.tidal.SortDirectionEnum;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import mymusic.AlbumMenuCallback;
import tidal.browse.AlbumListFragment;

public class MyMusicAlbumsFragment extends AlbumListFragment implements PlaylistChangeListener, AlbumMenuCallback {

    private BroadcastReceiver albumRemovedReceiver;

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.favorite_albums_fail";
    }

    @Override
    public void onPlaylistChanged() {
        // Reloads only when removeIfPresent reports true for this key, and that call also drops
        // the entry, so a repeated notice does nothing. Clearing the result set first makes
        // reloadListView fetch afresh instead of reusing the cached albums.
        if (TidalManager.getInstance().getSession().removeIfPresent("MyMusicAlbumsFragment", null)) {
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.favorite_albums_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalMyMusicAlbumsFragment";
    }

    private final String removedAction = "com.solrovia.garrabex.tidal.my_music_album_removed";

    @Override
    public void onAlbumRemoved() {
        Intent removedAlbumIntent = new Intent();
        removedAlbumIntent.setAction(removedAction);
        // Sent as a broadcast rather than reloading here, so the receiver registered for the
        // current view does the reload.
        getLocalBroadcastManager().sendBroadcast(removedAlbumIntent);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(removedAction);
        albumRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(removedAction)) {
                    setResultSet(null);
                    reloadListView();
                }
            }
        };
        // Registered once per created view; onDestroyView unregisters this same object, so the two
        // must stay paired.
        getLocalBroadcastManager().registerReceiver(albumRemovedReceiver, filter);
        return view;
    }
    @Override
    protected AlbumMenuCallback getAlbumSort() {
        return this;
    }

    @Override
    public void onDestroyView() {
        getLocalBroadcastManager().unregisterReceiver(albumRemovedReceiver);
        super.onDestroyView();
    }

    @Override
    protected AlbumResultSet fetchAlbums(int offset, int maxItems) throws TidalException {
        // Ascending by name, with offset and maxItems passed straight through for paging.
        return tidalManager.getFavoriteAlbums(SortOrder.ASC, AlbumSortEnum.NAME,
                SortDirectionEnum.ALL, offset, maxItems);
    }
}
