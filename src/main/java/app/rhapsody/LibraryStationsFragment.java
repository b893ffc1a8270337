/*
 * Shows the stations saved in the user's library, loads them page by page, and starts or resumes
 * radio playback when a row is tapped. onAttach gets the RhapsodyService and station controller
 * that the load task and menu handlers need, so it must run before either of them is used.
 * StationLoadTask fetches one page and broadcasts it with a NoMoreData flag; getResultCount then
 * appends that page to the result set held in the RhapsodyCatalog view model, and toItemList turns
 * the held set into list rows. Clearing that held set and then calling reloadListView, from
 * onRefresh or from the station removed receiver, restarts the list.
 */
package app.rhapsody;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.IdResources;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyStationResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.StationDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import util.ArrayUtils;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import rhapsody.search.RhapsodySearchListFragment;

import app.rhapsody.catalog.RhapsodyCatalog;
import app.rhapsody.favorites.LibraryStationController;
import app.rhapsody.favorites.Refreshable;

/**
 * {@link LibraryStationsFragment} extends {@link RhapsodySearchListFragment} and displays a list
 * of "User's Library Stations".
 */
public class LibraryStationsFragment extends RhapsodySearchListFragment implements Refreshable {

    /** Interface to fetch information from cloud */
    protected RhapsodyService rhapsodyManager;

    /** This field contains the corresponding manager object */
    private LibraryStationController stationController;

    /** Broadcast Receiver to listen to changes in the "Library Stations list". */
    private BroadcastReceiver stationRemovedReceiver;

