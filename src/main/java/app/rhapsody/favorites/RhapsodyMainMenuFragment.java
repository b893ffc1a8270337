/*
 * Shows the Rhapsody main menu as a fixed list of seven icon-and-text rows. A tap on a row becomes
 * a local broadcast naming the screen to open. getDummyItems supplies the rows and onListItemClick
 * maps each row position to an action, so the two must keep the same order. When the view is
 * created, the fragment clears the object returned by getRhapsodyManager, the same call
 * LibraryStationController uses for navigation. The remaining overrides fix the theme, action bar
 * use, home-up, data key and an empty subtitle.
 */
package app.rhapsody.favorites;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;

import java.util.ArrayList;
import java.util.List;

import rhapsody.search.RhapsodySearchResultsFragment;

public class RhapsodyMainMenuFragment extends RhapsodySearchResultsFragment
{
    @Override
    protected Drawable getNavigationIcon()
    {
        TypedValue output = new TypedValue();
        // resolveAttribute follows references to the final resource. Its return value is ignored,
        // so if the theme lacks the tint attribute, output.resourceId stays 0 and that 0 is passed
        // on.
        requireContext().getTheme().resolveAttribute(AttrIds2.navigationIconTint, output, true);

        // The theme's navigation icon resource id and the tint's resource id are both handed to
        // combineResources, which returns the drawable shown as the icon.
        return ApplicationSingleton.combineResources(getResources(),
                                                    ApplicationSingleton.resolveThemeResourceId(requireContext(),
                                                                                                AttrIds2.navigationIcon), output.resourceId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the superclass has set up the view, so that shared object is cleared every
        // time this menu's view is created, including when returning to it.
        RhapsodySingleton.getInstance().getRhapsodyManager().clear();
    }

    @Override
    protected boolean shouldShowHomeUp()
    {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item)
    {
        // Positions follow the row order from getDummyItems: 0 My Music, 1 Featured, 2 New
        // Releases, 3 Popular, 4 Browse, 5 Radio, 6 Settings. For example, tapping the third row
        // gives position 2 and sends the new releases action.
        switch(position) {
            case 0:
            {
                // Each case builds its own Intent inside a block, so the name i can be reused.
                // Only the action differs between cases, and no extras are added.
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.rhapsody.my_music_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
            break;
            case 1:
            {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.rhapsody.featured_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
            break;
            case 2:
            {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.rhapsody.new_releases_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
            break;
            case 3:
            {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.rhapsody.popular_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
            break;
            case 4:
            {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.rhapsody.browse_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
            break;
            case 5:
            {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.rhapsody.radio_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
            break;
            case 6:
            {
                Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.rhapsody.settings_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
            }
            break;
            default:
                // Any position outside 0 to 6 shows a fixed, untranslated toast instead of
                // navigating.
                Toast.makeText(getActivity(), "Unknown Option",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected int getThemeResId()
    {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected String getDataKey()
    {
        // A fixed literal, so renaming the class does not change the key.
        return "RhapsodyMainMenuFragment";
    }

    @Override
    protected List<ListItemConfig> getDummyItems()
    {
        // Builds a new list on every call. The order of the add calls sets each row's position and
        // must match the switch in onListItemClick.
        List<ListItemConfig> results = new ArrayList<>();

        final ListItemConfig myMusicListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        myMusicListItem.setTitle(getResources().getString(StringResourceIds.myMusic));
        myMusicListItem.setArtResId(ResourceIds.myMusicIcon);
        results.add(myMusicListItem);

        // This item is the Featured row, at position 1.
        final ListItemConfig mainMenuListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        mainMenuListItem.setTitle(getResources().getString(StringResourceIds.featured));
        mainMenuListItem.setArtResId(ResourceIds.featuredIcon);
        results.add(mainMenuListItem);

        final ListItemConfig newReleasesListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        newReleasesListItem.setTitle(getResources().getString(StringResourceIds.newReleases));
        newReleasesListItem.setArtResId(ResourceIds.newReleasesIcon);
        results.add(newReleasesListItem);

        final ListItemConfig popularListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        popularListItem.setTitle(getResources().getString(StringResourceIds.popular));
        popularListItem.setArtResId(ResourceIds.popularIcon);
        results.add(popularListItem);

        final ListItemConfig browseListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        browseListItem.setTitle(getResources().getString(StringResourceIds.browse));
        browseListItem.setArtResId(ResourceIds.browseIcon);
        results.add(browseListItem);

        final ListItemConfig radioListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        radioListItem.setTitle(getResources().getString(StringResourceIds.radio));
        radioListItem.setArtResId(ResourceIds.radioIcon);
        results.add(radioListItem);

        // Added last, so Settings is position 6, the highest case handled by onListItemClick.
        final ListItemConfig settingsListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        settingsListItem.setTitle(getResources().getString(StringResourceIds.settings));
        settingsListItem.setArtResId(ResourceIds.settingsIcon);
        results.add(settingsListItem);

        return results;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Returns an empty subtitle rather than null.
        return "";
    }
}
