/*
 * Turns pages of live stations into list rows and acts on taps on them. createBackgroundTask
 * builds a LiveStationPageTask, which calls the subclass's loadLiveStations off the UI thread. The
 * task then broadcasts the page, or an error code, through the local broadcast manager.
 * getResultCount reads the ResultSet extra of an intent and adds that page to the liveStations set
 * held by the JalsaLinCatalog view model. getSavedResultSet hands that set back, and toItemList
 * turns it into rows. A tap opens now playing when that station is already playing or paused in
 * the active zone; otherwise it starts one LiveStationCreateTask with the ADD action, and
 * clearListener frees the slot for the next one.
 */
package app.jalsalin.search2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.LiveStationDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.playlists.LiveStationCreateTask;
import app.jalsalin.playlists.Refreshable;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Paged list of live radio stations.
 */
public abstract class LiveStationListFragment extends JalsaLinListFragment implements Refreshable {

    /**
     * Task started for a selected live station; null when none is running.
     */
    private LiveStationCreateTask favoriteTask;

    public LiveStationListFragment() {

    }

    /**
     * Returns the string to be displayed as a header for this fragment List
     *
     * @return fragment List header String
     */
    protected String getSectionHeader() {
        // Picks the personalized or the live stations header string by isPersonalized(), then
        // upper-cases it with the device's default locale.
        return isPersonalized() ? getString(StringResourceIds.personalizedStationsHeader).toUpperCase(Locale.getDefault()) : getString(StringResourceIds.liveStationsHeader).toUpperCase(Locale.getDefault());
    }

    /**
     * Off by default, so toItemList adds no header row unless a subclass overrides this.
     */
    protected boolean isHeaderEnabled() {
        return false;
    }

    /**
     * Whether the section header uses the personalized title.
     */
    protected boolean isPersonalized() {
        return false;
    }

