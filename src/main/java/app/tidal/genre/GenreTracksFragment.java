/*
 * Configures the tab search fragment to list the tracks of one genre. onCreate reads the Genre
 * from the arguments, and the container hooks derive the id, name and image address from it, with
 * empty strings in place of missing values.
 */
package app.tidal.genre;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.TidalImages;

import search2.SearchMenuTabFragment;
import util.StringUtils;

/**
 * Fragment that shows the list of tracks for a particular requested genre. It is a wrapper around
 * {@link SearchMenuTabFragment}.
 *
 */
public class GenreTracksFragment extends SearchMenuTabFragment {

    /**
     * Set only in onCreate, from the arguments.
     */
    private Genre genre;

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.genres_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.genres_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalGenresTracksFragment";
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
    protected BrowseCategory getResultType() {
        return BrowseCategory.GENRE;
    }

    @Override
    protected String getContainerId() {
        // The genre path serves as the container id.
        return StringUtils.isEmpty(genre.getPath()) ? "" : genre.getPath();
    }

    @Override
    protected String getContainerImageUrl() {
        Genre genre = this.genre;
        // Without a genre the image address is empty; otherwise the genre's image id becomes a
        // medium-sized genre image address.
        return genre != null ? TidalImages.buildImageUrl(genre.getImage(), TidalImages.ImageType.TYPE_GENRE, TidalImages.ImageSize.SIZE_MEDIUM) : "";
    }

    @Override
    protected String getContainerName() {
        return StringUtils.isEmpty(genre.getName()) ? "" : genre.getName();
    }

    @Override
    protected PlayerContentType getContentType() {
        // The same GENRE content type that GenresFragment reports as its content source.
        return PlayerContentType.GENRE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // This is the key GenresFragment uses when it builds its track section intent.
            genre = (Genre) arguments.getSerializable("com.solrovia.garrabex.tidal.extra.genre_object");
        }
    }
}
