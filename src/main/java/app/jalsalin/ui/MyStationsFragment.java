package app.jalsalin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.briraria.StationKind;
import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.playlists.CustomRadioCreateTask;
import app.jalsalin.playlists.Refreshable;
import app.jalsalin.search2.JalsaLinListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.sdk.jalsalin.CampaignId;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioInfo;
import com.solrovia.garrabex.sdk.jalsalin.CustomStationBasedOn;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.PlayedFrom;
import com.solrovia.garrabex.sdk.jalsalin.RecentPlayListInfo;
import com.solrovia.garrabex.sdk.jalsalin.StartReason;
import com.solrovia.garrabex.sdk.jalsalin.StationSortType;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * My Stations: the account's artist and track stations, most recently played first, loaded in one
 * request. A tap starts the station on the active zone.
 */
public class MyStationsFragment extends JalsaLinListFragment implements Refreshable {

    private CustomRadioCreateTask customStationTask;

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new MyStationsLoadTask();
    }

    @Override
    protected String getDataKey() {
        return "MyStationsFragment";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.my_stations_success";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.my_stations_failure";
    }

    @Override
    protected Object getSavedResultSet() {
        return ((JalsaLinCatalog) viewModel).recentPlaylists;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // The view model keeps the result set
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    protected int getResultCount(Intent intent) {
        if (intent.getSerializableExtra("ResultSet") instanceof RecentPlayListInfo) {
            RecentPlayListInfo stations = (RecentPlayListInfo) intent.getSerializableExtra("ResultSet");
            ((JalsaLinCatalog) viewModel).recentPlaylists = stations;
            return stations.getHits() != null ? stations.getHits().length : 0;
        }
        return 0;
    }

    @Override
    protected List toItemList(Object resultSet) {
        List<ListItemConfig> list = new ArrayList<>();
        if (resultSet instanceof RecentPlayListInfo && ((RecentPlayListInfo) resultSet).getHits() != null) {
            for (CustomRadioInfo hit : ((RecentPlayListInfo) resultSet).getHits()) {
                // Only artist and track stations are listed; other station types have no row here.
                if (hit != null && hit.getStationType() != null && (hit.getStationType().contentEquals(StationKind.ARTIST.name())
                        || hit.getStationType().contentEquals(StationKind.TRACK.name()))) {
                    String imageUrl = ImageUtils.getScaledImageUrl(String.valueOf(hit.getSeedArtistId()),
                            ImageUtils.ImageType.TYPE_ARTIST, ImageUtils.ImageSize.SIZE_SMALL);
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                    item.setTitle(hit.getName());
                    item.setSubtitle(imageUrl);
                    // As in For You, the track count slot carries the seed artist id.
                    item.setPayload(new RadioItem(hit.getId(), hit.getName(), hit.getLastPlayedDate(), hit.getSeedArtistId(), imageUrl, hit.isFavorite()));
                    list.add(item);
                }
            }
        }
        return list;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        if (item.getPayload() instanceof RadioItem && customStationTask == null) {
            customStationTask = new CustomRadioCreateTask(getLocalBroadcastManager(), this, CustomRadioCreateTask.Action.ADD,
                    ((RadioItem) item.getPayload()).getTrackCount(), CustomStationBasedOn.CUSTOM_ARTIST, StartReason.PLAYLISTDETAILS,
                    PlayedFrom.PLAYED_FROM_CR_MY_STATION_RECENT.getValue());
            customStationTask.execute();
        }
    }

    @Override
    public void clearListener() {
        customStationTask = null;
    }

    private class MyStationsLoadTask extends MediumPriorityAsyncTask {

        private RecentPlayListInfo stations;

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                stations = jalsaLinManager.getRecentPlaylists(0, 100,
                        StationSortType.RECENTLY_PLAYED_STATIONS_LAST_PLAYED.ordinal(), CampaignId.PLAYLIST_COLLECTIONS.ordinal());
            } catch (JalsaLinException e) {
                return e.getJalsaLinErrorEnum();
            }
            return JalsaLinErrorCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(Object result) {
            Intent intent = new Intent();
            if (result == JalsaLinErrorCode.SUCCESS) {
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", stations);
                intent.putExtra("NoMoreData", true);
            } else {
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", (JalsaLinErrorCode) result);
            }
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }
}
