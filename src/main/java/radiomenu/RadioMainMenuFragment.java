/*
 * Shows the radio main menu as a fixed list with two headed sections, stations and podcasts, and
 * turns a tap on a row into a local broadcast whose action string names the screen to open.
 * getDummyItems builds the rows, and the nested RadioMenuItem enum lists the same rows in the same
 * order. onListItemClick reads the clicked position as an index into that enum, so any row that is
 * added, removed or reordered needs the same change in both places. The theme, subtitle, action
 * bar and navigation icon come from overridden hooks of the base fragment.
 */
package radiomenu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;

public class RadioMainMenuFragment extends DummyWidgetFragment {

  @Override
  protected Drawable getNavigationIcon() {
    // Resolving with resolveRefs true follows attribute references, so resourceId ends up as the
    // id of the tint resource itself, which is then passed to combineResources together with the
    // themed navigation icon resource.
    TypedValue typedvalueattr = new TypedValue();
    getThemedContext().getTheme().resolveAttribute(AttrIds2.navigation_icon_tint, typedvalueattr, true);
    int attribute =  typedvalueattr.resourceId;
    Drawable icon = ApplicationSingleton.combineResources(getResources(),
            ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigation_icon), attribute);
    return icon;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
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
  protected void onListItemClick(AdapterView l, View v, int position, long id,
                                 ListItemConfig clickedItem) {
    // The position is used as a RadioMenuItem ordinal; for example, position 3 is
    // RADIO_BROWSE_BY_LOCATIONS, the fourth row built by getDummyItems, and selects the locations
    // action below.
    RadioMenuItem clickedMenuItem = RadioMenuItem.fromPosition(position);
    Intent intent = new Intent();
    switch (clickedMenuItem) {

      case RADIO_LOCAL_STATIONS:
        intent.setAction("com.solrovia.garrabex.radio.Launch_Local_Stations_Fragment");
        break;
      case RADIO_BROWSE_BY_LOCATIONS:
        intent.setAction("com.solrovia.garrabex.radio.locations_Fragment");
        break;

      case RADIO_BROWSE_BY_GENRES:
        intent.setAction("com.solrovia.garrabex.radio.Launch_genres_Fragment");
        break;

      case RADIO_ALL_STATIONS:
        intent.setAction("com.solrovia.garrabex.radio.Launch_all_Stations_Fragment");
        break;

      case RADIO_LOCAL_PODCASTS:
        intent.setAction("com.solrovia.garrabex.radio.local_podcast_Fragment");
        break;

      case RADIO_PODCASTS_BROWSE_BY_CATEGORIES:
        intent.setAction("com.solrovia.garrabex.radio.LaunchPodcastCategoriesFragment");
        break;

      default:

    }
    getLocalBroadcastManager().sendBroadcast(intent);

  }

  @Override
  protected int getThemeResId() {
    return ResourceIdsSetSeven.radio_theme;
  }

  @Override
  protected String getDataKey() {
    return "RadioMainMenuFragment";
  }

  @Override
  protected List getDummyItems() {
    ListItemConfig listItemConfig = null;
    // Rows are added in exactly the order of the RadioMenuItem constants, header rows included,
    // because click handling maps positions to those constants by index.
    List<ListItemConfig> items = new ArrayList<>();
    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_stations_header));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_local_stations));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_browse_by_genres));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_browse_by_locations));
    items.add(listItemConfig);


    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_all_stations));
    items.add(listItemConfig);


    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_podcasts_header));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_local_podcasts));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig
        .setTitle(getResources().getString(StringResourceIds.radio_podcasts_by_categories));
    items.add(listItemConfig);

    return items;

  }

  @Override
  protected CharSequence getSubtitle() {

    return getResources().getString(StringResourceIds.radio_menu_subtitle);
  }

  /**
   * Matches the eight rows of getDummyItems one to one, headers included, so each constant's
   * ordinal equals its list position.
   */
  enum RadioMenuItem {
    RADIO_STATIONS_HEADER,
    RADIO_LOCAL_STATIONS,
    RADIO_BROWSE_BY_GENRES,
    RADIO_BROWSE_BY_LOCATIONS,
    RADIO_ALL_STATIONS,
    RADIO_PODCASTS_HEADER,
    RADIO_LOCAL_PODCASTS,
    RADIO_PODCASTS_BROWSE_BY_CATEGORIES;


    static RadioMenuItem fromPosition(int position) {
      // Positions past the last constant fall back to the first header, which the click switch
      // handles in its default branch; for example, position 8 yields RADIO_STATIONS_HEADER.
      if (position >= values().length) {
        return RADIO_STATIONS_HEADER;
      }
      return values()[position];
    }

  }
}
