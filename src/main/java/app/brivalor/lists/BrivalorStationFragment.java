/*
 * Lists stations as rows marked favorite or not, plays a tapped station or reopens its now-playing
 * screen, and adds or removes favorites through the drag gesture. StationLoadTask calls the
 * subclass's loadStations off the main thread for a fixed region and broadcasts either the page
 * with a "NoMoreData" flag or the error. getResultCount appends each page to the stationResults
 * kept in the BrivalorBrowseResults view model, and toItemList builds rows, with an optional
 * header first. A local receiver registered in createContentView and unregistered in onDestroyView
 * clears the cached stations and reloads the list when a remove_favorite broadcast arrives. The
 * manager and player fields are assigned in onAttach, so rows must not be built or clicked before
 * attachment.
 */
package app.brivalor.lists;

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
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants.ContentKind;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants.Region;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants.StationType;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.brivalor.data.BrivalorBrowseResults;
import app.brivalor.fragment.AlertDialogFragment;
import brivalor.ImageSize;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

/**
 * A base class for BRIVALOR station list fragments.
 */
public abstract class BrivalorStationFragment extends MediaListFragment {

    /**
     * Assigned in onAttach; used for favorite checks, adding favorites and reading the current
     * station.
     */
    protected BrivalorManager brivalorManager;
    /**
     * Supplies the active zone that the playback checks are made against.
     */
    private ApplicationSingleton playerController;
    private PlayerFacade playbackManager;
    /**
     * Replaced on every createContentView call and unregistered in onDestroyView, so each view
     * lifetime owns exactly one registration.
     */
    private BroadcastReceiver favoriteRemovedReceiver;

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.BrivalorFragmentTheme;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // A new receiver is registered on each content view creation. It is unregistered again in
        // onDestroyView.
        View view = super.createContentView(context, container, savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.brivalor.remove_favorite");
        favoriteRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.brivalor.remove_favorite":
                        // Going through the static helper clears the view model's stations before
                        // the reload, so the list is not rebuilt from the old set with stale
                        // favorite flags.
                        setStationDataFrom(BrivalorStationFragment.this, null);
                        reloadListView();
                        break;
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(favoriteRemovedReceiver, intentFilter);
        return view;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int position) {
        // True only when the row's station id equals the manager's current station and the active
        // zone has a pending or busy radio source; every other row, including non-station rows,
        // returns false.
        boolean selectingAlreadyPlayingStation = false;
        if (item.getPayload() instanceof Station) {
            Station station = (Station) item.getPayload();

            if ((playbackManager.hasPending(playerController.getActiveZone()) || playbackManager.isBusy(playerController.getActiveZone())) &&
                    playbackManager.getSource(playerController.getActiveZone()) == MediaSource.BRIVALOR_RADIO && brivalorManager.getStation() != null) {
                // The row's station id is dereferenced, so it must be non-null when this branch
                // runs.
                selectingAlreadyPlayingStation = station.getId().equals(brivalorManager.getStation().getId());
            }
        }

        return selectingAlreadyPlayingStation;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.section_empty_ui_view, null, false);

        ((TextView) emptyView).setText(getEmptyTextResId());

