/*
 * Shows a fixed menu of six music categories (favorite tracks, playlists, artists, albums, tracks
 * and stations) and turns a tap on one of them into a local broadcast whose action names the
 * screen to open. getDummyItems builds the rows in the same order that onListItemClick's switch
 * expects, so positions 0 to 5 map one-to-one to actions. Any other position shows a short
 * "Unknown Option" toast. Layout, action bar, theme and subtitle come from the search-results base
 * class, and clear() is called on the singleton's manager each time the view is created.
 */
package app.rhapsody;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import rhapsody.search.RhapsodySearchResultsFragment;

import java.util.ArrayList;
import java.util.List;

public class MyMusicFragment extends RhapsodySearchResultsFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the base view setup, on every view creation, not only the first one.
        RhapsodySingleton.getInstance().getRhapsodyManager().clear();
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItem) {
        // The positions follow the order in which getDummyItems adds rows, so reordering one side
        // without the other sends the wrong broadcast. For example, tapping the third row
        // (position 2) sends the artists action.
        switch (position) {
            case 0:
                Intent myTracksFavoritesIntent = new Intent();
                myTracksFavoritesIntent.setAction("com.solrovia.garrabex.rhapsody.my_music_favorites_tracks_fragment");
                // The broadcast goes through the local broadcast manager, so only receivers
                // registered inside this app process get it.
                getLocalBroadcastManager().sendBroadcast(myTracksFavoritesIntent);
                break;
            case 1:
                Intent myTracksPlaylistsIntent = new Intent();
                myTracksPlaylistsIntent.setAction("com.solrovia.garrabex.rhapsody.my_music_playlists_fragment");
                getLocalBroadcastManager().sendBroadcast(myTracksPlaylistsIntent);
                break;
            case 2:
                Intent myTracksArtistsIntent = new Intent();
                myTracksArtistsIntent.setAction("com.solrovia.garrabex.rhapsody.my_music_artists_fragment");
                getLocalBroadcastManager().sendBroadcast(myTracksArtistsIntent);
                break;
            case 3:
                Intent myTracksAlbumsIntent = new Intent();
                myTracksAlbumsIntent.setAction("com.solrovia.garrabex.rhapsody.my_music_albums_fragment");
                getLocalBroadcastManager().sendBroadcast(myTracksAlbumsIntent);
                break;
            case 4:
                Intent myTracksTracksIntent = new Intent();
                myTracksTracksIntent.setAction("com.solrovia.garrabex.rhapsody.my_music_tracks_fragment");
                getLocalBroadcastManager().sendBroadcast(myTracksTracksIntent);
                break;
            case 5:
                Intent myTracksStationsIntent = new Intent();
                myTracksStationsIntent.setAction("com.solrovia.garrabex.rhapsody.my_music_stations_fragment");
                getLocalBroadcastManager().sendBroadcast(myTracksStationsIntent);
                break;
            default:
                // This is reached for any position above 5, that is, a row with no matching case.
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.myMusic);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyMyMusicFragment";
    }

    @Override
    protected List getDummyItems() {
        // Each row is a plain text row whose title comes from a string resource. The insertion
        // order here defines the positions that onListItemClick switches on.
        List<ListItemConfig> result = new ArrayList<>();

        ListItemConfig myTracksFavoritesItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        myTracksFavoritesItem.setTitle(getResources().getString(StringResourceIds.favoriteTracks));
        result.add(myTracksFavoritesItem);

        ListItemConfig myTracksPlaylistsItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        myTracksPlaylistsItem.setTitle(getResources().getString(StringResourceIds.playlists));
        result.add(myTracksPlaylistsItem);

        ListItemConfig myTracksArtistsItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        myTracksArtistsItem.setTitle(getResources().getString(StringResourceIds.artists));
        result.add(myTracksArtistsItem);

        ListItemConfig myTracksAlbumsItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        myTracksAlbumsItem.setTitle(getResources().getString(StringResourceIds.albums));
        result.add(myTracksAlbumsItem);

        ListItemConfig myTracksTracksItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        myTracksTracksItem.setTitle(getResources().getString(StringResourceIds.tracks));
        result.add(myTracksTracksItem);

        ListItemConfig myTracksStationsItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        myTracksStationsItem.setTitle(getResources().getString(StringResourceIds.stations));
        result.add(myTracksStationsItem);

        return result;
    }
}
