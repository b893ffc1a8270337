/*
 * Loads Pandora collections page by page and turns them into list rows, then acts on taps: it
 * starts playback, opens now playing, or loads a collection's contents. Each page is fetched by a
 * background CollectionFetchTask. The task posts the outcome as a local broadcast: a result action
 * carrying the page, a start action carrying any error, or a no-saved-stations action.
 * getResultCount then caches the page in the view model for toItemList, onCreateOptionsMenu and
 * isCollectionEmpty to read. The stationLoadTask and collectionLoadTask fields guard against
 * starting a second play or load while one is outstanding, and playback and completion callbacks
 * clear them. A shared FragmentTagRegistry tag is added when now playing opens or last-played
 * ordering changes. Collection-update or station delete/rename events consume the tag and trigger
 * a reload. onAttach must run first, because almost every method dereferences the manager fields
 * it fills.
 */
package app.browse;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;
import app.pandora.PreferenceKeys;
import app.pandora.SortField;
import app.pandora.models.PandoraCollectionData;
import app.pandora.task.PandoraCollectionLoadTask;
import app.pandora.task.PandoraPlayTask;
import app.pandora.task.PandoraTaskCallbacks;
import app.playback4.CollectionUpdateListener;
import app.playback4.PlaybackListener;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.pandora.ui.PandoraActivity;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.AllowedFeatures;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.SortOrderEnum;
import com.solrovia.garrabex.sdk.pandora.models.StationData;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import pandora.FragmentTagRegistry;

/**
 * Abstract base fragment for lists of Pandora collections. Handles the logic required to load the data and provide
 * results. Child classes define how the collections are fetched and which display mode is used.
 */
public abstract class PandoraCollectionFetchFragment extends PandoraCollectionFragment implements PandoraTaskCallbacks, PlaybackListener, CollectionUpdateListener {
    /**
     * Non-null while a play request started here is outstanding. Taps and the auto-resume in
     * handleResult skip starting another while it is set. notifyState and onPlaybackStarted set it
     * back to null.
     */
    private PandoraPlayTask stationLoadTask;
    /**
     * Set when a row is opened in station or artist list mode. Further taps in those modes are
     * ignored until onComplete clears it.
     */
    private PandoraCollectionLoadTask collectionLoadTask;
    /**
     * This field and the two below are assigned in onAttach from their singletons and are used
     * without null checks elsewhere, so nothing may touch them before attach.
     */
    private PlayerFacade playerManager;
    private PandoraApi pandoraManager;
    private ApplicationSingleton playerState;
    /**
     * Carried across recreation by saveResultSet and restoreResultSet. While it is true,
     * handleResult does not auto-resume the last station.
     */
    private boolean sortByLastPlayed;
    private final String sortPreferenceKey = "com.solrovia.garrabex.pandora.sort_by_date_or_name";
    /**
     * Created lazily by onTaskStarted, reused if shown again, and dismissed and nulled by
     * onComplete.
     */
    private ProgressDialog progressDialog;

    /**
     * Registered in createContentView and unregistered in onDestroyView, so the two calls must
     * stay paired whenever the view is recreated.
     */
    private BroadcastReceiver stationChangeReceiver;

    /**
     * Async task that loads a page of collections.
     */
    private class CollectionFetchTask extends MediumPriorityAsyncTask {
        /**
         * Offset of the page's first collection. Zero marks the first page, which is the only page
         * that receives the inserted quick-mix entry.
         */
        int startIndex;
        int pageSize;
        /**
         * Written by loadCollections in the background and read by handleResult afterwards. It
         * stays null if the exception is thrown before a result is assigned.
         */
        private CollectionDataSet resultSet;

        /*
         * Constructor, save startIndex and pageSize for later use
         */
        public CollectionFetchTask(int startIndex, int pageSize) {
            this.startIndex = startIndex;
            this.pageSize = pageSize;
        }

