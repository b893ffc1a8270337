/*
 * Home-tab section that shows three groups of playlists under the genre whose path is "new".
 * onCreate looks that genre up once in the manager's cached genre list. getTaskData and
 * getContainerImageUrl both read that genre and fall back to an empty string when none matched.
 * createWidget runs the three playlist queries and bundles them into one TidalSearchResults for
 * the multi-section base class. Only the album intent is built; every other section intent is
 * null.
 */
package tidal.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.tidal.ui.widgets.TidalSearchResults;

import search2.MultiSectionSearchFragment;
import tidal.browse.TrackParameter;

public class HomeAlbumFragment extends MultiSectionSearchFragment {

    /**
     * Set in onCreate to the first genre whose path is "new". It stays null when the genre list is
     * missing or no path matches, so every reader checks for null.
     */
    protected Genre selectedGenre;

    public HomeAlbumFragment() {

    }

    @Override
    protected String getDataKey() {
        return "TidalHomeAlbumFragment";
    }

    protected BrowseCategory getDefaultTidalType(){

        return BrowseCategory.FEATURED;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeHome;
    }

    @Override
    protected int getMenuResourceId() {
        return -1;
    }

    @Override
    protected PlayerContentType getContentSource() {
        return PlayerContentType.FEATURED;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.home_album_success";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the manager's cache rather than fetched here, so it may be null.
        GenreResultSet genreResultSet = tidalManager.getGenreResultSet();

        if (genreResultSet != null && genreResultSet.getGenres() != null) {
            for (Genre genre : genreResultSet.getGenres()) {
                // The match ignores case, so "NEW" also matches, and the break keeps the first
                // match.
                if (genre.getPath().equalsIgnoreCase("new")) {
                    selectedGenre = genre;
                    break;
                }
            }
        }
    }

    @Override
    protected Object getTaskData() {
        // The base class supplies the TrackParameter. Its parameter is set to the genre path, for
        // example "new", or to an empty string when there is no genre.
        TrackParameter parameter = (TrackParameter) super.getTaskData();

        parameter.setParameter(selectedGenre != null ? selectedGenre.getPath() : "");
        return parameter;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.home_album_fail";
    }

    @Override
    public TidalSearchResults createWidget(TidalApi tidalApi, int limit, int offset, Object param)
            throws TidalException {

        final BrowseCategory tidalType = getDefaultTidalType();

        // All three queries use the same category, the given limit and a fixed 5 as the last
        // argument; only the path string differs.
        final PlaylistResultSet newPlaylists = tidalApi.getPlaylists("new", tidalType, limit, 5);
        final PlaylistResultSet ourPlaylists = tidalApi.getPlaylists("recommended", tidalType, limit, 5);
        final PlaylistResultSet podcastPlaylists = tidalApi.getPlaylists("exclusive", tidalType, limit, 5);

        final TidalSearchResults widget = new TidalSearchResults();

        // "new" results fill the featured slot, "recommended" the curated slot and "exclusive" the
        // user slot.
        widget.setFeaturedPlaylists(newPlaylists);

        widget.setCuratedPlaylists(ourPlaylists);

        widget.setUserPlaylists(podcastPlaylists);

        return widget;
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
    protected String getContainerImageUrl() {
        // Builds a medium-size genre image URL from the genre's image value, or returns the empty
        // string when there is no genre.
        return selectedGenre != null ?
               TidalImages.buildImageUrl(selectedGenre.getImage(),
                                         TidalImages.ImageType.TYPE_GENRE,
                                         TidalImages.ImageSize.SIZE_MEDIUM) :
                "";
    }

    /**
     * A null intent means that section has none; among these builders only buildAlbumIntent
     * returns one.
     */
    @Override
    protected Intent buildTrackSectionIntent() {
        return null;
    }

    @Override
    protected Intent buildArtistSectionIntent() {
        return null;
    }

    @Override
    protected Intent buildAlbumIntent() {
        // Only the action is set; no extras are attached.
        Intent intent = new Intent();

        intent.setAction("com.solrovia.garrabex.tidal.home.album");

        return intent;
    }

    @Override
    protected Intent buildPlaylistSectionIntent() {
        return null;
    }

    @Override
    protected Intent buildEpSinglesIntent() {
        return null;
    }

    @Override
    protected Intent buildAppearsOnIntent() {
        return null;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.stringHome);
    }

    @Override
    protected AbsMultiSectionFragment.ContentType getContentType() {
        return AbsMultiSectionFragment.ContentType.TYPE_HOME_ALBUMS;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // The arrow is resolved from the theme attribute with references followed, so resourceId
        // holds the final drawable id.
        TypedValue outValue = new TypedValue();
        requireActivity().getTheme().resolveAttribute(AttrIds2.arrowDrawable,outValue,true);

        int arrowId = outValue.resourceId;

        // The dot id comes from the same theme through the application helper, and both ids are
        // then combined into one drawable.
        int dotId = ApplicationSingleton.resolveThemeResourceId(requireActivity(),AttrIds2.dotDrawable);

        return ApplicationSingleton.combineResources(getResources(), dotId, arrowId);
    }
}
