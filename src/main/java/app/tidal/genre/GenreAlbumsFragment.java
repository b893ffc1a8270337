package app.tidal.genre;

import com.solrovia.garrabex.sdk.tidal.BrowseCategory;

import search2.SearchMenuGroupFragment;

/**
 * Fragment that shows the list of albums for a particular genre. It is a wrapper around {@link SearchMenuGroupFragment}.
 *
 */
public class GenreAlbumsFragment extends SearchMenuGroupFragment {

    /**
     * Action strings and data key differ from those of every other genre fragment in this package;
     * keep them distinct when adding another genre screen.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.genres_albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.genres_albums_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalGenresAlbumsFragment";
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
        // Results are tagged with the GENRE category, as in the sibling genre screens.
        return BrowseCategory.GENRE;
    }
}
