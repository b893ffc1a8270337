/*
 * Shows the library submenu as four text-only rows. A tap sends a local broadcast naming the
 * collected songs, collected albums, collected playlists or favorite stations screen. Routing is
 * by row index, so getDummyItems and onListItemClick must keep the same order. The broadcast
 * manager is cached in onAttach and read on every click.
 */
package app.brivalor.fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;

public class MyLibraryFragment extends DummyWidgetFragment {

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig config) {
        // Positions 0 to 3 map to collected songs, albums, playlists and favorite stations, in the
        // order of getDummyItems; any other position does nothing.
        switch (position) {
            case 0: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.collected_songs_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
            case 1: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.collected_albums_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
            case 2: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.collected_playlists_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.favorite_stations_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.myLibraryTheme;
    }

    @Override
    protected String getDataKey() {
        return "BrivaLorMyLibraryFragment";
    }

    @Override
    protected View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The home button is enabled only under an AppCompatActivity that has a support action
        // bar.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        return super.createContentView(themedContext, container, savedInstanceState);
    }

    @Override
    protected CharSequence getSubtitle() {
        // The subtitle is a fixed English string, unlike the row titles, which come from string
        // resources.
        return "My Library";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every click case reads this field, so it must be set before any row can be tapped.
        broadcastManager = getLocalBroadcastManager();
    }

    @Override
    protected List getDummyItems() {
        Resources resources = getResources();
        // The order here sets the positions that onListItemClick switches on.
        List<ListItemConfig> items = new ArrayList<>();
        items.add(createItem(resources.getString(StringResourceIds.collectedSongs)));
        items.add(createItem(resources.getString(StringResourceIds.collectedAlbums)));
        items.add(createItem(resources.getString(StringResourceIds.collectedPlaylists)));
        items.add(createItem(resources.getString(StringResourceIds.favoriteStations)));
        return items;
    }

    private ListItemConfig createItem(String title) {
        // Rows use the text-only layout with no icon.
        ListItemConfig configParent = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        configParent.setTitle(title);
        return configParent;
    }

    /**
     * Null until onAttach runs.
     */
    private LocalBroadcastManager broadcastManager;
}
