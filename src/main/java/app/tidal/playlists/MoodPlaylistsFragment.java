/*
 * Configures a SearchMenuPagerFragment for the MOODS browse category through its overridden hooks,
 * giving it the broadcast action strings, the data key, the empty-list text and an action bar with
 * the up button.
 */
package app.tidal.playlists;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;

import search2.SearchMenuPagerFragment;

/**
 * Fragment listing the mood playlists.
 */
public class MoodPlaylistsFragment extends SearchMenuPagerFragment {

    @Override
    protected BrowseCategory getResultType() {
        return BrowseCategory.MOODS;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.playlists_main_playlists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.playlists_main_playlists_success";
    }

    @Override
    protected String getDataKey() {
        // This data key differs from the one MainPlaylistsFragment returns, so the two screens
        // keep separate keys.
        return "TidalPlaylistsFragment";
    }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.moodPlaylistsEmptyText;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }
}
