/*
 * Paged playlist list for one home-tab genre, chosen by the section header in the arguments.
 * onCreate finds the genre among those that have playlists. The title, the fail and success action
 * strings and every fetchPlaylists call read its name or path directly, so all of them depend on
 * onCreate having found a match.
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
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import tidal.browse.PlaylistListFragment;

/**
 * Fragment to browse all playlists of a given category
 */

public class HomePlaylistViewAllFragment extends PlaylistListFragment {

    /**
     * The last genre that has playlists and whose name equals the header, ignoring case; it stays
     * null without a match.
     */
    private Genre genre;

    public HomePlaylistViewAllFragment() {

    }

    @Override
    protected String getDataKey() {
        return "HomePlayListViewAllFragment";
    }

    /**
     * Category passed to every playlist fetch.
     */
    protected BrowseCategory getTidalType(){

        return BrowseCategory.FEATURED;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.stringPlaylists);
    }

    @Override
    protected Drawable getNavigationIcon() {
        return ContextCompat.getDrawable(requireActivity(), ResourceIds.arrow_back_black);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themePlaylistViewAll;
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.layoutViewAll;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Like the action strings, this needs the genre matched in onCreate.
        TextView title = view.findViewById(ViewIds.viewTitle);
        title.setText(genre.getName());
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the cached genre list from the API singleton; nothing is fetched here.
        GenreResultSet genreResultSet = TidalApi.getInstance().getGenreResultSet();

        Bundle bundle = getArguments();

        // Get section header from the bundle.
        String sectionHeader = "";
        if (bundle != null) {
            // A missing key gives null, and equalsIgnoreCase(null) is false, so no genre matches.
            sectionHeader = (String) bundle.get("HOME_SECTION_HEADER");
        }

        // There is no break, so with several matches the last one is kept.
        for (Genre g : genreResultSet.getGenres()){

            if (g.isHasPlaylists()&& g.getName().equalsIgnoreCase(sectionHeader)) {
                genre = g;
            }
        }

    }

    @Override
    protected String getStartAction() {
        // E.g. genre path "new" gives com.solrovia.garrabex.tidal.Home_view_all_new_playlists_fail;
        // requires a non-null genre.
        return "com.solrovia.garrabex.tidal.Home_view_all_" + genre.getPath() +
                "_playlists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.Home_view_all_" + genre.getPath() +
                "_playlists_success";
    }

    @Override
    protected PlaylistResultSet fetchPlaylists(int limit, int offset) throws TidalException {
        // Arguments go in the order path, category, limit, offset, the reverse of the album view's
        // offset, limit.
        return session.getPlaylists(genre.getPath(),
                getTidalType(),
                limit,
                offset);
    }
}
