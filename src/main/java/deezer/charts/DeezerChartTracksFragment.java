/*
 * Configures the shared track list base class for chart tracks by returning constants only. It
 * gives the row layout and menu resources, marks both the player source and the library provider
 * as CHARTS, and supplies the action strings, data key, and the container id, title and subtitle.
 */
package deezer.charts;

import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.ResourceIdsSetTwo;

import app.deezer.browse.TrackListFragment;
import app.deezer.menu.LibraryItemType;

/**
 * Fragment responsible for displaying all Track charts within Charts module
 */
public class DeezerChartTracksFragment extends TrackListFragment {

    @Override
    protected int getTrackItemLayout() {
        // The rows' menu and the screen's menu both use the same chart_tracks resource id.
        return ResourceIdsSetTwo.chart_tracks;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.chart_tracks;
    }

    @Override
    protected PlayerContentType getSource() {
        // The player content type and the library item type below are both CHARTS, so source and
        // provider agree for this list.
        return PlayerContentType.CHARTS;
    }

    @Override
    protected LibraryItemType getProvider() {
        return LibraryItemType.CHARTS;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.charts_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.charts_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerChartTracksFragment";
    }

    @Override
    protected String getContainerId() {
        return "ChartsTracks_Deezer";
    }

    @Override
    protected String getContainerSubtitle() {
        // The subtitle is an empty string, not null.
        return "";
    }

    @Override
    protected String getContainerTitle() {
        // The title is a fixed English literal, not a string resource, so it is not localized.
        return "Chart Tracks";
    }

}
