/*
 * Paged album list for one home-tab genre, chosen by the section header passed in the arguments.
 * onCreate matches that header against the cached genre list. The title, the fail and success
 * action strings and every fetchAlbums call then use that genre's name or path. With no match the
 * genre stays null, an empty path is used everywhere, and the title keeps its layout text.
 */
package tidal.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import tidal.browse.AlbumListFragment;

/**
 * Fragment to browse all albums of a given category
 */

public class HomeAlbumViewAllFragment extends AlbumListFragment {

    /**
     * Cached genre list from the API singleton, used only for the lookup in onCreate.
     */
    private GenreResultSet genreResultSet;

    /**
     * The last genre that has albums and whose name equals the section header, ignoring case; null
     * if none does.
     */
    private Genre genre;

    public HomeAlbumViewAllFragment() {

    }

    @Override
    protected String getDataKey() {
        return "HomeAlbumViewAllFragment";
    }

    /**
     * Category passed to every album fetch.
     */
    protected BrowseCategory getTidalType(){

        return BrowseCategory.FEATURED;
    }

    @Override
    protected Drawable getNavigationIcon() {
        return ContextCompat.getDrawable(requireActivity(), ResourceIds.arrow_back_black);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeHome;
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.layoutViewAll;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextView title = view.findViewById(ViewIds.viewTitle);
        // Set only when onCreate matched a genre.
        if (genre != null) {
            title.setText(genre.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        genreResultSet = TidalApi.getInstance().getGenreResultSet();

        Bundle bundle = getArguments();

        // Default when there are no arguments; an empty header can only match a genre with an
        // empty name.
        String sectionHeaderString = "";

        if (bundle != null) {
            // A missing key yields null, and equalsIgnoreCase(null) is false, so no genre is
            // chosen.
            sectionHeaderString = (String) bundle.get("HOME_SECTION_HEADER");
        }

        // There is no break, so when several genres match, the last one wins.
        for (Genre g : genreResultSet.getGenres()){

            if (g.isHasAlbums() && g.getName().equalsIgnoreCase(sectionHeaderString)) {
                genre = g;
            }
        }

    }

    @Override
    protected String getStartAction() {
        // The genre path is embedded, e.g. path "new" gives
        // com.solrovia.garrabex.tidal.Home_view_all_new_album_fail. With no genre the path is empty.
        return "com.solrovia.garrabex.tidal.Home_view_all_" + (genre != null ? genre.getPath() : "") +
                "_album_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.Home_view_all_" + (genre != null ? genre.getPath() : "") +
                "_album_success";
    }

    @Override
    protected AlbumResultSet fetchAlbums(final int offset, final int limit) throws TidalException {

        // Arguments go in the order path, category, offset, limit; with no genre an empty path is
        // sent.
        return genre != null ?
                tidalManager.getAlbums(
                        genre.getPath(),
                        getTidalType(),
                        offset,
                        limit) :
                tidalManager.getAlbums(
                        "",
                        getTidalType(),
                        offset,
                        limit);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.stringAlbums);
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }
}
