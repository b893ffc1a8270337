/*
 * Configures the genre list fragment for top-level genre browsing. It sets its own success and
 * failure actions and data key, a genre filter and image type, a localized genres subtitle, an
 * action bar with an up arrow, and a default limit of 25.
 */
package app.tidal.genre;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.TidalImages;

import tidal.browse.GenreListFragment;

public class GenresMainFragment extends GenreListFragment {

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.genres_main_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.genres_main_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalGenresMainFragment";
    }

    @Override
    protected TidalImages.ImageType getGenreImageType() {
        return TidalImages.ImageType.TYPE_GENRE;
    }

    @Override
    protected BrowseCategory getGenreFilter() {
        // The filter and the image type both select the plain genre variant.
        return BrowseCategory.GENRE;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Read from resources on each call, so it follows the current locale.
        return getResources().getString(R.string.genres);
    }

    @Override
    protected int getDefaultLimit() {
        return 25;
    }

    @Override
    protected String getActionName2() {
        return "com.solrovia.garrabex.tidal.genres_fragment";
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }
}