        return emptyView;
    }

    @Override
    protected List toItemList(Object resultSet) {
        ArrayList<ListItemConfig> configs = new ArrayList<>();

        if (resultSet != null) {
            StationDataSet dataSet = (StationDataSet) resultSet;
            Station[] items = dataSet.getStations();
            int sz = items != null ? items.length : 0;
            // The header comes first and only when at least one station exists and showHeader is
            // true. Example: three stations with a header give four rows, while null entries are
            // skipped and add no row.
            if (sz > 0 && showHeader()) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                config.setTitle(getHeaderTitle());
                config.setCheckable(false);
                configs.add(config);
            }

            if (sz > 0) {
                for (Station station : items) {
                    if (station == null) {
                        continue;
                    }
                    String title = station.getName();
                    String stationId = station.getId();
                    ListItemConfig config;
                    // Genre and favorite station types get text rows; all other types get art rows
                    // with the small image URL in the subtitle.
                    if (getStationType() == StationType.TYPE_GENRE_STATION || getStationType() == StationType.TYPE_FAVORITE_STATION) {
                        config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON_ICON);
                    } else {
                        config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_ICON);
                        config.setSubtitle(ImageUtility.getImageUrl(station.getImages(), ImageSize.SMALL));
                    }
                    config.setTitle(title);
                    boolean isFavorite = false;
                    // The favorite state is also written onto the Station itself, and onItemDrag
                    // later reads it to decide between removing and adding.
                    if (brivalorManager.isFavorite(stationId)) {
                        isFavorite = true;
                        config.setTextRes(ResourceIds.favorite_on);
                    } else {
                        config.setTextRes(ResourceIds.favorite_off);
                    }
                    station.setFavorite(isFavorite);
                    config.setPayload(station);
                    configs.add(config);
                }
            }
        }

        return configs;
    }

    @Override
    protected boolean onItemLongClick(ListItemConfig item, int position) {
        // Long clicks are consumed here and trigger nothing.
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        if (item != null) {
            if (item.getPayload() instanceof Station) {
                onStationSelected(item);
            }
        }
    }

    @Override
    protected boolean onItemDrag(ListItemConfig item, int position) {
        // A null payload skips both branches and goes straight to the base handler.
        Station station = (Station) item.getPayload();
        if (station != null) {
            if (station.isFavorite()) {
                // Upon a user removing a favorite, prompt a dialog to confirm before doing so.
                Intent intent = new Intent();
                // Removal is not done here. The broadcast asks for a confirmation dialog that
                // carries the station id and the REMOVE_FAVORITE action, and the receiver set up
                // in createContentView reacts to the later remove_favorite broadcast.
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_Id", station.getId());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_title", station.getName());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_message", String.format(getString(StringResourceIds.remove_favorite_message), station.getName()));
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_positive_button_text", getResources().getString(StringResourceIds.alert_positive_button).toUpperCase());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_negative_button_text", getResources().getString(StringResourceIds.alert_negative_button).toUpperCase());
                intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_taskenum", AlertDialogFragment.AlertAction.REMOVE_FAVORITE);
                intent.setAction("com.solrovia.garrabex.brivalor.launch_alert_dialog");

                getLocalBroadcastManager().sendBroadcast(intent);
                // The removal path returns without calling the base handler; the add path falls
                // through to it below.
                return true;
            } else {
                // Add the station to the favorites.
                boolean success = brivalorManager.authenticate(station.getId(), station.getName(), station.getCategory());

                if (success) {
                    Toast.makeText(getThemedContext(), String.format(getString(StringResourceIds.favorite_added_message), station.getName()), Toast.LENGTH_SHORT).show();
                    // Reload the screen after updating the favorite
                    setStationData(null);
                    reloadListView();
                } else {
                    Toast.makeText(getThemedContext(), getString(StringResourceIds.favorite_add_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        return super.onItemDrag(item, position);
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        return new StationLoadTask(limit, offset);
    }

    @Override
    protected Object getSavedResultSet() {
        return getStationData();
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        // Nothing to restore
    }

    @Override
    protected void saveResultSet(Bundle b, String key) {
        // Nothing to save
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        intent.setAction("com.solrovia.garrabex.brivalor.load_failed");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getDefaultLimit() {
        // Stations are requested 100 per page, against 20 for the playlist lists.
        return 100;
    }

    /**
     * Returns the size of the new page only. The pages are merged into the stored set in place,
     * and that set keeps the paging and summary of the first page it was created from.
     */
    @Override
    protected int getResultCount(Intent intent) {
        int sz = 0;
        StationDataSet dataSet = (StationDataSet) intent.getSerializableExtra("ResultSet");

        if (dataSet == null) {
            return sz;
        }

        if (getStationData() != null) {
            // Append the new stations to the ones already loaded.
            Station[] stations = ArrayUtils.concat(getStationData().getStations(), dataSet.getStations());
            getStationData().setStations(stations);
        } else {
            setStationData(dataSet);
        }

        Station[] stations = dataSet.getStations();
        sz = stations != null ? stations.length : 0;

        return sz;
    }

    // Accessors.
    private StationDataSet getStationData() {
        BrivalorBrowseResults results = (BrivalorBrowseResults) viewModel;
        return results.stationResults;
    }

    /**
     * Sets the station data of the given fragment.
     *
     * @param fragment the fragment to update.
     * @param dataSet  the station set to set to.
     */
    static void setStationDataFrom(BrivalorStationFragment fragment, StationDataSet dataSet) {
        fragment.setStationData(dataSet);
    }

    /**
     * A null argument empties the stored set, which toItemList turns into an empty list.
     */
    private void setStationData(StationDataSet dataSet) {
        BrivalorBrowseResults results = (BrivalorBrowseResults) viewModel;
        results.stationResults = dataSet;
    }

    /**
     * Returns the {@link StationType} associated with this fragment.
     *
     * @return this fragment's {@link StationType}.
     */
    protected abstract StationType getStationType();

    /**
     * Returns the empty {@code Fragment} text view string resource id.
     *
     * @return the empty text view resource id.
     */
    protected int getEmptyTextResId() {
        return StringResourceIds.no_stations;
    }

    /**
     * Returns the header's text.
     *
     * @return the header's text.
     */
    protected String getHeaderTitle() {
        // Used only when showHeader returns true.
        return "";
    }

    @Override
    protected Class getViewModelClass() {
        return BrivalorBrowseResults.class;
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        playbackManager = PlayerFacade.getInstance();
        playerController = ApplicationSingleton.getInstance();
        brivalorManager = BrivalorManager.getInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in createContentView; without it each recreated view would
        // leave an old receiver registered.
        getLocalBroadcastManager().unregisterReceiver(favoriteRemovedReceiver);
    }

    /**
     * Repeats the test from canSelectItem: a tap on the station already pending or busy as radio
     * in the active zone opens now-playing, and any other station starts playback.
     */
    protected void onStationSelected(ListItemConfig item) {
        if (item.getPayload() != null) {
            Station station = (Station) item.getPayload();
            boolean selectingAlreadyPlayingStation = false;
            // Selecting the station that is already pending or busy as BRIVALOR radio in the active
            // zone opens the now-playing screen instead of restarting it.
            if ((playbackManager.hasPending(playerController.getActiveZone()) || playbackManager.isBusy(playerController.getActiveZone())) &&
                    playbackManager.getSource(playerController.getActiveZone()) == MediaSource.BRIVALOR_RADIO && brivalorManager.getStation() != null) {
                selectingAlreadyPlayingStation = station.getId().equals(brivalorManager.getStation().getId());
            }

            new StringBuilder().append("startTrack - selectingAlreadyPlayingStation: ").append(selectingAlreadyPlayingStation);

            if (!selectingAlreadyPlayingStation) {
                playStation(station);
            } else {
                showNowPlayingStation();
            }
        }
    }

    private void playStation(Station station) {
        // Playback is started through the shared singleton with this station and
        // ContentKind.RADIO, and progress is reported over the local broadcast manager.
        BrivaLorSingleton.getInstance().startPlayback(getLocalBroadcastManager(), null, station,
                0, 0, null, null, ContentKind.RADIO, false);
    }

    private void showNowPlayingStation() {
        Intent intent = new Intent("com.solrovia.garrabex.brivalor.launch_now_playing_station_fragment");
        // The now-playing screen is asked to open as not cancellable.
        intent.putExtra("com.solrovia.garrabex.brivalor.extra.cancellable", false);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Returns whether the header row should be displayed.
     * <p>
     * The default method returns false.
     *
     * @return true if the row should be displayed.
     */
    protected boolean showHeader() {
        return false;
    }

    // An async task for retrieving station data on a background thread.
    private class StationLoadTask extends MediumPriorityAsyncTask {

        /**
         * Fixed per task; the result set and error fields carry results from the background step
         * to onPostExecute.
         */
        private int limit;

        private int offset;

        // The result set.
        private StationDataSet resultSet;

        // The result of an error.
        private com.solrovia.garrabex.sdk.brivalor.models.Error error;

        public StationLoadTask(int limit, int offset) {
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchStations((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            onStationsLoaded((ErrorCode) errorCode);
        }

        protected ErrorCode fetchStations(Void... param) {
            // Station loads compare against ErrorCode.SUCCESS, while the playlist task uses a
            // different success constant.
            ErrorCode errorCode = ErrorCode.SUCCESS;
            try {
                if (false) {
                    throw (BrivaLorException) null;
                }
                // The region is always Region.TW; only offset and limit vary between pages.
                resultSet = loadStations(Region.TW, offset, limit);
            } catch (BrivaLorException e) {
                // An error has occurred.
                e.printStackTrace();
                errorCode = e.getErrorEnum();
                error = e.getError();
            }

            return errorCode;
        }

        protected void onStationsLoaded(ErrorCode errorCode) {
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                // Place the result set in the intent.
                intent.putExtra("ResultSet", resultSet);

                int sz = resultSet != null && resultSet.getStations() != null ? resultSet.getStations().length : 0;
                // Beyond the playlist rules, a missing summary or missing paging also ends paging.
                // Example: offset 0, 100 stations, total 250 and a next link give false, but the
                // same page with no summary gives true.
                boolean bNorMoreItems = sz == 0 || resultSet.getSummary() == null ||
                        (resultSet.getSummary() != null && resultSet.getPaging() != null && sz + resultSet.getPaging().getOffset() == resultSet.getSummary().getTotal()) ||
                        (resultSet.getPaging() == null || resultSet.getPaging() != null && resultSet.getPaging().getNext() == null);
                intent.putExtra("NoMoreData", bNorMoreItems);

                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                // On failure no result set is sent; the error code and error go out on the start
                // action.
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", errorCode);
                intent.putExtra("com.solrovia.garrabex.brivalor.error", error);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Loads a page of stations; called on a background thread.
     *
     * @param region The region to load the stations for.
     * @param offset Next page offset.
     * @param limit  The maximum number of stations.
     * @return The stations.
     */
    public abstract StationDataSet loadStations(Region region, int offset, int limit);
}
