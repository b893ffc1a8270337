package app.tidal.whatsnew;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.tidal.ui.widgets.TidalSearchResults;

import search2.MultiSectionSearchFragment;

/**
 * What's New page: the playlist, album and track sections of one browse section (the first
 * featured genre unless a subclass sets another), each header opening the full listing.
 */
public class TidalWhatsNewFragment extends MultiSectionSearchFragment {

    protected Genre genre;

    /**
     * The browse category the sections are listed under.
     */
    protected BrowseCategory getResultType() {
        return BrowseCategory.FEATURED;
    }

    /**
     * The section shown when no genre is given: the first one of the featured genres.
     */
    protected Genre getDefaultGenre() {
        GenreResultSet genres = TidalApi.getInstance().getGenreResultSet();
        return genres != null && genres.getGenres() != null && genres.getGenres().length > 0 ? genres.getGenres()[0] : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genre = getDefaultGenre();
    }

    @Override
    public TidalSearchResults createWidget(TidalApi tidalApi, int offset, int limit, Object parameter) throws TidalException {
        TidalSearchResults results = new TidalSearchResults();
        if (genre != null) {
            String path = genre.getPath();
            if (genre.isHasPlaylists()) {
                results.setPlaylists(tidalApi.getPlaylists(path, getResultType(), offset, limit));
            }
            if (genre.isHasAlbums()) {
                results.setAlbums(tidalApi.getAlbums(path, getResultType(), offset, limit));
            }
            if (genre.isHasTracks()) {
                results.setTracks(tidalApi.getTracks(path, getResultType(), offset, limit));
            }
        }
        return results;
    }

    @Override
    protected String getContainerId() {
        return genre != null && genre.getPath() != null ? genre.getPath() : "";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.whats_new_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.whats_new_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalWhatsNewFragment";
    }

    @Override
    protected int getMenuResourceId() {
        return ResourceIdsSetTwo.defaultMenu;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(R.string.tidal_whats_new);
    }

    @Override
    protected AbsMultiSectionFragment.ContentType getContentType() {
        return AbsMultiSectionFragment.ContentType.TYPE_WHATS_NEW;
    }

    @Override
    protected PlayerContentType getContentSource() {
        return PlayerContentType.FEATURED;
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
    protected Intent buildAlbumIntent() {
        return new Intent("com.solrovia.garrabex.tidal.whats_new_albums_fragment");
    }

    @Override
    protected Intent buildTrackSectionIntent() {
        return new Intent("com.solrovia.garrabex.tidal.whats_new_tracks_fragment");
    }

    @Override
    protected Intent buildPlaylistSectionIntent() {
        return new Intent("com.solrovia.garrabex.tidal.whats_new_playlists_fragment");
    }

    @Override
    protected Intent buildArtistSectionIntent() {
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
}
