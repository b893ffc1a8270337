/*
 * Shows one genre's browse screen: a header, six fixed rows (artists, albums, new releases,
 * tracks, stations, featured posts), then one row per subgenre. onCreate reads the genre, its id
 * and its name from the arguments, and looks up the subgenres listed in the genre's links through
 * the service. getDummyItems then builds the rows from that state. Tapping a subgenre row
 * broadcasts a request to open that subgenre's contents with its id, name and data. Tapping a
 * fixed row, chosen by its position, broadcasts the matching browse action with this genre's id
 * and name.
 */
package app.rhapsody.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreData;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import rhapsody.search.RhapsodySearchResultsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays the browsing options of a single genre, followed by its subgenres.
 */
public class RhapsodyGenreBrowseFragment
    extends
    RhapsodySearchResultsFragment {

  /**
   * genreId and genreName are read from the arguments and forwarded by every fixed-row tap; genre
   * supplies the links used to find subgenres.
   */
  private String genreId;
  private String genreName;
  private GenreData genre;

  /**
   * Payload only on subgenre rows. Fixed rows have none, which is how onListItemClick tells the
   * two kinds apart.
   */
  private static class GenreItem {

    private final String id;
    private final String name;
    private final GenreData genre;

    public GenreItem(String id, String name, GenreData genre) {
      this.id = id;
      this.name = name;
      this.genre = genre;
    }

    static String getId(GenreItem genreItem) {
      return genreItem.id;
    }

    static String getName(GenreItem genreItem) {
      return genreItem.name;
    }

    static GenreData getGenre(GenreItem genreItem) {
      return genreItem.genre;
    }
  }

  /**
   * SubGenres of this GenreData.
   */
  private GenreData[] childGenres;

  @Override protected boolean shouldShowHomeUp() {
    return true;
  }

  @Override
  protected boolean shouldUseActionBar() {
    return true;
  }

  @Override
  protected void onListItemClick(AdapterView l, View v, int position, long id,
                                 ListItemConfig listItemConfig) {

    if (listItemConfig != null) {

      // Subgenre rows are recognized by their payload, whatever their position.
      if (listItemConfig.getPayload() != null && listItemConfig.getPayload() instanceof GenreItem) {
        GenreItem genreItem = (GenreItem) listItemConfig.getPayload();
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", GenreItem.getId(genreItem));
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", GenreItem.getName(genreItem));
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre", GenreItem.getGenre(genreItem));
        intent.setAction("com.solrovia.garrabex.rhapsody.browse_contents_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
      } else if (listItemConfig.getType() != ListItemType.LIST_ITEM_HEADER) {

        Intent intent;
        // Positions follow the row order in getDummyItems: header 0, artists 1, albums 2, new
        // releases 3, tracks 4, stations 5, featured posts 6. Subgenre rows start at 7 but never
        // reach this switch, because they carry a payload. Adding or reordering fixed rows
        // requires changing these cases.
        switch (position) {

          case 1:
            // Artists
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
            intent.setAction("com.solrovia.garrabex.rhapsody.browse_artists_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            break;

          case 2:
            // Albums
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
            intent.setAction("com.solrovia.garrabex.rhapsody.browse_albums_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            break;

          case 3:
            // New Releases
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
            intent.setAction("com.solrovia.garrabex.rhapsody.browse_new_releases_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            break;

          case 4:
            // Tracks
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
            intent.setAction("com.solrovia.garrabex.rhapsody.browse_tracks_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            break;

          case 5:
            // Stations
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
            intent.setAction("com.solrovia.garrabex.rhapsody.browse_stations_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            break;

          case 6:
            // Featured posts
            intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
            intent.setAction("com.solrovia.garrabex.rhapsody.browse_featured_posts_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            break;

          // Reached only by a non-header row with no payload at a position other than 1 through 6.
          default:
            Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
            break;
        }
      }
    }
  }

  @Override protected int getThemeResId() {
    return ResourceIdsSetSeven.genreDetailTheme;
  }

  @Override protected String getDataKey() {
    return "RhapsodyBrowseContentsFragment";
  }

  @Override protected List getDummyItems() {
    List<ListItemConfig> items = new ArrayList<ListItemConfig>();

    ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
    // The header title is upper-cased with the default locale and made non-checkable.
    listItemConfig.setTitle(getResources().getString(StringResourceIds.genreBrowseHeader).toUpperCase(Locale.getDefault()));
    listItemConfig.setCheckable(false);
    items.add(listItemConfig);

    // The fixed rows carry no payload; their meaning comes only from their position.
    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig.setTitle(getResources().getString(StringResourceIds.artists));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig.setTitle(getResources().getString(StringResourceIds.albums));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig.setTitle(getResources().getString(StringResourceIds.newReleases));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig.setTitle(getResources().getString(StringResourceIds.tracks));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig.setTitle(getResources().getString(StringResourceIds.stations));
    items.add(listItemConfig);

    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
    listItemConfig.setTitle(getResources().getString(StringResourceIds.featuredPosts));
    items.add(listItemConfig);

    // childGenres stays null unless onCreate loaded it. In that case only the header and the fixed rows
    // are shown.
    if (childGenres != null) {
      for (GenreData genre : childGenres) {
        // Null subgenre entries are skipped, so there can be fewer subgenre rows than ids.
        if (genre != null) {
          String id = genre.getId();
          String name = genre.getName();

          listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
          listItemConfig.setTitle(name);
          GenreItem genreItem = new GenreItem(id, name, genre);
          listItemConfig.setPayload(genreItem);

          items.add(listItemConfig);
        }
      }
    }

    return items;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      // A missing genre extra leaves genre null, and the subgenre lookup below is skipped.
      genre = (GenreData) bundle.getSerializable("com.solrovia.garrabex.rhapsody.extra.genre");
      genreId = bundle.getString("com.solrovia.garrabex.rhapsody.extra.genre_id");
      genreName = bundle.getString("com.solrovia.garrabex.rhapsody.extra.genre_name");
      // Load the subgenres listed in the genre's links.
      if (genre != null && genre.getLinkData() != null && genre.getLinkData().getChildGenres() != null) {
        // The subgenre ids come from the genre's link data.
        String[] childGenresArray = genre.getLinkData().getChildGenres().getIds();
        if (childGenresArray != null) {
          try {
            // This lookup runs on the thread that calls onCreate and blocks it until the service
            // returns.
            GenreDataSet genreDataSet = RhapsodyService.getInstance().getGenresByIds(childGenresArray);
            // A null data set from the service leaves childGenres null.
            if (genreDataSet != null) {
              childGenres = genreDataSet.getGenreData();
            }
          } catch (RhapsodyException e) {
            // A service failure leaves childGenres null, so only the header and the fixed rows are
            // shown.
            childGenres = null;
          }
        }
      }
    }
  }

  @Override
  protected CharSequence getSubtitle() {
    // Null when the fragment had no arguments.
    return genreName;
  }
}
