/*
 * Shows the full track list for one home section. onCreate reads the section header from the
 * fragment arguments and picks a genre that has tracks and whose name matches that header. That
 * genre then drives the title, the container id and name, both broadcast action names and the
 * single track request.
 */
package tidal.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.DrawableResIds;
import com.solrovia.garrabex.IdResources;
import com.solrovia.garrabex.LayoutResIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;

public class HomeTracksViewAllFragment extends AbsTracksFragment {

    /**
     * Null when there are no arguments, no genre list or no matching genre. Every getter then
     * falls back to an empty string, and fetchTracks returns null.
     */
    private Genre selectedGenre;
    private GenreResultSet genreResultSet;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onViewCreated runs after onCreate in the fragment lifecycle, so the genre lookup has
        // already finished here.
        TextView titleTextView = view.findViewById(IdResources.headerTitle);
        // selectedGenre stays null when no genre matched the header; the title is then empty.
        titleTextView.setText(selectedGenre != null ? selectedGenre.getName() : "");
    }

    @Override
    protected String getDataKey() {
        return "HomeTracksViewAllFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genreResultSet = TidalApi.getInstance().getGenres();
        String headerTitle = "";
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key yields null, and equalsIgnoreCase(null) is false, so then no genre
            // matches.
            headerTitle = (String) arguments.get("HOME_SECTION_HEADER");
        }
        if (genreResultSet != null && genreResultSet.getGenres() != null) {
            for (Genre genre : genreResultSet.getGenres()) {
                // There is no break, so if several genres qualify, the last one in the list is
                // kept. Names are matched with case ignored, e.g. header "Pop" matches a genre
                // named "POP".
                if (genre.isHasTracks() && genre.getName().equalsIgnoreCase(headerTitle)) {
                    selectedGenre = genre;
                }
            }
        }
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.FEATURED;
    }

    @Override
    protected int getLayoutId2() {
        return LayoutResIds.homeTracksViewAll;
    }

    @Override
    protected int getThemeResId() {
        return AppResIds.tidalTheme;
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
    protected Drawable getNavigationIcon() {
        return ContextCompat.getDrawable(requireContext(), DrawableResIds.tidalNavigationIcon);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.tidalViewAll);
    }

    @Override
    protected String getContainerId() {
        return selectedGenre != null ? selectedGenre.getPath() : "";
    }

    @Override
    protected String getContainerName() {
        return selectedGenre != null ? selectedGenre.getName() : "";
    }

    @Override
    protected String getStartAction() {
        // Each genre gets its own action names. For example, path "new" gives
        // "com.solrovia.garrabex.tidal.Home_view_all_new_track_fail".
        return "com.solrovia.garrabex.tidal.Home_view_all_" + (selectedGenre != null ? selectedGenre.getPath() : "") + "_track_fail";
    }

    @Override
    protected String getResultAction() {
        // Pairs with getStartAction. With no genre both names hold an empty segment, e.g.
        // "com.solrovia.garrabex.tidal.Home_view_all__track_success".
        return "com.solrovia.garrabex.tidal.Home_view_all_" + (selectedGenre != null ? selectedGenre.getPath() : "") + "_track_success";
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi api, int offset, int limit, Object param) throws TidalException {

        // Makes one request with the genre's path, the category from getBrowseCategory and the
        // caller's page window. With no genre it makes no request and returns null.
        return selectedGenre != null ? api.getTracks(selectedGenre.getPath(), getBrowseCategory(), offset, limit) : null;

    }

    /**
     * Not an override, so a subclass can change the category that fetchTracks requests.
     */
    protected BrowseCategory getBrowseCategory(){
        return BrowseCategory.FEATURED;
    }
}
