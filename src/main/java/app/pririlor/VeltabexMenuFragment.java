/*
 * Shows the Veltabex main menu as a fixed five-entry list and turns a tap on an entry into a local
 * broadcast whose action names the destination screen. It builds its navigation icon by combining
 * the theme's Veltabex logo with the theme's back icon. Each time the screen starts, it clears the
 * shared search history.
 */
package app.pririlor;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ShareMenuFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;

import java.util.ArrayList;
import java.util.List;

public class VeltabexMenuFragment extends ShareMenuFragment {

    @Override
    protected int getMenuResId() {
        return R.menu.veltabex_menu_item;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(R.string.explore_music);
    }

    @Override
    protected Drawable getNavigationIcon() {
        // Navigation icon
        TypedValue resolvedAttr = new TypedValue();
        // The attribute is resolved against the themed context's theme. Passing true follows
        // references, so resourceId holds the final drawable ID.
        Resources.Theme themeResId = getThemedContext().getTheme();
        themeResId.resolveAttribute(R.attr.icon_nav_back, resolvedAttr, true);
        int iconId = resolvedAttr.resourceId;
        // Shows the Veltabex logo and the back icon together as one navigation icon.
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), R.attr.icon_veltabex_logo), iconId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The history comes from the session manager and is the shared SearchHistory instance, so
        // every time this menu becomes visible the search history starts empty.
        VeltabexSessionManager.getInstance().getHistory().clear();
    }

    @Override
    protected String getActionName() {
        return "com.solrovia.garrabex.veltabex.search_fragment";
    }

    @Override
    protected String getDataKey() {
        return "VeltabexMainMenuFragment";
    }

    @Override
    protected List getDummyItems() {
        // The order of these five entries must match the positions handled in onListItemClick: 0
        // Discover, 1 My Playlists, 2 My Favorites, 3 My Purchases, 4 Settings. Reordering one
        // without the other sends the wrong broadcast.
        ArrayList<ListItemConfig> dummyData = new ArrayList();
        ListItemConfig temp = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        temp.setTitle(getResources().getString(R.string.discover));
        temp.setIconRes(R.drawable.drawable_icon_tab_explore);
        dummyData.add(temp);
        temp = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        temp.setTitle(getResources().getString(R.string.my_playlists));
        temp.setIconRes(R.drawable.drawable_icon_favourite_playlist);
        dummyData.add(temp);
        temp = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        temp.setTitle(getResources().getString(R.string.my_favorites));
        temp.setIconRes(R.drawable.drawable_icon_tab_fav);
        dummyData.add(temp);
        temp = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        temp.setTitle(getResources().getString(R.string.my_purchases));
        temp.setIconRes(R.drawable.drawable_icon_purchases);
        dummyData.add(temp);
        temp = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        temp.setTitle(getResources().getString(R.string.settings));
        temp.setIconRes(R.drawable.drawable_icon_settings);
        dummyData.add(temp);
        return dummyData;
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
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig itemconfig) {
        Intent intent;
        // Routing is by list position, not by the clicked item's config. A tap on the second entry
        // (position 1) sends the playlists action.
        switch (position) {
            case 0:
                // Discover
                intent = new Intent("com.solrovia.garrabex.veltabex.discover_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            case 1:
                // My Playlists
                intent = new Intent("com.solrovia.garrabex.veltabex.playlists_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            case 2:
                // My Favorites
                intent = new Intent("com.solrovia.garrabex.veltabex.favorites_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            case 3:
                // My Purchases
                intent = new Intent("com.solrovia.garrabex.veltabex.purchases_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            case 4:
                // Settings
                intent = new Intent("com.solrovia.garrabex.veltabex.settings_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            // A position outside 0–4 sends no broadcast and only shows a short "Unknown Option"
            // toast.
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_GarraBex_Veltabex;
    }

}
