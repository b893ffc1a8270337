/*
 * Builds a fixed six-row main menu and turns a row click into a local broadcast naming the screen
 * to open. getDummyItems creates the rows in the order Home, Genres, Playlists, Rising, My Music,
 * Settings. onListItemClick maps the clicked index back through MenuPosition, whose constants
 * follow the same order, so the two must change together. Creating the view clears the registry
 * returned by getSession and removes the list divider. The background comes from the theme, with a
 * fallback resource.
 */
package app.tidal2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;

import java.util.ArrayList;
import java.util.List;

import search2.SearchMenuListFragment;

public class MainMenuFragment extends SearchMenuListFragment {

    @Override
    protected Drawable getBackgroundDrawable() {
        // Resolves the fallback background attribute through references (the true flag) and keeps
        // only its resource id as the default.
        TypedValue typedValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(AttrIds2.backgroundFallbackAttr, typedValue, true);
        int defaultResId = typedValue.resourceId;

        // The theme's own background attribute and the fallback id are both passed to
        // ApplicationSingleton.combineResources, which produces the returned drawable.
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(
                getThemedContext(),
                AttrIds2.backgroundAttr),
                defaultResId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The session is cleared every time this view is created; a null session here throws
        // NullPointerException.
        SelectionRegistry session = TidalManager.getInstance().getSession();
        session.clear();
        getListView().setDivider(null);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected String getDataKey() {
        return "TidalMainMenuFragment";
    }

    @Override
    protected void onListItemClick(AdapterView av, View view, int i, long l, ListItemConfig item) {
        TidalApi api = TidalApi.getInstance();

        // The row index becomes the constant with the same ordinal. Index 3 gives
        // TIDAL_RISING_POSITION, and an index above 5 throws ArrayIndexOutOfBoundsException before
        // the switch.
        MenuPosition position = MenuPosition.fromIndex(i);
        switch (position) {
            case TIDAL_HOME_POSITION:
                Intent homeIntent = new Intent();
                homeIntent.setAction("com.solrovia.garrabex.tidal.home_fragment");
                getLocalBroadcastManager().sendBroadcast(homeIntent);
                break;

            case TIDAL_GENRES_POSITION:
                Intent genresIntent = new Intent();
                genresIntent.setAction("com.solrovia.garrabex.tidal.genres_main_fragment");
                getLocalBroadcastManager().sendBroadcast(genresIntent);
                break;

            case TIDAL_PLAYLISTS_POSITION:
                Intent playlistsIntent = new Intent();
                playlistsIntent.setAction("com.solrovia.garrabex.tidal.playlists_main_fragment");
                getLocalBroadcastManager().sendBroadcast(playlistsIntent);
                break;

            case TIDAL_RISING_POSITION:
                // Rising opens only when the API reports rising content; otherwise a short toast
                // is shown and nothing is broadcast.
                if (api.getRisingContent() != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.tidal.rising_fragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                } else {
                    Toast.makeText(getActivity(), StringResourceIds.risingUnavailable, Toast.LENGTH_SHORT).show();
                }
                break;

            case TIDAL_MY_MUSIC_POSITION:
                Intent myMusicIntent = new Intent();
                myMusicIntent.setAction("com.solrovia.garrabex.tidal.my_music_fragment");
                getLocalBroadcastManager().sendBroadcast(myMusicIntent);
                break;

            case TIDAL_SETTINGS_POSITION:
                Intent settingsIntent = new Intent();
                settingsIntent.setAction("com.solrovia.garrabex.tidal.settings_fragment");
                getLocalBroadcastManager().sendBroadcast(settingsIntent);
                break;

            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected List getDummyItems() {
        // Each row is an art-and-text item with a title string and an icon. Adding or moving a row
        // also needs a MenuPosition constant at the same index.
        List<ListItemConfig> list = new ArrayList<>();

        ListItemConfig item;

        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        item.setTitle(getResources().getString(StringResourceIds.tidalHome));
        item.setIconRes(ResourceIds.tidalHomeIcon);
        list.add(item);

        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        item.setTitle(getResources().getString(StringResourceIds.tidalGenres));
        item.setIconRes(ResourceIds.tidalGenresIcon);
        list.add(item);

        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        item.setTitle(getResources().getString(StringResourceIds.tidalPlaylists));
        item.setIconRes(ResourceIds.tidalPlaylistsIcon);
        list.add(item);

        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        item.setTitle(getResources().getString(StringResourceIds.tidalRising));
        item.setIconRes(ResourceIds.tidalRisingIcon);
        list.add(item);

        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        item.setTitle(getResources().getString(StringResourceIds.tidalMyMusic));
        item.setIconRes(ResourceIds.tidalMyMusicIcon);
        list.add(item);

        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        item.setTitle(getResources().getString(StringResourceIds.settings));
        item.setIconRes(ResourceIds.tidalSettingsIcon);
        list.add(item);

        return list;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.defaultMenu;
    }

    @Override
    protected CharSequence getSubtitle() {
        // toUpperCase() takes no Locale here, so it uses the default locale.
        return getResources().getString(StringResourceIds.tidalTitle).toUpperCase();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tidalMainMenuTheme;
    }

    /**
     * Constant order is the row order of getDummyItems, and each ordinal is also that row's list
     * position.
     */
    enum MenuPosition {
        TIDAL_HOME_POSITION,
        TIDAL_GENRES_POSITION,
        TIDAL_PLAYLISTS_POSITION,
        TIDAL_RISING_POSITION,
        TIDAL_MY_MUSIC_POSITION,
        TIDAL_SETTINGS_POSITION;

        static MenuPosition fromIndex(int index) {
            return values()[index];
        }
    }
}
