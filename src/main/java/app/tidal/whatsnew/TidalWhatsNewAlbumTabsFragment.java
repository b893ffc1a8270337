package app.tidal.whatsnew;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.tidal.rising.RisingFragment;
import app.ui.FragmentReference;

/**
 * Tabbed What's New albums screen: one page of albums for each featured section that has albums.
 * It keeps the Rising screen's theme and home button; the playlists screen swaps in its own pages.
 */
public class TidalWhatsNewAlbumTabsFragment extends RisingFragment {

    /**
     * One featured section's albums.
     */
    public static class AlbumsPage extends TidalWhatsNewAlbumsFragment {

        @Override
        protected String getStartAction() {
            return "com.solrovia.garrabex.tidal.whats_new_albums_fail";
        }

        @Override
        protected String getResultAction() {
            return "com.solrovia.garrabex.tidal.whats_new_albums_success";
        }

        @Override
        protected String getDataKey() {
            return "TidalWhatsNewAlbumsFragment";
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.tidal_whats_new;
    }

    @Override
    protected String getLogPrefix() {
        return getClass().getSimpleName();
    }

    /**
     * Whether a featured section gets a page on this screen.
     */
    protected boolean hasPage(Genre genre) {
        return genre.isHasAlbums();
    }

    /**
     * A new page for one featured section.
     */
    protected Fragment newPage() {
        return new AlbumsPage();
    }

    @Override
    protected List getPages() {
        List<FragmentReference> fragReferences = new ArrayList<>();
        GenreResultSet genreResults = TidalApi.getInstance().getGenreResultSet();
        if (genreResults != null && genreResults.getGenres() != null) {
            for (Genre genre : genreResults.getGenres()) {
                if (hasPage(genre)) {
                    Fragment page = newPage();
                    Bundle args = new Bundle();
                    args.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", genre);
                    page.setArguments(args);
                    fragReferences.add(new FragmentReference(page, genre.getName().toUpperCase(Locale.getDefault())));
                }
            }
        }
        return fragReferences;
    }
}
