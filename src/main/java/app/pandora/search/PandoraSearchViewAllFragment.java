/*
 * Shows every result of one search query for one result type as text-only rows, and can instead
 * add a tapped result to a station as variety. onCreate reads the query, result type, add-variety
 * flag and station token from the fragment arguments, and picks the subtitle from a string array
 * indexed by the result type. fetchCollections runs the search and turns each hit into a
 * collection entry whose name may include an artist. A row tap either starts the add-variety task
 * for the entry's id or falls through to the base click handling.
 */
package app.pandora.search;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.browse.PandoraCollectionFetchFragment;
import app.pandora.task.PandoraAddVarietyTask;
import app.ui.ListItemConfig;

import com.solrovia.garrabex.DefaultLayoutIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.Search;
import com.solrovia.garrabex.sdk.pandora.models.SearchDataSet;

import java.util.ArrayList;

public class PandoraSearchViewAllFragment extends PandoraCollectionFetchFragment {

  /**
   * Besides naming the fragment, this is the key returned by getDataKey.
   */
  private static String FRAGMENT_TAG = "SearchViewAllFragment";

  private String searchQuery;
  private int searchType;
  private String title;
  /**
   * Read from the arguments; while true, row taps add variety to the station in stationToken
   * instead of using the base click behaviour.
   */
  private boolean addVariety;
  private String stationToken;

  @Override
  protected CollectionDataSet fetchCollections(int[] startCount, int[] totalCount,
      int pageSize, int pageBreak, int timeoutMillis, int maxSync, PandoraException result) {
    ArrayList<PandoraCollection> collectionsList = new ArrayList<>();

    CollectionDataSet collectionDataSet = new CollectionDataSet();

    // The search call takes an array of result types, and this screen passes exactly one: the type
    // from the arguments.
    int[] searchTypes = {searchType};
    SearchDataSet searchDataSet = PandoraApi.getInstance().search(searchQuery, searchTypes, timeoutMillis,
        maxSync, result);

    // A null or empty search list still produces a data set, just with an empty collections array.
    if (searchDataSet.getSearches() != null && searchDataSet.getSearches().length > 0) {
      for (Search search : searchDataSet.getSearches()) {
        PandoraCollection collection = new PandoraCollection();

        collection.setArt(search.getArt());
        // The first example artist takes precedence over the artist field. For example, "Blue"
        // with example artist "Ana" becomes "Blue by Ana", and with neither artist it stays
        // "Blue".
        if (search.getExampleArtistData() != null && search.getExampleArtistData().length > 0) {
          collection.setName(search.getName() + " " + "by" + " " + search.getExampleArtistData()[0].getName());
        } else if (search.getArtist() != null && search.getArtist().getName() != null) {
          collection.setName(search.getName() + " " + "by" + " " + search.getArtist().getName());
        } else {
          collection.setName(search.getName());
        }
        collection.setId(search.getId());
        // Each built entry starts with a skipped-track count of zero.
        collection.setSkippedTracks(0);

        collectionsList.add(collection);
      }
    }

    collectionDataSet.addCollections(collectionsList.toArray(new PandoraCollection[collectionsList.size()]));

    // The data set's collections array is handed to the API's reorderCollections before the set is
    // returned.
    PandoraApi.getInstance().reorderCollections(collectionDataSet.getCollections());

    return collectionDataSet;
  }

  @Override
  protected boolean isTextOnlyMode() {
    return true;
  }

  @Override
  protected void onListItemClick(AdapterView l, View v, int position, long id,
      ListItemConfig listItemConfig) {
    // In add-variety mode the base click handling is skipped, so a row whose payload is not a
    // collection entry does nothing.
    if (addVariety) {
      if (listItemConfig.getPayload() instanceof PandoraCollection) {
        PandoraAddVarietyTask pandoraAddVarietyTask = new PandoraAddVarietyTask(getThemedContext(),
            getLocalBroadcastManager(), stationToken,
            ((PandoraCollection) listItemConfig.getPayload()).getId());
        // The task takes no parameters, so it is started with an empty Void array.
        pandoraAddVarietyTask.execute(new Void[0]);
      }
    } else {
      super.onListItemClick(l, v, position, id, listItemConfig);
    }
  }

  @Override
  protected String getStartAction() {
    return "com.solrovia.garrabex.pandora.search_view_all_fail";
  }

  @Override
  protected String getResultAction() {
    return "com.solrovia.garrabex.pandora.search_view_all_success";
  }

  @Override
  protected String getDataKey() {
    return FRAGMENT_TAG;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      searchQuery = bundle.getString("com.solrovia.garrabex.pandora.extra.search_query");
      // Unlike the other extras, this key is not namespaced, and the value is also used below as
      // an array index.
      searchType = bundle.getInt("searchType");
      addVariety = bundle.getBoolean("com.solrovia.garrabex.pandora.extra.add_variety");
      stationToken = bundle.getString("com.solrovia.garrabex.pandora.extra.station_token");
      // searchType must be a valid index into this array, or an ArrayIndexOutOfBoundsException is
      // thrown; for example, 2 picks the third string. Without arguments, title stays null and
      // getSubtitle returns null.
      String[] stringArray = getResources().getStringArray(DefaultLayoutIds.defaultLayoutId);
      title = stringArray[searchType];
    }
  }

  @Override
  protected CharSequence getSubtitle() {
    return title;
  }
}