    /**
     * With the default false, onLoadResult marks every successful non-null page as the last one.
     * When true, only a page whose length is not exactly 100 ends the paging.
     */
    protected boolean shouldCheckPageLimit() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List toItemList(Object savedResultSet) {

        // Rows are built only from a LiveStationDataSet; any other object, null included, yields
        // an empty list.
        List itemList = new ArrayList();
        if (savedResultSet instanceof LiveStationDataSet) {
            LiveStation[] stations = ((LiveStationDataSet) savedResultSet).getLivestations();
            // The header test uses the array length, not the number of usable stations, so an
            // array of only null entries still gets a header row. Example: three stations with the
            // header enabled give four rows, the header first.
            int totalStations = stations != null ? stations.length : 0;

            ListItemConfig config;
            // Create a list of ListItemConfig for a list presentation in the fragment
            if (totalStations > 0 && isHeaderEnabled()) {
                config = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                config.setTitle(getSectionHeader());
                config.setCheckable(false);
                itemList.add(config);
            }

            if (stations != null) {
                for (LiveStation station : stations) {

                    if (station != null) {
                        String title = station.getName();
                        int id = station.getId();
                        String description = station.getDescription();
                        // The image URL is derived from the station id alone, as a small live
                        // station tile.
                        String imageUrl = ImageUtils.getScaledImageUrl(
                                String.valueOf(id), ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_SMALL);

                        // The description goes into the key and the image URL into the subtitle.
                        // The payload carries id, name and URL, so a tap can identify the station
                        // without the LiveStation object.
                        config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                        config.setTitle(title);
                        config.setKey(description);
                        config.setSubtitle(imageUrl);
                        config.setTitleRes(getListLayoutId2());
                        config.setPayload(new LiveStationItem(id, title, imageUrl, 0L));
                        config.setContextMenuRes(R.menu.jalsalin_station_context_menu);
                        itemList.add(config);
                    }
                }
            }
        }
        return itemList;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig config) {
        Object data = config.getPayload();
        if (data instanceof LiveStationItem) {
            final LiveStationItem station = (LiveStationItem) data;
            // Playing-or-paused state and media source are both read for the active zone. Only
            // when the current live station also has the tapped id does the tap open now playing
            // instead of adding the station.
            if ((playerManager.isPlaying(mainController.getActiveZone()) ||
                    playerManager.isPaused(mainController.getActiveZone())) &&
                    playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_LIVE_RADIO &&
                    jalsaLinManager.getCurrentLiveStation() != null &&
                    jalsaLinManager.getCurrentLiveStation().getId() == Integer.valueOf(station.getId())) {
                launchNowPlaying();
            }
            else {
                // start the add task for this station unless one is already running
                if (favoriteTask == null) {
                    // The full LiveStation is looked up again by the string form of the id before
                    // it is handed to the task.
                    LiveStation currentStation = jalsaLinManager.getLiveStation(String.valueOf(station.getId()));
                    // The fragment passes itself as the Refreshable. favoriteTask stays set until
                    // clearListener runs, so repeated taps in the meantime start nothing.
                    favoriteTask = new LiveStationCreateTask(currentStation, getLocalBroadcastManager(), this, LiveStationCreateTask.Action.ADD, getThemedContext());
                    favoriteTask.execute();
                }
            }
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // offset and limit pass straight through as the page's start index and size.
        return new LiveStationPageTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        // Returns the view model's accumulated set, which getResultCount fills in.
        return ((JalsaLinCatalog)viewModel).liveStations;
    }

    /**
     * Nothing goes into the Bundle, because the stations are held in the view model;
     * restoreResultSet likewise reads nothing.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String custom) {
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Returns only the length of the newly delivered page, not the new total. An intent
        // without a LiveStationDataSet under ResultSet leaves the view model untouched and yields
        // 0.
        LiveStationDataSet newDataSet = null;
        int size = 0;
        if (intent.getSerializableExtra("ResultSet") instanceof LiveStationDataSet) {
            newDataSet = (LiveStationDataSet) intent.getSerializableExtra("ResultSet");
            if (((JalsaLinCatalog)viewModel).liveStations != null) {
                // When stations are already held, the existing set keeps its object and receives
                // the array returned by ArrayUtils.addAll for the old and new arrays.
                LiveStation[] consolidated = ArrayUtils.addAll(((JalsaLinCatalog)viewModel).liveStations.getLivestations(), newDataSet.getLivestations());
                ((JalsaLinCatalog)viewModel).liveStations.setLiveStation(consolidated);
            } else {
                ((JalsaLinCatalog)viewModel).liveStations = newDataSet;
            }
            // Example: 200 held stations plus a page of 100 leave 300 in the view model, and 100
            // is returned.
            size = newDataSet.getLivestations() != null ? newDataSet.getLivestations().length : 0;
        }

        return size;
    }

    @Override
    protected int getDefaultLimit() {
        // This is the same 100 that onLoadResult compares a page's length against when
        // shouldCheckPageLimit() is true.
        return 100;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig config, int position) {
        // Only the row for the live station that is playing or paused in the active zone, from the
        // live radio source, counts as selectable. Header rows and other payloads never do.
        if (config.getPayload() instanceof LiveStationItem &&
                (playerManager.isPaused(mainController.getActiveZone()) ||
                        playerManager.isPlaying(mainController.getActiveZone())) &&
                playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_LIVE_RADIO &&
                jalsaLinManager.getCurrentLiveStation() != null &&
                Integer.valueOf(((LiveStationItem) config.getPayload()).getId()) == jalsaLinManager.getCurrentLiveStation().getId()) {
            return true;
        }
        return false;
    }


    @Override
    public void clearListener() {
        // Clearing the field is what lets onListItemClick start another add task.
        if (favoriteTask != null) {
            favoriteTask = null;
        }
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinAbsStreamFragment";
    }

    /**
     * Asks for the now-playing live radio screen by a local broadcast rather than starting it
     * directly.
     */
    private void launchNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_live_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Loads one page and reports it by broadcast. loadedDataSet is written in loadInBackground and
     * read in onLoadResult.
     */
    private class LiveStationPageTask extends MediumPriorityAsyncTask {
        private int startIndex;
        private int pageSize;
        private LiveStationDataSet loadedDataSet;

        public LiveStationPageTask(int startIndex, int pageSize) {
            super();
            this.startIndex = startIndex;
            this.pageSize = pageSize;
        }


        @Override
        protected void onPostExecute(Object result) {
            onLoadResult((JalsaLinErrorCode) result);
        }

        protected JalsaLinErrorCode loadInBackground(Void... params) {
            // A page that loads without an exception reports SUCCESS even if the returned set is
            // null.
            JalsaLinErrorCode error = JalsaLinErrorCode.SUCCESS;
            try {
                loadedDataSet = loadLiveStations(startIndex, pageSize);
            } catch (JalsaLinException e) {
                e.printStackTrace();
                // The exception's own error code replaces SUCCESS, so onLoadResult takes the error
                // branch.
                error = e.getJalsaLinErrorEnum();
            }
            return error;
        }

        protected void onLoadResult(JalsaLinErrorCode result) {
            boolean success = (result == JalsaLinErrorCode.SUCCESS);
            if (success) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", loadedDataSet);
                // A null data set leaves NoMoreData false. Example with the page limit checked: a
                // page of 100 stations keeps paging open, while a page of 37 ends it.
                boolean noMoreStationsForThisRequest = false;
                if(loadedDataSet != null) {
                    LiveStation stations[] = loadedDataSet.getLivestations();
                    int totalStations = stations != null ? stations.length : 0;
                    if (!shouldCheckPageLimit() || totalStations != 100)
                        noMoreStationsForThisRequest = true;
                }
                intent.putExtra("NoMoreData", noMoreStationsForThisRequest);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failures go out under the start action, not the result action, and carry the
                // error code as the extra.
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", result);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped task entry point to loadInBackground.
            return loadInBackground((Void[]) params);
        }
    }

    /**
     * Loads stations from startIndex, at most pageSize of them. An JalsaLinException here is
     * turned into a broadcast error code rather than propagated.
     */
    public abstract LiveStationDataSet loadLiveStations(int startIndex, int pageSize) throws JalsaLinException;
}
