package app.tidal.whatsnew;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import search2.SearchBaseListFragment;
import app.ui.FragmentReference;

/**
 * Tabbed What's New albums screen: one page of albums for each featured section that has albums.
 */
public class TidalWhatsNewAlbumTabsFragment extends SearchBaseListFragment {

    private GenreResultSet genreResults;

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
    protected int getThemeResId() {
        return ResourceIdsSetSeven.risingTheme;
    }

    @Override
    protected Drawable getHomeIndicator() {
        final TypedValue tint = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(AttrIds2.homeIndicatorTint, tint, true);
        final int attrIdHome = ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.homeIndicator);
        return ApplicationSingleton.combineResources(getResources(), attrIdHome, tint.resourceId);
    }

    @Override
    protected String getLogPrefix() {
        return "TidalWhatsNewAlbumTabsFragment";
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }

    @Override
    protected List getPages() {
        List<FragmentReference> fragReferences = new ArrayList<>();
        if (genreResults != null && genreResults.getGenres() != null) {
            for (Genre genre : genreResults.getGenres()) {
                if (genre.isHasAlbums()) {
                    Fragment page = new AlbumsPage();
                    Bundle args = new Bundle();
                    args.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", genre);
                    page.setArguments(args);
                    fragReferences.add(new FragmentReference(page, genre.getName().toUpperCase(Locale.getDefault())));
                }
            }
        }
        return fragReferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genreResults = TidalApi.getInstance().getGenreResultSet();
    }
}