        /**
         * Does the actual work of loading collections from pandora.
         *
         * @param params variable argument list, currently unused
         */
        protected PandoraStatus loadCollections(Void... params) {

            // Set up arguments for fetchCollections
            int[] featureIds = new int[]{AllowedFeatures.ST.ordinal()};
            // Premium accounts outside artist/track-only mode ask for five features.
            // Artist/track-only mode asks for AR and TR regardless of premium. Everyone else asks
            // for SF and ST. The primary featureIds array is always just ST.
            int[] altFeatureIds;
            if (PandoraApi.getInstance().isPremium() && !isArtistTrackOnly()) {
                altFeatureIds = new int[]{AllowedFeatures.SF.ordinal(), AllowedFeatures.ST.ordinal(), AllowedFeatures.AR.ordinal(), AllowedFeatures.AL.ordinal(), AllowedFeatures.TR.ordinal()};
            } else if (isArtistTrackOnly()) {
                altFeatureIds = new int[]{AllowedFeatures.AR.ordinal(), AllowedFeatures.TR.ordinal()};
            } else {
                altFeatureIds = new int[]{AllowedFeatures.SF.ordinal(), AllowedFeatures.ST.ordinal()};
            }

            // The field comes from the shared manager's current setting, which the sort menu items
            // change through setTrackInfo. Last-played sorts newest first; every other field
            // ascends. Example: after choosing sort by name, sortField is NAME's ordinal and
            // sortOrder is ASCENDING's ordinal.
            int sortField = getPandoraManager(PandoraCollectionFetchFragment.this).getCurrentTrack().ordinal();
            int sortOrder = (sortField == SortField.LAST_PLAYED_TIME.ordinal()) ? SortOrderEnum.DESCENDING.ordinal() : SortOrderEnum.ASCENDING.ordinal();

            // Stays success unless a PandoraException is thrown in the try block; that exception's
            // error enum then replaces it.
            PandoraStatus returnStatus = PandoraStatus.GARRABEX_PANDORA_SUCCESS;

            // Passed into fetchCollections, but the returned status is taken only from an
            // exception that is actually thrown.
            PandoraException pException = new PandoraException();

            try {
                // Invoke the fetchCollections, using passed-in param data and default values for the others.
                if (isNowPlayingPopEnabled() && startIndex == 0) {
                    StationData station = getPandoraManager(PandoraCollectionFetchFragment.this).getStation(new PandoraException());
                    PandoraCollection newCollection = new PandoraCollection();
                    newCollection.setHeader(false);
                    newCollection.setId(station.getStationId());
                    newCollection.setName(requireContext().getString(StringResourceIds.quickMixName));
                    newCollection.setArt(station.getArt());
                    newCollection.setEditable(false);

                    // A fresh set is created so that the inserted entry comes first and the
                    // fetched page is appended after it.
                    this.resultSet = new CollectionDataSet();
                    this.resultSet.addCollections(new PandoraCollection[]{newCollection});
                    resultSet.addCollections(fetchCollections(featureIds, altFeatureIds, sortField, sortOrder, pageSize, startIndex, pException).getCollections());
                } else {
                    this.resultSet = fetchCollections(featureIds, altFeatureIds, sortField, sortOrder, pageSize, startIndex, pException);
                }
            } catch (PandoraException pe) {
                returnStatus = pe.getPandoraErrorEnum();
            }

            // The status is handed to handleResult through onPostExecute.
            return returnStatus;
        }

