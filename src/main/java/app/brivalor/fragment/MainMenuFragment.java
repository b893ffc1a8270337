/*
 * Builds the service's top-level menu of seven rows, each with a title and an icon. Tapping a row
 * sends a local broadcast naming the screen to open. A tap is routed only by its index, so the row
 * order in getDummyItems must match the position cases in onListItemClick. onAttach caches the
 * LocalBroadcastManager in a field that the handler reads for several rows. The other overrides
 * give the base ShareMenuFragment its theme, menu resource, data key, search action and action-bar
 * settings.
 */
package app.brivalor.fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ShareMenuFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends ShareMenuFragment {

    @Override
    protected Drawable getNavigationIcon() {
        // The navigationIconTint attribute is resolved against the themed context, not the
        // activity, and combined with the base navigation icon resource.
        Resources resources = getResources();

        // Get the icon based on the theme.
        return ApplicationSingleton.combineResources(resources,
            ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconTint),
            ResourceIds.navigationIcon);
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
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig config) {
        // Positions 0 to 6 follow the row order from getDummyItems: hits, charts, featured, radio,
        // my playlists, my library and settings. Any other position does nothing.
        switch (position) {
            case 0: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.launch_hits_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
            // Rows 1 to 3 call getLocalBroadcastManager on each click instead of reading the field
            // set in onAttach.
            case 1: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.charts");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case 2: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.featured");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.radio_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case 4: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.my_playlists_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
            case 5: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.my_library_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
            case 6: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.settings_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.mainMenuTheme;
    }

    @Override
    protected String getDataKey() {
        return "BrivaLorMainMenuFragment";
    }

    @Override
    protected View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // The home button is enabled only under an AppCompatActivity that has a support action
        // bar; otherwise this step is skipped and the base view is still created.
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
    protected int getMenuResId() {
        return ResourceIdsSetTwo.mainMenu;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Returns an empty string rather than null, leaving no subtitle text.
        return "";
    }

    @Override
    protected String getActionName() {
        // Gives the base class the action string that names the search screen.
        return "com.solrovia.garrabex.brivalor.search_fragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because the handler for rows 0, 4, 5 and 6 reads this field; it stays null
        // until this runs.
        broadcastManager = getLocalBroadcastManager();
    }

    @Override
    protected List getDummyItems() {
        Resources resources = getResources();
        // Rows are added in the fixed order that onListItemClick relies on, so adding or moving a
        // row also means changing the matching case.
        List<ListItemConfig> items = new ArrayList<>();
        items.add(createItem(resources.getString(StringResourceIds.hits), ResourceIds.hitsIcon));
        items.add(createItem(resources.getString(StringResourceIds.charts), ResourceIds.chartsIcon));
        items.add(createItem(resources.getString(StringResourceIds.featured), ResourceIds.featuredIcon));
        items.add(createItem(resources.getString(StringResourceIds.radio), ResourceIds.radioIcon));
        items.add(createItem(resources.getString(StringResourceIds.myPlaylists), ResourceIds.myPlaylistsIcon));
        items.add(createItem(resources.getString(StringResourceIds.myLibrary), ResourceIds.myLibraryIcon));
        items.add(createItem(resources.getString(StringResourceIds.settings), ResourceIds.settingsIcon));
        return items;
    }

    private ListItemConfig createItem(String title, int iconResId) {
        // Every row uses the art-and-text layout, with an icon resource and a title.
        ListItemConfig configParent = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        configParent.setIconRes(iconResId);
        configParent.setTitle(title);
        return configParent;
    }

    /**
     * Set in onAttach and read by the click handler.
     */
    private LocalBroadcastManager broadcastManager;
}
