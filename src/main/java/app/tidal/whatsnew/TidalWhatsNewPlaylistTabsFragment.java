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
 * Tabbed What's New playlists screen: one page of playlists for each featured section that has playlists.
 */
public class TidalWhatsNewPlaylistTabsFragment extends SearchBaseListFragment {

    private GenreResultSet genreResults;

    /**
     * One featured section's playlists.
     */
    public static class PlaylistsPage extends TidalWhatsNewPlaylistsFragment {

        @Override
        protected String getStartAction() {
            return "com.solrovia.garrabex.tidal.whats_new_playlists_fail";
        }

        @Override
        protected String getResultAction() {
            return "com.solrovia.garrabex.tidal.whats_new_playlists_success";
        }

        @Override
        protected String getDataKey() {
            return "TidalWhatsNewPlaylistsFragment";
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
        return "TidalWhatsNewPlaylistTabsFragment";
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
                if (genre.isHasPlaylists()) {
                    Fragment page = new PlaylistsPage();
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