    /** {@inheritDoc} */
    @Override
    protected void onMenuDismissed(PopupMenu popupMenu, ListItemConfig item, int position) {
        // When the popup closes, any controller lookup for that station's id is cancelled; rows
        // with other payloads are left alone.
        if (item.getPayload() instanceof StationData) {
            StationData data = (StationData) item.getPayload();
            stationController.cancelLookup(data.getId());
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Empty-state text: no_items_format filled with the lowercased stations label.
        TextView textView = (TextView) inflater.inflate(ResourceIdsSetOne.list_item_text_simple, null, false);
        textView.setText(String.format(getString(StringResourceIds.no_items_format),getString(StringResourceIds.stations).toLowerCase()));
        return textView;
    }

    @Override
    protected List toItemList(Object resultSet) {
        // A null result set also fails this instanceof test and throws, so callers must pass a
        // RhapsodyStationResultSet.
        if (!(resultSet instanceof RhapsodyStationResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than "
                    + "RhapsodyStationResultSet");
        }
        List<ListItemConfig> itemList = new ArrayList<>();
        StationData[] stationDataSet = ((RhapsodyStationResultSet) resultSet).getStationData();
        // A null station array yields an empty list, and null entries are skipped, so the row
        // count can be lower than the array length; for example, an array of three with one null
        // gives two rows.
        if (stationDataSet != null) {
            for (StationData station : stationDataSet) {
                if (station != null) {
                    String name = station.getName();
                    String artist = station.getArtist();
                    String type = station.getType();
                    // The image URL is built from the station id alone at medium size, while
                    // getStationArtResId supplies the art resource set beside it.
                    String imageUrl = RhapsodyImageUrls
                            .buildImageUrl(station.getId(),
                                    RhapsodyImageUrls.ImageType.TYPE_STATION,
                                    RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
                    ListItemConfig item =
                            new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                    item.setTitle(name);
                    item.setSubtitle(artist);
                    item.setSecondSubtitle(type);
                    item.setArtRes(getStationArtResId());
                    item.setImageUrl(imageUrl);
                    // The StationData itself travels as the payload, which the click, menu and
                    // dismiss handlers cast back after an instanceof check.
                    item.setPayload(station);

                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean onMenuItemSelected(PopupMenu popupMenu, MenuItem item,
            ListItemConfig config, int position) {
        boolean handled = false;
        if (config.getPayload() instanceof StationData) {
            StationData station = (StationData) config.getPayload();
            Menu menu = popupMenu.getMenu();
            // The action item is looked up in the popup's menu and passed to the controller
            // together with the station's id and name. Only a click on station_menu_action is
            // handled; any other item, or a non-station payload, returns false.
            MenuItem actionItem = menu.findItem(IdResources.station_menu_action);
            if (item.getItemId() == IdResources.station_menu_action) {
                stationController.handleMenuItem(getLocalBroadcastManager(), station.getId(),
                        station.getName(), actionItem);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id,
            ListItemConfig config) {
        // A null config is ignored, and startStation further ignores rows whose payload is not a
        // StationData.
        if (config != null) {
            startStation(config);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Each call creates a new task for the requested page, passing the offset and limit
        // through unchanged.
        return new StationLoadTask(offset, limit);
    }

    /**
     * Retrieves a Station ResultSet object containing Stations owned by the
     * current user from memory.
     *
     * @return null or current ResultSet object
     */
    @Override
    protected Object getSavedResultSet() {
        // Reads the same view model field as getLoaderResultSet; the cast matches the class
        // returned by getViewModelClass.
        return ((RhapsodyCatalog) viewModel).stationResults;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.stations_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_stations_fail";
    }

    @Override
    public void onRefresh() {
        // The held stations are cleared and reloaded only when consume returns true for this
        // key.
        if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicStationsFragment", null)) {
            setLoaderResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_station_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyUserLibraryStationsFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return RhapsodyCatalog.class;
    }

    @Override
    protected View createContentView(Context inflaterContext, ViewGroup container, Bundle savedInstanceState) {
        View v = super.createContentView(inflaterContext, container, savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        // Only station removals are listened for; the receiver is unregistered in onDestroyView.
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.library_station_removed");

        stationRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The whole held set is dropped and the list reloaded, rather than the one row
                // being removed.
                if (action.equals("com.solrovia.garrabex.rhapsody.library_station_removed")) {
                    setLoaderResultSet(null);
                    reloadListView();
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(stationRemovedReceiver, intentFilter);
        return v;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // The incoming intent is reused with only its action replaced by on_load_failure and is
        // broadcast locally, so its extras go out unchanged.
        intent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent doneIntent) {
        // Merges one delivered page into the held set and returns only that page's size. With 20
        // stations held and a page of 20 arriving, the held set becomes a new object with 40
        // stations and the new page's offset, and 20 is returned. With nothing held, the page
        // itself becomes the held set. An intent whose ResultSet extra is not a
        // RhapsodyStationResultSet leaves the held set untouched and returns 0.
        int resultCount = 0;
        if(doneIntent.getSerializableExtra("ResultSet") instanceof RhapsodyStationResultSet) {
            RhapsodyStationResultSet newResultSet = (RhapsodyStationResultSet) doneIntent.getSerializableExtra("ResultSet");
            if (getLoaderResultSet() != null) {
                RhapsodyStationResultSet accumulatedResultSet = new RhapsodyStationResultSet();
                accumulatedResultSet.setOffset(newResultSet.getOffset());
                accumulatedResultSet.setStationData(ArrayUtils
                        .concat(getLoaderResultSet()
                                .getStationData(), newResultSet.getStationData()));
                setLoaderResultSet(accumulatedResultSet);
            } else {
                setLoaderResultSet(newResultSet);
            }
            // A page with null station data counts as 0.
            resultCount = newResultSet.getStationData() != null ? newResultSet.getStationData().length : 0;
        }
        return resultCount;
    }

    /**
     * This method should retrieve a ResultSet object from the Bundle and set the saved ResultSet
     * object to it.
     * <p/>
     * Not implemented for this fragment.
     *
     * @param state Bundle
     * @param key   String
     */
    @Override
    protected void restoreResultSet(Bundle state, String key) {
        // UNSUPPORTED FOR THIS FRAGMENT.
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // Both are looked up on every attach, before any load task or menu handler can use them;
        // stationController comes from getTrackCache with the attaching context.
        rhapsodyManager = RhapsodyService.getInstance();
        stationController = RhapsodySingleton.getInstance().getTrackCache(context);
    }

    /**
     * This method should store the ResultSet object as a Serializable object in the provided
     * Bundle.
     * <p/>
     * Not implemented for this fragment.
     *
     * @param state Bundle
     * @param key   String
     */
    @Override
    protected void saveResultSet(Bundle state, String key) {
        // UNSUPPORTED FOR THIS FRAGMENT.
    }

    /**
     * doInBackground fetches one page of library stations, and onPostExecute reports the outcome
     * as a local broadcast: the success action with a ResultSet and a NoMoreData flag, or the fail
     * action with the error code. It reads rhapsodyManager and the held result set of the
     * enclosing fragment.
     */
    private class StationLoadTask extends MediumPriorityAsyncTask {
        /** Specifies the upper bound of the number of Stations to fetch. */
        private final int limit;
        /** Offset of the first Station to fetch. */
        private final int offset;
        /** This field contains the Stations fetched by the task. */
        private StationDataSet stationDataSet;

        StationLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchStations((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            sendResult((RhapsodyErrorEnum) result);
        }

        protected RhapsodyErrorEnum fetchStations(Void... voids) {
            // Success is assumed unless the service throws. On a RhapsodyException the exception's
            // error code is returned and stationDataSet keeps its previous value, which sendResult
            // then does not read. The service takes offset first, then limit.
            RhapsodyErrorEnum errorEnum = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                stationDataSet = rhapsodyManager.getLibraryStations(offset, limit);
            } catch (RhapsodyException e) {
                errorEnum = e.getErrorEnum();
            }
            return errorEnum;
        }

        /**
         * Helper function to broadcast the result of {@link StationLoadTask}.
         * @param rhapsodyErrorEnum - Error code received as a result of fetching Stations from the
         *                          cloud.
         */
        protected void sendResult(RhapsodyErrorEnum rhapsodyErrorEnum) {
            if (rhapsodyErrorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent doneIntent = new Intent();
                // The returned stations and the metadata's offset are copied into a new
                // RhapsodyStationResultSet, which is the type getResultCount expects in the
                // ResultSet extra.
                RhapsodyStationResultSet rhapsodyStationResultSet = new RhapsodyStationResultSet();
                rhapsodyStationResultSet.setStationData(stationDataSet.getStationData());
                rhapsodyStationResultSet.setOffset(stationDataSet.getMetaDataSet().getOffset());

                doneIntent.setAction(getResultAction());
                doneIntent.putExtra("ResultSet", rhapsodyStationResultSet);
                int totalCount = stationDataSet.getMetaDataSet().getTotalCount();

                boolean noMoreData = true;

                LibraryStationsFragment stationsFragment = LibraryStationsFragment.this;
                // resultCount adds the stations already held to those this page returned, and more
                // data is flagged only while that sum is below the metadata's total count. With 20
                // held, 20 returned and a total of 45, 40 is below 45, so NoMoreData is false;
                // with 40 held and 5 returned, 45 is not below 45, so it is true.
                int resultCount = stationsFragment.getLoaderResultSet() != null && stationsFragment.getLoaderResultSet().getStationData() != null
                            ?
                            getLoaderResultSet().getStationData().length
                            :
                            0;
                resultCount += stationDataSet.getMetaDataSet().getReturnedCount();

                if (resultCount < totalCount){
                    noMoreData = false;
                }

                doneIntent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(doneIntent);
            } else {
                Intent doneIntent = new Intent();
                // On failure, the fragment's start action, which this fragment sets to its fail
                // action, carries the error code as an extra.
                doneIntent.setAction(LibraryStationsFragment.this.getStartAction());
                doneIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", rhapsodyErrorEnum);
                getLocalBroadcastManager().sendBroadcast(doneIntent);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canSelectItem(ListItemConfig item, int position) {
        // Returns true only when the active zone's player is busy or has a pending request, its
        // source is Rhapsody radio, the service has both a current track and a current station,
        // the row holds a StationData, and that station's id equals the current station's id
        // exactly; every other case returns false.
        boolean selectingAlreadyPlayingStation = false;
        if ((PlayerFacade.getInstance().isBusy(ApplicationSingleton.getInstance().getActiveZone())
                || PlayerFacade.getInstance().hasPending(ApplicationSingleton.getInstance().getActiveZone()))
                && PlayerFacade.getInstance().getSource(ApplicationSingleton.getInstance().getActiveZone())
                == MediaSource.RHAPSODY_RADIO &&
                RhapsodyService.getInstance().getCurrentTrack() != null &&
                item.getPayload() instanceof StationData &&
                RhapsodyService.getInstance().getCurrentStation() != null) {
            selectingAlreadyPlayingStation =
                    ((StationData) item.getPayload())
                            .getId()
                            .equals(RhapsodyService.getInstance().getCurrentStation().getId());
        }
        return selectingAlreadyPlayingStation;
    }

    private void startStation(ListItemConfig item) {
        if (item.getPayload() instanceof StationData) {
            StationData station = (StationData) item.getPayload();

            boolean selectingAlreadyPlayingStation = false;
            PlayerFacade playerFacade = PlayerFacade.getInstance();
            // Unlike canSelectItem, this check does not require a current track and compares the
            // ids ignoring case.
            if ((playerFacade.hasPending(ApplicationSingleton.getInstance().getActiveZone())
                    || playerFacade.isBusy(ApplicationSingleton.getInstance().getActiveZone()))
                    && playerFacade.getSource(ApplicationSingleton.getInstance().getActiveZone())
                    == MediaSource.RHAPSODY_RADIO &&
                    rhapsodyManager.getCurrentStation() != null) {
                selectingAlreadyPlayingStation =
                        (rhapsodyManager.getCurrentStation()
                                .getId()
                                .equalsIgnoreCase(station.getId()));
            }
            new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingStation);

            //if trying to play a different station, then do so, otherwise show NowPlaying Screen
            if (!selectingAlreadyPlayingStation) {
                playStation(station);
            } else {
                showNowPlaying(station.getName());
            }
        }
    }

    private void playStation(StationData station) {
        // Only the id and name are copied into a fresh StationData, which is handed to
        // RhapsodySingleton.playStation with the singleton's loader class and the RADIO media
        // type.
        StationData cloneStation = new StationData();
        cloneStation.setId(station.getId());
        cloneStation.setName(station.getName());
        RhapsodySingleton.getInstance().playStation(getLocalBroadcastManager(), cloneStation, RhapsodySingleton.getInstance().getLoaderClass(), RhapsodyConstants.MediaType.RADIO);
    }

    private void showNowPlaying(String name) {
        // Instead of restarting the station, a local broadcast asks for the radio now playing
        // screen, setting same_track to true and passing the station name.
        Intent playRadioIntent = new Intent();
        playRadioIntent.setAction("com.solrovia.garrabex.rhapsody.radio_now_playing_fragment");
        playRadioIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.same_track", true);
        playRadioIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.station_name", name);
        getLocalBroadcastManager().sendBroadcast(playRadioIntent);
    }

    protected int getStationArtResId(){
        return ResourceIdsSetTwo.station_art;
    }

    protected RhapsodyStationResultSet getLoaderResultSet() {
        // Every read and write of the held station set goes through the view model's
        // stationResults field, so getSavedResultSet sees the same set, and writing null here is
        // how onRefresh and the receiver empty it.
        return ((RhapsodyCatalog) viewModel).stationResults;
    }

    protected void setLoaderResultSet(RhapsodyStationResultSet resultSet) {
        ((RhapsodyCatalog) viewModel).stationResults = resultSet;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in createContentView and runs before super.onDestroyView.
        getLocalBroadcastManager().unregisterReceiver(stationRemovedReceiver);
        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.library_stations);
    }
}
