/*
 * Supplies the settings that a GenreListFragment base reads through its overridden hooks: the
 * broadcast action strings and data key, the MOODS browse category with mood-type images, and an
 * action bar that shows the up button and a playlists subtitle.
 */
package app.tidal.playlists;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.TidalImages;

import tidal.browse.GenreListFragment;

/**
 * Fragment listing the playlist moods.
 */
public class MainPlaylistsFragment extends GenreListFragment {

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.playlists_main_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.playlists_main_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalPlaylistsMainFragment";
    }

    @Override
    protected String getActionName2() {
        return "com.solrovia.garrabex.tidal.playlists_fragment";
    }

    @Override
    protected BrowseCategory getGenreFilter() {
        return BrowseCategory.MOODS;
    }

    @Override
    protected TidalImages.ImageType getGenreImageType() {
        return TidalImages.ImageType.TYPE_MOOD;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        // getResources() needs the fragment to be attached to an activity, so the subtitle can
        // only be read while the fragment is attached.
        return getResources().getString(StringResourceIds.playlistsSubtitle);
    }
}
