package app.tidal.whatsnew;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import tidal.browse.AlbumListFragment;

/**
 * Albums of one Tidal browse section (What's New, Rising, a genre): the section's genre object
 * comes in the arguments, and its path with the category picks the albums.
 */
public abstract class TidalWhatsNewAlbumsFragment extends AlbumListFragment {

    /**
     * The browse category the albums are listed under.
     */
    protected BrowseCategory getResultType() {
        return BrowseCategory.FEATURED;
    }

    @Override
    protected AlbumResultSet fetchAlbums(int offset, int limit) throws TidalException {
        Bundle arguments = getArguments();
        Genre section = arguments != null ? (Genre) arguments.getSerializable("com.solrovia.garrabex.tidal.extra.genre_object") : null;
        return tidalManager.getAlbums(section != null ? section.getPath() : null, getResultType(), offset, limit);
    }
}
