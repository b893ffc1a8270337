/*
 * Builds the pager for the charts screen: four pages for tracks, albums, artists and playlists,
 * each paired with an upper-cased tab label. The title, theme and log prefix are fixed resource
 * ids or constants. The page order set in getPages is the order in which the tabs appear.
 */
package deezer.charts;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.deezer.playlist.ChartsPlaylistFragment;
import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;

/**
 * Fragment responsible for managing charts submodules
 */
public class DeezerChartsTabFragment extends AdapterPagerFragment {

    @Override
    protected int getTitleResId() {
        return StringResourceIds.charts;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.charts_tab;
    }

    @Override
    protected String getLogPrefix() {
        return "DeezerChartsTabFragment";
    }

    @Override
    protected List<FragmentReference> getPages() {
        // Each call creates new fragment instances, so pages are not reused between calls.
        List<FragmentReference> mFragments = new ArrayList<>();
        // Labels are upper-cased with the device's default locale, so the result follows that
        // locale's case rules.
        mFragments.add(0, new FragmentReference(new DeezerChartTracksFragment(), getResources().getString(StringResourceIds.tracks).toUpperCase(Locale.getDefault())));
        // add(index, item) with the indices 0, 1, 2, 3 in sequence behaves like append. Skipping
        // an index, for example adding at 2 while the list has one entry, would throw
        // IndexOutOfBoundsException.
        mFragments.add(1, new FragmentReference(new DeezerChartAlbumsFragment(), getResources().getString(StringResourceIds.albums).toUpperCase(Locale.getDefault())));
        mFragments.add(2, new FragmentReference(new DeezerChartArtistsFragment(), getResources().getString(StringResourceIds.artists).toUpperCase(Locale.getDefault())));
        // The playlists page reuses ChartsPlaylistFragment from the playlist package rather than a
        // class from this package.
        mFragments.add(3, new FragmentReference(new ChartsPlaylistFragment(), getResources().getString(StringResourceIds.playlists).toUpperCase(Locale.getDefault())));
        return mFragments;
    }

}
