/*
 * Shows the home screen's playlist rows as a multi-section search screen. onCreate picks, from the
 * genre list of the inherited tidalManager, the genre whose path is "new". That genre sets the
 * header image and the parameter handed to the background task through getTaskData. createWidget
 * makes three playlist requests with the same category and page window and packs them into one
 * result. Only the playlist section builds an intent; the other section builders return null.
 */
package tidal.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.StringResourceIds;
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

public class HomePlaylistFragment extends MultiSectionSearchFragment {
    /**
     * Null until onCreate finds a genre with path "new" (case ignored). It stays null if the list
     * is missing or has no such genre, and its readers then fall back to an empty string.
     */
    protected Genre genre;

    @Override
    protected Intent buildArtistSectionIntent() {
        return null;
    }

    @Override
    protected Intent buildAlbumIntent() {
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
    protected Intent buildTrackSectionIntent() {
        return null;
    }

    @Override
    protected Intent buildPlaylistSectionIntent() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.home.playlist");
        return intent;
    }

    @Override
    protected String getDataKey() {
        return "TidalHomePlaylistFragment";
    }

    @Override
    protected PlayerContentType getContentSource() {
        return PlayerContentType.FEATURED;
    }

    /**
     * Not an override. createWidget reads it once per call, so a subclass can change the category
     * of all three requests together.
     */
    protected BrowseCategory getBrowseCategory(){
        return BrowseCategory.FEATURED;
    }

    @Override
    protected int getMenuResourceId() {
        return -1;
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
    protected int getThemeResId() {
        return AppResIds.tidalTheme;
    }

    @Override
    protected AbsMultiSectionFragment.ContentType getContentType() {
        return AbsMultiSectionFragment.ContentType.TYPE_HOME_PLAYLIST;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.home_playlist_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.home_playlist_success";
    }

    @Override
    protected Drawable getNavigationIcon() {
        TypedValue outValue = new TypedValue();
        requireContext().getTheme().resolveAttribute(AttrIds2.iconTint, outValue, true);
        // The resource id behind the tint attribute, not a resolved color, is what gets passed on
        // as the overlay.
        int overlayColor = outValue.resourceId;

        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.navigationIcon), overlayColor);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.tidalHome);
    }

    @Override
    protected String getContainerImageUrl() {
        if (genre != null) {
            return TidalImages.buildImageUrl(genre.getImage(),
                    TidalImages.ImageType.TYPE_GENRE, TidalImages.ImageSize.SIZE_MEDIUM);
        } else {
            // Empty until onCreate finds a genre whose path is "new", or for good if none has that path.
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GenreResultSet genreResultSet = tidalManager.getGenres();

        // Either null leaves genre null, so the image URL and the task parameter fall back to
        // empty strings.
        if(genreResultSet == null || genreResultSet.getGenres() == null) {
            return;
        }

        // The "new" genre supplies the header image and the request path
        for (Genre genre : genreResultSet.getGenres()) {
            // The first match is kept; the break skips any later genre with the same path.
            if (genre.getPath().equalsIgnoreCase("new")) {
                this.genre = genre;
                break;
            }
        }
    }

    @Override
    public TidalSearchResults createWidget(TidalApi api, int offset, int limit, Object param) throws TidalException {
        BrowseCategory category = getBrowseCategory();

        // All three calls use the same offset and limit, so paging moves the rows together: offset
        // 0 and limit 20 ask each list for its first 20 playlists. The calls run in sequence, and
        // a TidalException from any of them aborts the whole result.
        PlaylistResultSet newReleases = api.getPlaylists("new", category, offset, limit);
        PlaylistResultSet recommended = api.getPlaylists("recommended", category, offset, limit);
        PlaylistResultSet top = api.getPlaylists("exclusive", category, offset, limit);

        TidalSearchResults results = new TidalSearchResults();
        // Row mapping: new goes to featured, recommended to curated, and exclusive to user
        // playlists.
        results.setFeaturedPlaylists(newReleases);
        results.setCuratedPlaylists(recommended);
        results.setUserPlaylists(top);

        return results;
    }

    @Override
    protected Object getTaskData() {
        // The cast throws ClassCastException unless the base task data is a TrackParameter. That
        // object is updated in place and returned with the genre's path, such as "new", or with an
        // empty string when no genre was found.
        TrackParameter trackParameter = (TrackParameter) super.getTaskData();
        trackParameter.setParameter(genre != null ? genre.getPath() : "");
        return trackParameter;
    }
}
