package app.tidal.whatsnew;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import tidal.browse.PlaylistListFragment;

/**
 * Playlists of one Tidal browse section (What's New, moods, a genre): the section's genre object
 * comes in the arguments, and its path with the category picks the playlists.
 */
public abstract class TidalWhatsNewPlaylistsFragment extends PlaylistListFragment {

    /**
     * The browse category the playlists are listed under.
     */
    protected BrowseCategory getResultType() {
        return BrowseCategory.FEATURED;
    }

    @Override
    protected PlaylistResultSet fetchPlaylists(int offset, int limit) throws TidalException {
        Bundle arguments = getArguments();
        Genre section = arguments != null ? (Genre) arguments.getSerializable("com.solrovia.garrabex.tidal.extra.genre_object") : null;
        return TidalApi.getInstance().getPlaylists(section != null ? section.getPath() : null, getResultType(), offset, limit);
    }
}
