/*
 * Loads, lists and plays BrivaLor stations, with mood stations first and genre entries after them.
 * getTaskClass names AsyncLoaderTask as the loader: it calls loadSection on the provider held in
 * the TrackLoadParameter from getTaskData and broadcasts the resulting StationCollection under
 * "ResultSet". getResultCount stores that collection in the BrivalorBrowseResults view model, and
 * toItemList turns it into ListItemConfig rows. Tapping a station either starts playback or opens
 * the now-playing screen, and tapping a genre broadcasts a request for the genre fragment.
 * Favorite changes clear the stored collection and reload the list, so favorite icons are worked
 * out again.
 */
package com.solrovia.garrabex.brivalor.ui.widgets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import app.brivalor.data.BrivalorBrowseResults;
import app.brivalor.fragment.AlertDialogFragment;
import app.brivalor.lists.MultiSectionResultProvider;
import app.brivalor.lists.TrackLoadParameter;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import brivalor.ImageSize;
import brivalor.PlaybackListener;
import brivalor.StationCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment responsible for the loading, displaying and playing of genre stations and mood stations.
 */
public abstract class AbsMultiSectionFragment extends ServiceBoundTaskFragment implements MultiSectionResultProvider,
        AsyncTaskExecutorService.TaskListener {
    /**
     * Set to false when the load task is cancelled; this class never sets it to true.
     */
    protected boolean loading;
    /**
     * Assigned in onAttach; the favorite checks, the current-station comparisons and onItemDrag
     * all dereference it, so they rely on onAttach having run first.
     */
    protected BrivalorManager brivalorService;

    /**
     * Like settings below, obtained in onAttach and used only to inspect the active zone's player
     * state.
     */
    private PlayerFacade playerManager;
    private ApplicationSingleton settings;
    /**
     * Registered in createContentView and unregistered in onDestroyView; the two calls must stay
     * paired.
     */
    private BroadcastReceiver favoriteRemovedReceiver;

    /**
     * Lets the anonymous receiver in createContentView clear the result set through the private
     * setter.
     */
    static void setResultSetOf(AbsMultiSectionFragment obj, StationCollection resultSet) {
        obj.setResultSet(resultSet);
    }

    /**
     * Only TYPE_RADIO makes buildGenreItems emit genre rows; any other value yields just the genre
     * header.
     */
    protected abstract SectionType getSectionType();

    public enum SectionType {
        TYPE_RADIO,
    }

    /**
     * Emits one upper-cased header, then one text row per genre name with a GenreItem payload. A
     * null or empty list gives an empty list with no header. For example, ["Jazz", "Rock"] yields
     * three rows: the header, Jazz and Rock. Each element is cast to String, so any other element
     * type throws ClassCastException.
     */
    private ArrayList buildGenreItems(ArrayList genres) {
        ArrayList itemList = new ArrayList();
        if (genres != null) {
            boolean added = false;
            SectionType sectionType = getSectionType();
            for (Object object : genres) {
                String name = (String) object;
                // The header is added lazily inside the loop, so it appears only when at least one
                // genre exists.
                if (!added) {
                    ListItemConfig name_header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, BrivaLorConstants.StationType.TYPE_HEADER.ordinal());
                    name_header.setTitle(getString(StringResourceIds.genreHeader).toUpperCase(Locale.getDefault()));
                    itemList.add(name_header);
                    added = true;
                }
                if (sectionType == SectionType.TYPE_RADIO) {
                    ListItemConfig stationItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT, BrivaLorConstants.StationType.TYPE_GENRE_STATION.ordinal());
                    stationItem.setTitle(name);
                    stationItem.setIndex(ResourceIdsSetSeven.themeRes);
                    stationItem.setPayload(new GenreItem(name));
                    itemList.add(stationItem);
                }
            }
        }
        return itemList;
    }

    /**
     * Row payload that marks a genre entry, so onListItemClick can tell it apart from a Station
     * payload.
     */
    public static class GenreItem {

        final String name;

        public GenreItem(String strCategory) {
            name = strCategory;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Emits a hidden header and then one row per station, with the station's small image URL as
     * the subtitle and the Station itself as the payload. A null data set or a null station array
     * yields an empty list.
     */
    private ArrayList buildMoodStations(StationDataSet stationSet) {
        ArrayList itemList = new ArrayList<>();
        boolean added = false;
        if (stationSet != null) {
            if (stationSet.getStations() != null) {
                Station[] resultSet = stationSet.getStations();
                for (Station station : resultSet) {
                    if (!added) {
                        // The header is created with visibility false, so unlike the genre header
                        // it is not shown.
                        final ListItemConfig moodHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER, BrivaLorConstants.StationType.TYPE_HEADER.ordinal());
                        moodHeader.setVisibility(false);
                        moodHeader.setTitle(getString(StringResourceIds.moodHeader).toUpperCase(Locale.getDefault()));
                        itemList.add(moodHeader);
                        added = true;
                    }
                    String title = station.getName();
                    String stationId = station.getId();
                    String stationUrl = ImageUtility.getImageUrl(station.getImages(), ImageSize.SMALL);
                    new StringBuilder().append("MOOD Station id = ").append(stationId).append(" \t StationImageURl = ").append(title).append(" \t StationImageURl = ").append(stationUrl);

                    ListItemConfig moodItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_ICON, BrivaLorConstants.StationType.TYPE_MOOD_STATION.ordinal());
                    boolean isFavorite = true;
                    // The service is queried once per station, and the answer picks the
                    // favorite-on or favorite-off icon.
                    if (brivalorService.isFavorite(stationId)) {
                        isFavorite = true;
                        moodItem.setTextRes(ResourceIds.icFavoriteOn);
                    } else {
                        isFavorite = false;
                        moodItem.setTextRes(ResourceIds.icFavoriteOff);
                    }

                    moodItem.setSubtitle(stationUrl);
                    moodItem.setIndex(ResourceIdsSetSeven.themeRes);
                    moodItem.setTitle(title);

                    // The lookup result is written back onto the Station, and onItemDrag later
                    // reads it to choose between removing and adding a favorite.
                    station.setFavorite(isFavorite);
                    moodItem.setPayload(station);
                    itemList.add(moodItem);
                }
            }
        }
        return itemList;
    }

    /**
     * The collection lives in the view model rather than in the fragment. The cast matches the
     * class that getViewModelClass returns.
     */
    private StationCollection getResultSet() {
        return ((BrivalorBrowseResults) viewModel).userResults;
    }

    private void setResultSet(StationCollection resultSet) {
        ((BrivalorBrowseResults) viewModel).userResults = resultSet;
    }

    /**
     * Hands playback to BrivaLorSingleton as RADIO content, with both numeric arguments set to
     * zero.
     */
    private void playStation(final Station station) {
        BrivaLorSingleton.getInstance().startPlayback(getLocalBroadcastManager(), null, station, 0, 0, null, null, BrivaLorConstants.ContentKind.RADIO, false);
    }

    private void openNowPlayingStation() {
        // Asks a local receiver to show the now-playing station screen; the cancellable extra is
        // set to false.
        final Intent intent = new Intent("com.solrovia.garrabex.brivalor.launch_now_playing_station_fragment");
        intent.putExtra("com.solrovia.garrabex.brivalor.extra.cancellable", false);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public int accumulateResult(String action, Object result, Intent data, boolean isCancelled) {
        return 0;
    }

    /**
     * Each retry request reloads the list and always reports that a retry should happen.
     */
    @Override
    public boolean shouldRetry(String action, Intent data) {
        reloadListView();

        return true;
    }

    @Override
    protected int getViewTypeCount2() {
        // The count is the ordinal of TYPE_INVALID. Android adapters need every view type to be
        // below the count, so the header, genre and mood ordinals used for rows must be declared
        // before TYPE_INVALID.
        return BrivaLorConstants.StationType.TYPE_INVALID.ordinal();
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so emptyLayout must have a TextView as its root.
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyLayout, null, false);
        ((TextView) emptyView).setText(StringResourceIds.emptyMessage);
        return emptyView;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    public void onTaskCanceled(String action) {
        reloadListView();
        loading = false;
    }

    @Override
    protected boolean onItemLongClick(ListItemConfig item, final int position) {

        return true;
    }

    /**
     * Mood rows always come before genre rows. For example, 2 mood stations and 3 genres give 1 +
     * 2 + 1 + 3 = 7 rows, counting both headers.
     */
    @Override
    protected List toItemList(Object resultSet) {
        ArrayList itemList = new ArrayList();
        if (resultSet != null) {
            StationCollection stationSet = (StationCollection) resultSet;
            StationDataSet moodStationSet = stationSet.getDataSet();
            ArrayList genreResultSet = stationSet.getItems();
            itemList.addAll(buildMoodStations(moodStationSet));
            itemList.addAll(buildGenreItems(genreResultSet));
        }
        return itemList;
    }

    /**
     * A Station payload goes to onStationSelected, and a GenreItem payload broadcasts the genre
     * fragment action with the category name. Any other payload, including none, does nothing.
     */
    @Override
    protected void onListItemClick(final AdapterView parent, final View view, final int position, final long id, final ListItemConfig itemConfig) {
        Intent intent = null;
        Object payload = itemConfig.getPayload();
        if (payload instanceof Station) {
            onStationSelected(itemConfig);
        } else if (payload instanceof GenreItem) {
            GenreItem genre = (GenreItem) payload;

            intent = new Intent();

            intent.putExtra("com.solrovia.garrabex.brivalor.extra.category.name", genre.getName());
            intent.setAction("com.solrovia.garrabex.brivalor.gener_station_fragment");
        }

        if (intent != null) {
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Restarting is skipped only when the active zone has a pending or busy BrivaLor radio source
     * and the manager's current station has the same id. In every other case playStation starts
     * the chosen station.
     */
    protected void onStationSelected(ListItemConfig itemConfig) {
        if (itemConfig.getPayload() != null) {
            Station station = (Station) itemConfig.getPayload();
            // When the same BrivaLor radio station is already starting or playing in the active zone,
            // the now-playing screen opens instead, so playback is not restarted.
            boolean willAlreadyBeStartingSameStation = (playerManager.hasPending(settings.getActiveZone()) ||
                    playerManager.isBusy(settings.getActiveZone())) &&
                    playerManager.getSource(settings.getActiveZone()) == MediaSource.BRIVALOR_RADIO &&
                    brivalorService.getStation() != null && station.getId().equals(brivalorService.getStation().getId());

            new StringBuilder().append("startTrack - selectingAlreadyPlayingStation: ").append(willAlreadyBeStartingSameStation);
            if (!willAlreadyBeStartingSameStation) {
                playStation(station);
            } else {
                openNowPlayingStation();
            }
        }
    }

    /**
     * Uses the same test as onStationSelected, so the row for the station already starting or
     * playing is the one reported as selectable.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig itemConfig, final int position) {
        Object payload = itemConfig.getPayload();
        boolean hasPayload = payload instanceof Station;
        if (hasPayload) {
            Station station = (Station) payload;
            // True only for a Station payload whose id matches the manager's current station,
            // while the active zone has a pending start or is busy with the BrivaLor radio source.
            boolean willAlreadyBeStartingSameStation = (playerManager.hasPending(settings.getActiveZone()) ||
                    playerManager.isBusy(settings.getActiveZone())) &&
                    playerManager.getSource(settings.getActiveZone()) == MediaSource.BRIVALOR_RADIO &&
                    brivalorService.getStation() != null && station.getId().equals(brivalorService.getStation().getId());
            if (willAlreadyBeStartingSameStation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is written to or read from the Bundle in the two overrides below; the result set is
     * handed back from the view model instead.
     */
    @Override
    protected Object getSavedResultSet() {
        return getResultSet();
    }

    @Override
    protected void saveResultSet(Bundle outState, String keyResultSet) {

    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String keyResultSet) {

    }

    @Override
    protected int getDefaultLimit() {
        return 300;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeRes;
    }

    /**
     * The three singletons are fetched here, before any list building or click handling uses them.
     */
    @Override
    public void onAttach(Context activity) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);

        playerManager = PlayerFacade.getInstance();
        settings = ApplicationSingleton.getInstance();

        brivalorService = BrivalorManager.getInstance();
    }

    /**
     * For a favorite station, this broadcasts a request for a confirmation dialog carrying
     * REMOVE_FAVORITE and returns true without calling the superclass. Completing the removal is
     * left to whoever sends the remove_favorite broadcast. For a non-favorite station,
     * authenticate is called with the id, name and category: true shows the added toast and
     * reloads, and false shows the failure toast. A null payload falls straight through to the
     * superclass.
     */
    @Override
    protected boolean onItemDrag(ListItemConfig item, final int position) {
        final Station station = (Station) item.getPayload();
        if (station != null) {
            if (station.isFavorite()) {
                final Intent intent = new Intent();
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_Id", station.getId());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_title", station.getName());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_message", String.format(getString(StringResourceIds.removeFavoriteMessage), station.getName()));
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_positive_button_text", getResources().getString(StringResourceIds.positiveButton).toUpperCase());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_negative_button_text", getResources().getString(StringResourceIds.negativeButton).toUpperCase());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_taskenum", AlertDialogFragment.AlertAction.REMOVE_FAVORITE);
                intent.setAction("com.solrovia.garrabex.brivalor.launch_alert_dialog");
                getLocalBroadcastManager().sendBroadcast(intent);
                return true;
            } else {
                if (brivalorService.authenticate(station.getId(), station.getName(), station.getCategory())) {
                    Toast.makeText(getThemedContext(), String.format(getString(StringResourceIds.addedFavoriteMessage), station.getName()), Toast.LENGTH_SHORT).show();

                    // Dropping the cached collection stops the stale favorite flags written by
                    // buildMoodStations from being reused.
                    setResultSet(null);
                    reloadListView();
                } else {
                    Toast.makeText(getThemedContext(), getString(StringResourceIds.addFailedMessage), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return super.onItemDrag(item, position);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Without this, the receiver registered in createContentView would stay registered with
        // the local broadcast manager after the view is gone.
        getLocalBroadcastManager().unregisterReceiver(favoriteRemovedReceiver);
    }

    /**
     * Reads the collection from the "ResultSet" extra that AsyncLoaderTask.reportResult puts on
     * success and stores it in the view model. It returns the collection's count, or 0 when the
     * extra is absent.
     */
    @Override
    protected int getResultCount(Intent data) {

        setResultSet((StationCollection) data.getSerializableExtra("ResultSet"));

        return (getResultSet() != null ? getResultSet().getCount() : 0);
    }

    public void onRetry() {
        reloadListView();
    }

    @Override
    protected Class getViewModelClass() {
        return BrivalorBrowseResults.class;
    }

    /**
     * Each call creates a new receiver and overwrites the field. A remove_favorite broadcast
     * clears the stored collection and reloads, so favorite icons are rebuilt after a removal.
     */
    @Override
    protected View createContentView(final Context context, final ViewGroup container, final Bundle savedInstanceState) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.brivalor.remove_favorite");
        favoriteRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.garrabex.brivalor.remove_favorite": {
                        setResultSetOf(AbsMultiSectionFragment.this, null);
                        reloadListView();
                        break;
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(favoriteRemovedReceiver, filter);
        return super.createContentView(context, container, savedInstanceState);
    }

    @Override
    protected Class getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    protected String getTaskKey() {

        return null;
    }

    /**
     * The task's showData casts its data to TrackLoadParameter, and loadSection is then called on
     * the provider set here, which is this fragment.
     */
    @Override
    protected Object getTaskData() {
        TrackLoadParameter param = new TrackLoadParameter();
        param.setMultiSectionResultProvider(this);
        return param;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        intent.setAction("com.solrovia.garrabex.brivalor.load_failed");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    /**
     * onDataReceived in AsyncLoaderTask casts its data to BrivalorManager, which matches this
     * value.
     */
    @Override
    protected Object getTaskParam() {
        return BrivalorManager.getInstance();
    }

    /**
     * Being a static class, the task holds no implicit fragment reference and reaches loadSection
     * only through the TrackLoadParameter. The setters configure the task, doInBackground runs
     * fetchResult, and onPostExecute passes the code to reportResult, which broadcasts the
     * outcome.
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        private int limit;
        private int offset;
        private String successAction;
        private String failureAction;
        private LocalBroadcastManager listener;
        private TrackLoadParameter loadParameter;
        private StationCollection resultSet;
        private BrivalorManager brivalorService;
        /**
         * Filled only when loadSection throws; on success it keeps any earlier value.
         */
        private com.solrovia.garrabex.sdk.brivalor.models.Error error;

        @Override
        protected void onPostExecute(Object errEnum) {
            reportResult((ErrorCode) errEnum);
        }

        protected ErrorCode fetchResult(Void... params) {
            ErrorCode errEnum = ErrorCode.SUCCESS;
            try {
                // On a BrivaLorException resultSet keeps its previous value, and only the error code
                // and error travel in the failure broadcast.
                resultSet = loadParameter.getMultiSectionResultProvider().loadSection(brivalorService, offset, limit, loadParameter.getParameter());
            } catch (BrivaLorException ke) {
                errEnum = ke.getErrorEnum();
                error = ke.getError();
            }
            return errEnum;
        }

        /**
         * On success the broadcast carries the collection and NoMoreData set to true, so one load
         * is treated as the complete result. On failure it carries the error code and error under
         * the failure action. setLoader must have been called first, because listener is
         * dereferenced on both paths.
         */
        protected void reportResult(ErrorCode errEnum) {
            if (errEnum == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(successAction);

                intent.putExtra("ResultSet", resultSet);
                intent.putExtra("NoMoreData", true);

                listener.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(failureAction);
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", errEnum);
                intent.putExtra("com.solrovia.garrabex.brivalor.error", error);
                listener.sendBroadcast(intent);
            }
        }

        @Override
        public void setFailureAction(String action) {
            failureAction = action;
        }

        @Override
        public void setPageLimit(int pageLimit) {
            limit = pageLimit;
        }

        @Override
        public void setLoader(LocalBroadcastManager loader) {
            listener = loader;
        }

        /**
         * The stored value is the offset that fetchResult passes to loadSection.
         */
        @Override
        public void setProgress(int progress) {
            offset = progress;
        }

        @Override
        public void showData(Object data) {
            loadParameter = (TrackLoadParameter) data;
        }

        @Override
        public void showError(String error) {
            successAction = error;
        }

        @Override
        public void onDataReceived(Object data) {
            // The data must be the BrivalorManager that loadSection is given.
            brivalorService = (BrivalorManager) data;
        }

        /**
         * The params array is cast to Void[], so it must really be a Void[] at runtime or the cast
         * throws ClassCastException.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResult((Void[]) params);
        }

    }
}
