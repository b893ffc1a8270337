/*
 * Supplies the chart playlists: each page is fetched from the Deezer facade at the given offset,
 * and results and failures are broadcast under chart-specific actions, cached under its own data
 * key.
 */
package app.deezer.playlist;

import com.solrovia.garrabex.sdk.deezer.models.PlaylistDataSet;

public class ChartsPlaylistFragment extends PlaylistListFragment {
    @Override
    protected PlaylistDataSet fetchPlaylists(int offset) {
        return deezerSdk.getPlaylistPage(offset);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.charts_playlists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.charts_playlists_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerChartsPlaylistsFragment";
    }
}
