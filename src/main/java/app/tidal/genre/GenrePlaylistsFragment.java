/*
 * Configures the pager search fragment for genre playlists. It sets its own success and failure
 * actions, a genre result type, an action bar with an up arrow, and a distinct data key.
 */
package app.tidal.genre;

import com.solrovia.garrabex.sdk.tidal.BrowseCategory;

import search2.SearchMenuPagerFragment;

public class GenrePlaylistsFragment extends SearchMenuPagerFragment {
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.genres_playlists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.genres_playlists_success";
    }

    @Override
    protected BrowseCategory getResultType() {
        return BrowseCategory.GENRE;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected String getDataKey() {
        return "TidalGenresPlaylistsFragment";
    }
}
