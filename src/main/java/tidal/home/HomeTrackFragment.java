/*
 * Shows the home screen's track rows as a multi-section search screen. onCreate turns off the
 * options menu and picks, from the inherited tidalManager's genre list, the genre whose path is
 * "new". That genre supplies the header image, the container id and the parameter placed in the
 * task data. createWidget makes three track requests with one category and page window and packs
 * them into one result. Only the track section builds an intent; the other section builders return
 * null.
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
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.tidal.ui.widgets.TidalSearchResults;
import search2.MultiSectionSearchFragment;
import tidal.browse.TrackParameter;

public class HomeTrackFragment extends MultiSectionSearchFragment {
    /**
     * Null until onCreate finds a genre with path "new" (case ignored). Otherwise it stays null,
     * and every reader then returns an empty string.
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
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.home.track");
        return intent;
    }

    @Override
    protected Intent buildPlaylistSectionIntent() {
        return null;
    }

    @Override
    protected String getDataKey() {
        return "TidalHomeTrackFragment";
    }

    @Override
    protected PlayerContentType getContentSource() {
        return PlayerContentType.FEATURED;
    }

    @Override
    protected String getContainerId() {
        // This is the same value that getTaskData puts into the TrackParameter, so the container
        // id and the request parameter agree.
        return genre != null ? genre.getPath() : "";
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

    /**
     * Not an override. createWidget reads it, so a subclass can switch the category of all three
     * requests at once.
     */
    protected BrowseCategory getBrowseCategory(){
        return BrowseCategory.FEATURED;
    }

    @Override
    protected AbsMultiSectionFragment.ContentType getContentType() {
        return AbsMultiSectionFragment.ContentType.TYPE_HOME_TRACKS;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.home_track_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.home_track_success";
    }

    @Override
    protected Drawable getNavigationIcon() {
        TypedValue outValue = new TypedValue();
        requireContext().getTheme().resolveAttribute(AttrIds2.iconTint, outValue, true);
        // The tint attribute's resource id, not a resolved color, is passed on as the overlay.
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
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GenreResultSet genreResultSet = tidalManager.getGenres();

        // Set before the null check, so the menu stays off even when no genres are available.
        setHasOptionsMenu(false);
        if(genreResultSet == null || genreResultSet.getGenres() == null) {
            return;
        }

        // The "new" genre supplies the header image and the request path
        for (Genre genre : genreResultSet.getGenres()) {
            // The first genre whose path matches wins; the break stops the scan there.
            if (genre.getPath().equalsIgnoreCase("new")) {
                this.genre = genre;
                break;
            }
        }
    }

    @Override
    public TidalSearchResults createWidget(TidalApi api, int offset, int limit, Object param) throws TidalException {
        BrowseCategory category = getBrowseCategory();

        // All three calls use the same offset and limit, so offset 20 and limit 20 fetch the
        // second page of every row. The requests run in order, and a TidalException from any one
        // of them aborts the whole result.
        TrackResultSet newReleases = api.getTracks("new", category, offset, limit);
        TrackResultSet recommended = api.getTracks("recommended", category, offset, limit);
        TrackResultSet top = api.getTracks("top", category, offset, limit);

        TidalSearchResults results = new TidalSearchResults();
        // Row mapping: new goes to songs, recommended to popular tracks, and top to recent tracks.
        results.setSongs(newReleases);
        results.setPopularTracks(recommended);
        results.setRecentTracks(top);

        return results;
    }

    @Override
    protected Object getTaskData() {
        // The cast throws ClassCastException unless the base task data is a TrackParameter. The
        // same object is updated in place and returned with the genre's path, or with an empty
        // string when there is no genre.
        TrackParameter trackParameter = (TrackParameter) super.getTaskData();
        trackParameter.setParameter(genre != null ? genre.getPath() : "");
        return trackParameter;
    }
}
