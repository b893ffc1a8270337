/*
 * Lists either the user's own playlists or their favorited playlists, sorted by name, with an
 * options menu to switch between the two scopes. playlistType holds the current scope: it is read
 * from "MyMusicIsOwnPlaylists" in onCreate and changed in onOptionsItemSelected. fetchPlaylists,
 * getRowLayoutId, getEmptyTextResId and isUserPlaylist all consult it, so each reload shows the
 * scope it holds. Changes arrive through onPlaylistChanged and through a local broadcast receiver
 * registered in createContentView and unregistered in onDestroyView. Most of them clear the saved
 * playlists and reload, but a deleted own playlist is removed from the cached set in place.
 */
package tidal.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.tidal2.ContentScope;
import app.tidal2.PlaylistChangeListener;
import app.tidal2.TidalManager;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.tidal.Playlist;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.PlaylistSortField;
import com.solrovia.garrabex.sdk.tidal.SortDirectionEnum;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import listeners.TrackActionListener;
import tidal.browse.PlaylistListFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class MyMusicPlaylistsFragment extends PlaylistListFragment
        implements PlaylistChangeListener, TrackActionListener {
    /**
     * OWN or FAVORITES; fetchPlaylists returns null for any other value.
     */
    private ContentScope playlistType;

    private EncryptedPrefs prefs;

    /**
     * Runs when the menu switches scope, after playlistType has already been changed.
     */
    private void reloadPlaylists() {
        // Stops any pending fetch so a result for the previous scope cannot arrive after the
        // switch.
        cancelBackgroundTask();

        setSavedPlaylists(null);

        if (getListView() != null) {
            if (getView() != null) {

                LinearLayout container = (LinearLayout) getView().findViewById(ViewIds.listContainer);

                // A new empty view is built because its text comes from getEmptyTextResId, which
                // depends on playlistType; the old one would still show the previous scope's
                // message.
                View emptyView = getEmptyView2((LayoutInflater)
                        getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

                // Without the container the old empty view stays in place, but the list still
                // reloads below.
                if (container != null) {
                    container.removeView(getListView().getEmptyView());
                    container.addView(emptyView);
                    getListView().setEmptyView(emptyView);
                }
            }
        }
        reloadListView();
    }

    @Override
    protected boolean isUserPlaylist() {
        return playlistType == ContentScope.OWN;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Either item is checked when tapped, but a reload happens only when the stored scope
        // differs from the chosen one, so picking the current scope again costs no fetch.
        if (item.getItemId() == ViewIds.ownPlaylistsItem || item.getItemId() == ViewIds.favoritePlaylistsItem) {
            item.setChecked(true);

            if (item.getItemId() == ViewIds.ownPlaylistsItem &&
                    !prefs.getString2("MyMusicIsOwnPlaylists", ContentScope.OWN.toString()).equals(ContentScope.OWN.toString())) {

                // playlistType is set before reloadPlaylists because the row layout, empty text
                // and fetch all read it; the preference is written only afterwards.
                playlistType = ContentScope.OWN;
                reloadPlaylists();
                prefs.putString("MyMusicIsOwnPlaylists", ContentScope.OWN.toString());
            } else if (item.getItemId() == ViewIds.favoritePlaylistsItem) {
                if (!prefs.getString2("MyMusicIsOwnPlaylists", ContentScope.OWN.toString()).equals(ContentScope.FAVORITES.toString())) {
                    playlistType = ContentScope.FAVORITES;
                    reloadPlaylists();
                    prefs.putString("MyMusicIsOwnPlaylists", ContentScope.FAVORITES.toString());
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver playlistReceiver;

    @Override
    public void onPlaylistSelected(String action, String key, String value) {

    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.my_music_playlists_fail";
    }

    @Override
    public void onPlaylistChanged() {
        // Both entries are removed whatever the current scope, but only the scope now shown
        // reloads. setOffset(0) restarts paging at the first page.
        if (TidalManager.getInstance().getSession().removeIfPresent("MyMusicPlaylistsFragment", ContentScope.OWN.toString())) {
            if (playlistType == ContentScope.OWN) {
                setSavedPlaylists(null);
                setOffset(0);
                reloadListView();
            }
        }

        if (TidalManager.getInstance().getSession().removeIfPresent("MyMusicPlaylistsFragment", ContentScope.FAVORITES.toString())) {
            if (playlistType == ContentScope.FAVORITES) {
                setSavedPlaylists(null);
                setOffset(0);
                reloadListView();
            }
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.my_music_playlists_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalMyMusicPlaylistsFragment";
    }

    private final String removedAction = "com.solrovia.garrabex.tidal.my_music_playlist_removed";

    @Override
    public void onFavoriteRemoved() {
        // Only the favorites scope broadcasts; the receiver checks the scope again before
        // reloading.
        if (playlistType == ContentScope.FAVORITES) {
            Intent removedPlaylistIntent = new Intent();
            removedPlaylistIntent.setAction(removedAction);
            getLocalBroadcastManager().sendBroadcast(removedPlaylistIntent);
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        // Covers five own-playlist edit results plus the favorite-removed action; onReceive
        // handles the two groups separately.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.tidal.add_to_playlist_success");
        filter.addAction("com.solrovia.garrabex.tidal.rename_playlist_success");
        filter.addAction("com.solrovia.garrabex.tidal.delete_playlist_success");
        filter.addAction("com.solrovia.garrabex.tidal.delete_playlist_track_success");
        filter.addAction("com.solrovia.garrabex.tidal.playlist_not_found");
        filter.addAction(removedAction);

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.solrovia.garrabex.tidal.add_to_playlist_success") ||
                        action.equals("com.solrovia.garrabex.tidal.rename_playlist_success") ||
                        action.equals("com.solrovia.garrabex.tidal.playlist_not_found") ||
                        action.equals("com.solrovia.garrabex.tidal.delete_playlist_success") ||
                        action.equals("com.solrovia.garrabex.tidal.delete_playlist_track_success")){
                    // Edits concern own playlists, so they act only when the OWN session entry was
                    // present and the own scope is shown; in the favorites scope the entry is
                    // still dropped but nothing reloads.
                    if (TidalManager.getInstance().getSession().removeIfPresent("MyMusicPlaylistsFragment", ContentScope.OWN.toString())) {
                        if (playlistType == ContentScope.OWN) {
                            switch (action) {
                                case "com.solrovia.garrabex.tidal.add_to_playlist_success": {
                                    // Adding, renaming, deleting a track and a not-found playlist
                                    // all lead to a full refetch.
                                    setSavedPlaylists(null);
                                    reloadListView();
                                    break;
                                }
                                case "com.solrovia.garrabex.tidal.rename_playlist_success": {
                                    setSavedPlaylists(null);
                                    reloadListView();
                                    break;
                                }
                                case "com.solrovia.garrabex.tidal.delete_playlist_track_success": {
                                    setSavedPlaylists(null);
                                    reloadListView();
                                    break;
                                }
                                case "com.solrovia.garrabex.tidal.playlist_not_found": {
                                    setSavedPlaylists(null);
                                    reloadListView();
                                    break;
                                }
                                case "com.solrovia.garrabex.tidal.delete_playlist_success": {
                                    // Drop the deleted playlist from the cached result set
                                    if (getSavedPlaylists() != null) {
                                        // Deletion avoids a refetch: the cached set is filtered by
                                        // the uuid extra and the list items are rebuilt from it.
                                        // If the extra is absent, equalsIgnoreCase(null) is false
                                        // and every playlist is kept.
                                        Playlist[] oldList = getSavedPlaylists().getPlaylists();
                                        // Sized for every cached playlist, then trimmed to those
                                        // that do not match the uuid in the extra. For example, 5
                                        // cached playlists with one match become 4.
                                        Playlist[] newList = new Playlist[oldList.length];

                                        int j = 0;
                                        for (int i = 0; i < oldList.length; i++) {
                                            Playlist p = oldList[i];

                                            if (!p.getUuid().equalsIgnoreCase(intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid"))) {
                                                newList[j++] = p;
                                            }
                                        }

                                        // Cuts the unused tail; with 5 cached playlists and one
                                        // match, j ends at 4 and the copy has length 4.
                                        getSavedPlaylists().setPlaylists(Arrays.copyOf(newList, j));

                                        ArrayList playlists =
                                                new ArrayList<>(toItemList(getSavedPlaylists()));

                                        // Rebuilds the shown items from the trimmed set, so the
                                        // list matches it without a network reload.
                                        setItems2(playlists);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Checked apart from the first group; only the favorites scope reloads on a
                // removed favorite.
                if (action.equals(removedAction)) {
                    if (playlistType == ContentScope.FAVORITES) {
                        setSavedPlaylists(null);
                        reloadListView();
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(playlistReceiver, filter);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        prefs = EncryptedPrefs.getInstance(getActivity());

        // A fresh start drops both cached session entries so results from an earlier visit are not
        // reused; after recreation from saved state they are kept.
        if (savedInstanceState == null) {
            TidalManager.getInstance().getSession().remove("MyMusicPlaylistsFragment", ContentScope.OWN.toString());
            TidalManager.getInstance().getSession().remove("MyMusicPlaylistsFragment", ContentScope.FAVORITES.toString());
        }

        // Defaults to OWN; the stored value is the ContentScope name written by
        // onOptionsItemSelected.
        playlistType = ContentScope.valueOf(prefs.getString2("MyMusicIsOwnPlaylists", ContentScope.OWN.toString()));
    }

    @Override
    public TrackActionListener getPlaylistSort() {
        return this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.myMusicPlaylistsMenu, menu);

        // Only the favorites item is checked here; in the own scope the check state comes from the
        // inflated menu resource.
        if (prefs.getString2("MyMusicIsOwnPlaylists", ContentScope.OWN.toString()).equals(ContentScope.FAVORITES.toString())) {
            menu.findItem(ViewIds.favoritePlaylistsItem).setChecked(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in createContentView for the same view.
        getLocalBroadcastManager().unregisterReceiver(playlistReceiver);
        super.onDestroyView();
    }

    @Override
    protected int getRowLayoutId() {
        // Own playlists use their own row layout; favorites fall back to the parent's.
        if (playlistType == ContentScope.OWN) {
            return ResourceIdsSetTwo.ownPlaylistItem;
        } else {
            return super.getRowLayoutId();
        }
    }

    @Override
    protected int getEmptyTextResId() {
        if (playlistType == ContentScope.OWN) {
            return StringResourceIds.noOwnPlaylists;
        } else {
            return StringResourceIds.noFavoritePlaylists;
        }
    }

    @Override
    protected PlaylistResultSet fetchPlaylists(int offset, int maxItems) throws TidalException {
        PlaylistResultSet playlistResultSet = null;

        // Both scopes sort ascending by name; only the favorites request also passes
        // SortDirectionEnum.ALL.
        if (playlistType == ContentScope.OWN) {
            playlistResultSet = session.getOwnPlaylists(SortOrder.ASC, PlaylistSortField.NAME, offset, maxItems);
        } else if (playlistType == ContentScope.FAVORITES) {
            playlistResultSet = session.getFavoritePlaylists(SortOrder.ASC,
                    PlaylistSortField.NAME, SortDirectionEnum.ALL,
                    offset, maxItems);
        }

        return playlistResultSet;
    }
}