        /**
         * Method invoked after background processing completes. Broadcasts the loaded results, or the failure.
         *
         * @param loadStatus Status result from loadCollections call
         */
        protected void handleResult(PandoraStatus loadStatus) {
            // Results are broadcast when any collection came back. With now-playing enabled the
            // first entry of the first page is the inserted quick-mix entry, so a single entry there
            // means the user has no saved stations; that case goes to the next branch.
            if (loadStatus == PandoraStatus.GARRABEX_PANDORA_SUCCESS && resultSet != null && resultSet.getCollections().length > ((isNowPlayingPopEnabled() && startIndex == 0) ? 1 : 0)) {
                // Auto-resume runs only when now-playing is enabled, the last-played flag is off
                // and the manager is not yet initialized. It looks for the saved last-station id
                // in this page and plays that station when the active zone is neither pending nor
                // busy.
                if (isNowPlayingPopEnabled() && !isSortByLastPlayed(PandoraCollectionFetchFragment.this) && resultSet.getCollections() != null && !getPandoraManager(PandoraCollectionFetchFragment.this).isInitialized()) {
                    String lastStationId = null;
                    if (getThemedContext() != null) {
                        lastStationId = PreferenceManager.getDefaultSharedPreferences(getThemedContext()).getString(PreferenceKeys.LAST_STATION_ID, null);
                    }
                    // Without a themed context, lastStationId stays null and nothing is
                    // auto-played.
                    if (lastStationId != null && !getPlayerManager(PandoraCollectionFetchFragment.this).hasPending(getPlayerState(PandoraCollectionFetchFragment.this).getActiveZone()) &&
                            !getPlayerManager(PandoraCollectionFetchFragment.this).isBusy(getPlayerState(PandoraCollectionFetchFragment.this).getActiveZone())) {
                        // The stationLoadTask null check means at most one play task starts, even
                        // if several entries match the id.
                        for (PandoraCollection collection : resultSet.getCollections()) {
                            if (collection != null && lastStationId.equals(collection.getId()) && getStationLoadTask(PandoraCollectionFetchFragment.this) == null) {
                                setStationLoadTask(PandoraCollectionFetchFragment.this, new PandoraPlayTask(true, collection, getLocalBroadcastManager(), PandoraCollectionFetchFragment.this));
                                getStationLoadTask(PandoraCollectionFetchFragment.this).execute(new Void[0]);
                            }
                        }
                    }
                }
                // The page is sent as the "ResultSet" extra under the subclass's result action,
                // and getResultCount reads it back under that same key.
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", resultSet);
                // Station and artist list modes always report no more data after one page.
                // Otherwise a short page ends paging. Example: pageSize 50 with 12 entries gives
                // true; 49 fetched plus the quick-mix entry makes 50, which gives false.
                boolean noMoreData;
                if (isStationListMode() || isArtistListMode()) {
                    noMoreData = true;
                } else if (resultSet == null) {
                    noMoreData = true;
                } else {
                    noMoreData = resultSet.getCollections() != null && resultSet.getCollections().length < pageSize;
                }
                intent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else if (loadStatus == PandoraStatus.GARRABEX_PANDORA_SUCCESS && isNowPlayingPopEnabled() && resultSet.getCollections().length <= 1) {
                Intent intent = new Intent("com.solrovia.garrabex.pandora.no_saved_stations_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                // All remaining outcomes go to the start action. The error enum is attached only
                // on failure, and handleTaskStarted uses its presence to choose between the error
                // handler and a generic toast.
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                if (loadStatus != PandoraStatus.GARRABEX_PANDORA_SUCCESS) {
                    intent.putExtra("com.solrovia.garrabex.pandora.extra.error_code_enum", loadStatus);
                }

                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast to Void[] requires the task to be executed with no arguments or with Void
            // arguments.
            return loadCollections((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object status) {
            // The Object returned by doInBackground is always the PandoraStatus produced by
            // loadCollections, so this cast holds.
            handleResult((PandoraStatus) status);
        }
    }

    /* Abstract Methods */

    /**
     * Fetches a page of collections for the given features and sort settings.
     *
     * @return the loaded collections
     */
    protected abstract CollectionDataSet fetchCollections(int[] featureIds, int[] altFeatureIds, int sortField, int sortOrder, int batchSize, int startIndex, PandoraException pandoraException);

    /*
     * Empty view is a text view
     */
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated without a parent. The cast below requires the layout's root to be a TextView.
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
        ((TextView) emptyView).setText(StringResourceIds.emptyViewText);
        return emptyView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item stores the new field on the shared manager and then calls
        // resetCollections. That clears the cached page and reloads, so the next
        // CollectionFetchTask reads the new field.
        int id = item.getItemId();
        if (id == ViewIds.menuSortByLastPlayed) {
            pandoraManager.setTrackInfo(SortField.LAST_PLAYED_TIME);
            sortByLastPlayed = true;
            resetCollections();
            return true;
        } else if (id == ViewIds.menuSortByName) {
            pandoraManager.setTrackInfo(SortField.NAME);
            sortByLastPlayed = true;
            resetCollections();
            return true;
        } else if (id == ViewIds.menuCreateStation) {
            // The create-station and genre items only broadcast a screen action; whoever receives
            // that action does the navigation.
            Intent intent = new Intent("com.solrovia.garrabex.pandora.create_station_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            return true;
        } else if (id == ViewIds.menuGenreStations) {
            Intent intent = new Intent("com.solrovia.garrabex.pandora.genre_stations_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            return true;
        } else if (id == ViewIds.menuLogout) {

            // When isGarraBexDisabled is true, no logout dialog is requested, but the item still
            // counts as handled.
            if (!ApplicationSingleton.isGarraBexDisabled()) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.pandora.logout_dialog_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * isBubbledUp becomes the is_new_playback extra. notifyState passes true after a successful
     * play, and a tap on the station already playing passes false. In list modes a tag is also
     * added, which a later update or station change consumes to reload.
     */
    private void openNowPlaying(boolean isBubbledUp) {
        if (isArtistListMode() || isStationListMode()) {
            FragmentTagRegistry.getInstance().addTag();
        }
        Intent intent = new Intent("com.solrovia.garrabex.pandora.now_playing_fragment");
        intent.putExtra("com.solrovia.garrabex.pandora.is_new_playback", isBubbledUp);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void notifyState(PlaybackError error) {
        // Any playback result ends the outstanding play request, so a later tap can start a new
        // one.
        if (stationLoadTask != null) {
            stationLoadTask = null;
        }
        // A null error only clears the task. NO_ERROR adds a tag and opens now playing. Any other
        // error broadcasts a failure carrying the message resource id that PandoraActivity maps
        // from the error.
        if (error != null) {
            if (error == PlaybackError.NO_ERROR) {
                FragmentTagRegistry.getInstance().addTag();
                openNowPlaying(true);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.pandora.now_playing_failure");
                intent.putExtra("com.solrovia.garrabex.pandora.extra.error_code", PandoraActivity.getErrorMessageResId(error));
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }


    @Override
    protected List toItemList(Object resultSet) {
        // Header entries become header rows with a button, and that button leads to onItemPreview.
        // Other entries get a row type by mode: text-only and station list modes use a plain text
        // row, artist list mode uses an art row with example artists, and otherwise editable
        // collections get a context-menu row. Null entries are skipped.
        List<ListItemConfig> listItems = new ArrayList<>();
        if (!(resultSet instanceof CollectionDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than PandoraStationResultSet");
        } else {
            CollectionDataSet collectionResultSet = (CollectionDataSet) resultSet;
            if (collectionResultSet.getCollections() != null && collectionResultSet.getCollections().length > 0) {
                for (PandoraCollection item : collectionResultSet.getCollections()) {
                    ListItemConfig listItem;
                    if (item != null && item.getIsHeader()) {
                        listItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_BUTTON);
                        listItem.setCheckable(false);
                        listItem.setLabel(getString(StringResourceIds.headerButtonText));
                        listItem.setTitle(item.getName());
                        listItem.setPayload(item);
                        listItems.add(listItem);
                    } else if (item != null) {
                        if (!isStationListMode() && !isTextOnlyMode()) {
                            if (isArtistListMode()) {
                                listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                                listItem.setArtUrl(item.getArt().getUrl());
                                if (item.getExampleArtistData() != null && item.getExampleArtistData().length > 0) {
                                    String artistString = "";
                                    // Joins the example artist names with ", " and then cuts the
                                    // final separator. Example: "A" and "B" build "A, B, ", which
                                    // is trimmed to "A, B". The length check above guarantees the
                                    // string is long enough to trim.
                                    for (int ii = 0; ii < item.getExampleArtistData().length; ii++) {
                                        artistString += item.getExampleArtistData()[ii].getName() + ", ";
                                    }
                                    listItem.setKey(artistString.substring(0, artistString.length() - 2));
                                }
                            } else {
                                // Only editable collections get the context menu. The inserted
                                // quick-mix entry is non-editable, so it always takes the plain
                                // art row.
                                if (item.getIsEditable()) {
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_ICON_PLAYICON_CONTEXT_MENU);
                                    listItem.setContextMenuRes(ResourceIdsSetTwo.titleContextMenu);
                                } else {
                                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_ICON);
                                }
                                listItem.setArtUrl(item.getArt().getUrl());
                            }
                        } else {
                            listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                        }
                        listItem.setTitle(item.getName());
                        listItem.setPayload(item);
                        listItems.add(listItem);
                    }
                }
            }
        }
        // Dividers are removed every time rows are built, even when the set is empty.
        getListView().setDivider(null);
        return listItems;
    }

    /**
     * Defaults to an empty query. Subclasses that show search results return their query so
     * onItemPreview can pass it to the search-all screen.
     */
    protected String getSearchQuery() {
        return "";
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disables the item for the sort already in effect so it cannot be chosen again. The
        // findItem null checks keep this working when the inflated menu lacks these items.
        if (menu.findItem(ViewIds.menuSortByLastPlayed) != null && pandoraManager.getCurrentTrack().equals(SortField.LAST_PLAYED_TIME)) {
            menu.findItem(ViewIds.menuSortByLastPlayed).setEnabled(false);
        } else if (menu.findItem(ViewIds.menuSortByName) != null && pandoraManager.getCurrentTrack().equals(SortField.NAME)) {
            menu.findItem(ViewIds.menuSortByName).setEnabled(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    protected boolean isArtistTrackOnly() {
        return false;
    }

    /**
     * True only when no background load is running and the cached set is null, has no collection
     * array, or has zero entries. A list that is still loading is never reported empty.
     */
    public boolean isCollectionEmpty() {
        return !isBackgroundTaskRunning() && (((PandoraCollectionData) viewModel).collectionDataSet == null || ((PandoraCollectionData) viewModel).collectionDataSet.getCollections() == null || ((PandoraCollectionData) viewModel).collectionDataSet.getCollections().length == 0);
    }

    protected boolean isArtistListMode() {
        return false;
    }

    protected boolean isStationListMode() {
        return false;
    }

    protected boolean isTextOnlyMode() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The status bar and the action bar get the same color each time the view is created.
        int color = ContextCompat.getColor(requireContext().getApplicationContext(), StringIds.statusBarColor);
        requireActivity().getWindow().setStatusBarColor(color);
        AppCompatActivity appCompatActivity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        // If the active zone is pending or busy on a Pandora source and the tapped id matches the
        // current collection's id or station factory id (case-insensitive), now playing opens
        // instead of restarting playback. Otherwise normal mode plays through PandoraPlayTask.
        // Station and artist list modes load the collection through PandoraCollectionLoadTask,
        // with this fragment passed as its callbacks.
        if (item.getPayload() instanceof PandoraCollection) {
            PandoraCollection selectedCollection = (PandoraCollection) item.getPayload();

            PandoraCollection currentStation = pandoraManager.getCurrentCollection();
            if (currentStation != null &&
                    (playerManager.hasPending(playerState.getActiveZone()) || playerManager.isBusy(playerState.getActiveZone())) &&
                    playerManager.getSource(playerState.getActiveZone()) == MediaSource.PANDORA_MEDIA &&
                    (currentStation.getId().equalsIgnoreCase(selectedCollection.getId()) ||
                            (currentStation.getStationFactoryId() != null && currentStation.getStationFactoryId().equalsIgnoreCase(selectedCollection.getId())))) {
                openNowPlaying(false);
            } else if (!isStationListMode() && !isArtistListMode()) {
                if (stationLoadTask == null) {
                    stationLoadTask = new PandoraPlayTask(true, selectedCollection, getLocalBroadcastManager(), this);
                    stationLoadTask.execute(new Void[0]);
                }
            } else {
                if (collectionLoadTask == null) {
                    collectionLoadTask = new PandoraCollectionLoadTask(this);
                    collectionLoadTask.execute(new PandoraCollection[]{selectedCollection});
                }
            }
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int startIndex, int batchSize) {
        // Each page load gets its own task carrying that page's offset and size, so tasks do not
        // share paging state.
        return new CollectionFetchTask(startIndex, batchSize);
    }

    /**
     * A header row's button (view all of one search type) lands here.
     */
    @Override
    protected boolean onItemPreview(ListItemConfig item, int position) {

        // The header payload's id must be numeric, because Integer.parseInt throws
        // NumberFormatException otherwise. The add-variety flag and the station token are copied
        // only when the fragment has arguments.
        PandoraCollection selectedCollection = (PandoraCollection) item.getPayload();

        Bundle searchParams = new Bundle();
        Bundle arguments = getArguments();
        if (arguments != null) {
            searchParams.putBoolean("com.solrovia.garrabex.pandora.extra.add_variety", arguments.getBoolean("com.solrovia.garrabex.pandora.extra.add_variety"));
            searchParams.putString("com.solrovia.garrabex.pandora.extra.station_token", arguments.getString("com.solrovia.garrabex.pandora.extra.station_token"));
        }

        searchParams.putString("com.solrovia.garrabex.pandora.extra.search_query", getSearchQuery());
        searchParams.putInt("searchType", Integer.parseInt(selectedCollection.getId()));


        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.pandora.search_all_screen");
        intent.putExtras(searchParams);

        Context themedContext = getThemedContext();
        // Without a themed context no broadcast is sent, but the base handler still runs.
        if (themedContext != null) {
            LocalBroadcastManager.getInstance(themedContext).sendBroadcast(intent);
        }

        return super.onItemPreview(item, position);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((PandoraCollectionData) viewModel).collectionDataSet;
    }

    @Override
    protected int getDefaultLimit() {
        // Default number of collections requested per page. CollectionFetchTask compares a page's
        // size against its own pageSize to decide NoMoreData.
        return 50;
    }

    /**
     * Clearing the cached set makes getSavedResultSet return null. It also makes the invalidated
     * menu fall back to the default layout until a new page arrives.
     */
    private void resetCollections() {
        FragmentActivity fragmentActivity = getActivity();

        ((PandoraCollectionData) viewModel).collectionDataSet = null;
        if (fragmentActivity != null) {
            fragmentActivity.supportInvalidateOptionsMenu();
        }

        reloadListView();
    }

    @Override
    public void onCollectionsUpdated() {
        // Reloads only if removeTag reports that a tag was pending. Tags are added when now
        // playing opens from a list mode, or when playback starts under last-played sorting.
        if (FragmentTagRegistry.getInstance().removeTag()) {
            resetCollections();
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Under last-played ordering, a newly started station changes the order, so a tag is
        // queued to reload the list on the next collections update.
        if (pandoraManager.getCurrentTrack() == SortField.LAST_PLAYED_TIME) {
            FragmentTagRegistry.getInstance().addTag();
        }
        if (stationLoadTask != null) {
            stationLoadTask = null;
        }
    }

    @Override
    public void onComplete() {
        // Dismissed and dropped so the next onTaskStarted can show it again.
        collectionLoadTask = null;
        // The null check lets onComplete run safely even if onTaskStarted never created the
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected Class getViewModelClass() {
        return PandoraCollectionData.class;
    }

    @Override
    public void onTaskStarted() {
        // Built once and then reused. setCancelable(false) keeps back presses from dismissing it.
        // The key listener consumes the first, non-repeated press of the search key.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            progressDialog.setMessage(getString(StringResourceIds.loadingMessage));
        }
        progressDialog.show();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Extends the base class implementation to register a listener for the delete station and rename station
     * success actions, so the collections are refreshed after the user deletes or renames a station.
     */
    @Override
    protected View createContentView(Context themedContext, ViewGroup containerView, Bundle savedInstanceState) {
        View contentView = super.createContentView(themedContext, containerView, savedInstanceState);

        // Register for intents indicating a delete/rename station action has completed.
        IntentFilter stationChangeFilter = new IntentFilter();
        stationChangeFilter.addAction("com.solrovia.garrabex.pandora.delete_station_success");
        stationChangeFilter.addAction("com.solrovia.garrabex.pandora.rename_station_success");
        stationChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only take action on these intents if the tag was removed.
                if (action.equals("com.solrovia.garrabex.pandora.delete_station_success") || action.equals("com.solrovia.garrabex.pandora.rename_station_success"))
                {
                    if (FragmentTagRegistry.getInstance().removeTag()) {
                        refreshAfterStationChange(PandoraCollectionFetchFragment.this);
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(stationChangeReceiver, stationChangeFilter);

        return contentView;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // A serialized error enum, as attached by handleResult on failure, goes to the shared
        // error handler with the manager's listener. Any other start intent only shows a generic
        // load-error toast.
        if (intent != null && intent.hasExtra("com.solrovia.garrabex.pandora.extra.error_code_enum") && intent.getSerializableExtra("com.solrovia.garrabex.pandora.extra.error_code_enum") != null) {
            PandoraStatus pandoraStatus = (PandoraStatus) intent.getSerializableExtra("com.solrovia.garrabex.pandora.extra.error_code_enum");
            PandoraErrorHandler.getInstance().notifyError(pandoraStatus, pandoraManager.getListener());
        } else {
            Toast.makeText(getThemedContext(), getString(StringResourceIds.loadErrorMessage), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getResultCount(Intent result) {
        // The options menu is invalidated on every delivered set, so onCreateOptionsMenu can
        // switch to the now-playing menu once data exists. A set whose collection array is null
        // counts as 0 and is not cached.
        if (result.getSerializableExtra("ResultSet") instanceof CollectionDataSet) {
            CollectionDataSet resultSet = (CollectionDataSet) result.getSerializableExtra("ResultSet");

            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                fragmentActivity.supportInvalidateOptionsMenu();
            }

            if (resultSet.getCollections() != null) {
                ((PandoraCollectionData) viewModel).collectionDataSet = resultSet;
                return resultSet.getCollections().length;
            }
        }
        return 0;
    }

    @Override
    protected void restoreResultSet(Bundle outState, String listAdapterId) {
        // Only the sort flag is restored here; the collections themselves are kept in the view
        // model.
        sortByLastPlayed = outState.getBoolean("com.solrovia.garrabex.pandora.sort_by_date_or_name");
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        // These three assignments must finish before any list, menu or click handler runs, because
        // those handlers dereference the fields.
        playerManager = PlayerFacade.getInstance();
        playerState = ApplicationSingleton.getInstance();
        pandoraManager = PandoraApi.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle outState, String listAdapterId) {
        outState.putBoolean("com.solrovia.garrabex.pandora.sort_by_date_or_name", sortByLastPlayed);
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int position) {
        // A row counts as selected only while the active zone is busy or pending on Pandora and
        // the row matches the current station by id or station factory id, compared
        // case-insensitively.
        boolean canSelect = false;

        PandoraCollection currentStation;
        boolean playback;

        playback = (playerManager.isBusy(playerState.getActiveZone()) || playerManager.hasPending(playerState.getActiveZone()));

        if (playback && hasCurrentSourceAndCollection()) {
            if (item.getPayload() instanceof PandoraCollection) {
                PandoraCollection selectedStation = (PandoraCollection) item.getPayload();
                currentStation = pandoraManager.getCurrentCollection();
                if (selectedStation.getId() != null && selectedStation.getId().equalsIgnoreCase(currentStation.getId()) ||
                        currentStation.getStationFactoryId() != null && selectedStation.getId().equalsIgnoreCase(currentStation.getStationFactoryId())) {
                    canSelect = true;
                }
            }
        }

        return canSelect;
    }

    /**
     * Returns whether or not the Player Manager has a current Source of Pandora Media and if
     * the Pandora manager has a current collection with an id or a station factory id.
     *
     * @return True if all information is available. False otherwise.
     */
    private boolean hasCurrentSourceAndCollection() {
        // Checks the source first and the collection after. canSelectItem calls this before it
        // dereferences the current collection.
        return playerManager.getSource(playerState.getActiveZone()) == MediaSource.PANDORA_MEDIA &&
                getPandoraManager(PandoraCollectionFetchFragment.this).getCurrentCollection() != null &&
                (getPandoraManager(PandoraCollectionFetchFragment.this).getCurrentCollection().getId() != null || getPandoraManager(PandoraCollectionFetchFragment.this).getCurrentCollection().getStationFactoryId() != null);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Inflates one of two menus, depending on whether now playing is enabled and collections are loaded.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // collectionDataSet is set by getResultCount and cleared by resetCollections, and both
        // invalidate the menu, so this choice is made again after every change.
        if (isNowPlayingPopEnabled() && ((PandoraCollectionData) viewModel).collectionDataSet != null) {
            menuInflater.inflate(ResourceIdsSetTwo.menuWithNowPlaying, menu);
        } else {
            menuInflater.inflate(ResourceIdsSetTwo.menuDefault, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Resets the collections of the given fragment so they are loaded again.
     *
     * @param fragment the fragment to refresh
     */
    static void refreshAfterStationChange(PandoraCollectionFetchFragment fragment) {
        // Static so that the anonymous receiver can trigger a reload through an explicit fragment
        // reference.
        fragment.resetCollections();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in createContentView, so a destroyed view leaves no receiver
        // behind.
        getLocalBroadcastManager().unregisterReceiver(stationChangeReceiver);

        super.onDestroyView();
    }

    /**
     * These static accessors let the inner task and the anonymous receiver read and write the
     * outer fragment's private state through an explicit fragment argument.
     */
    static ApplicationSingleton getPlayerState(PandoraCollectionFetchFragment fragment) {
        return fragment.playerState;
    }

    static PandoraApi getPandoraManager(PandoraCollectionFetchFragment fragment) {
        return fragment.pandoraManager;
    }

    static PandoraPlayTask getStationLoadTask(PandoraCollectionFetchFragment fragment) {
        return fragment.stationLoadTask;
    }

    static PlayerFacade getPlayerManager(PandoraCollectionFetchFragment fragment) {
        return fragment.playerManager;
    }

    static boolean isSortByLastPlayed(PandoraCollectionFetchFragment fragment) {
        return fragment.sortByLastPlayed;
    }

    static void setStationLoadTask(PandoraCollectionFetchFragment fragment, PandoraPlayTask task) {
        fragment.stationLoadTask = task;
    }
}
