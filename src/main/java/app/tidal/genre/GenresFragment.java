/*
 * Reuses the what's-new screen for a single genre. onCreate reads the Genre from the arguments
 * into the inherited genre field, and each section builder wraps that genre in an intent whose
 * action names the album, track or playlist screen. The subtitle, menu, content types and the
 * success and failure actions are fixed to the genre variant.
 */
package app.tidal.genre;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;

import app.tidal.whatsnew.TidalWhatsNewFragment;

/**
 * Fragment that shows the details of a genre. This is a wrapper around {@link TidalWhatsNewFragment} where we provide
 * the genre specific details.
 *
 */
public class GenresFragment extends TidalWhatsNewFragment {

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.genres_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.genres_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalGenresFragment";
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.tidal_genres;
    }

    @Override
    protected BrowseCategory getResultType() {
        return BrowseCategory.GENRE;
    }

    @Override
    protected Intent buildAlbumIntent() {
        Intent genreAlbumIntent = new Intent();
        // All three builders attach the same genre under the same key and differ only in the
        // action; GenreTracksFragment reads that key back in its onCreate.
        genreAlbumIntent.putExtra("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        genreAlbumIntent.setAction("com.solrovia.garrabex.tidal.genres_albums_fragment");
        return genreAlbumIntent;
    }

    @Override
    protected Intent buildTrackSectionIntent() {
        Intent genreTrackIntent = new Intent();
        genreTrackIntent.putExtra("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        genreTrackIntent.setAction("com.solrovia.garrabex.tidal.genres_tracks_fragment");
        return genreTrackIntent;
    }

    @Override
    protected Intent buildPlaylistSectionIntent() {
        Intent genrePlaylistIntent = new Intent();
        genrePlaylistIntent.putExtra("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        genrePlaylistIntent.setAction("com.solrovia.garrabex.tidal.genres_playlists_fragment");
        return genrePlaylistIntent;
    }

    @Override
    protected CharSequence getSubtitle() {
        Genre genre = this.genre;
        // A missing genre gives an empty subtitle.
        return genre != null ? genre.getName() : "";
    }

    @Override
    protected AbsMultiSectionFragment.ContentType getContentType() {
        // Two separate enums describe the content: the section type here and the player source
        // below.
        return AbsMultiSectionFragment.ContentType.TYPE_GENRE;
    }

    @Override
    protected PlayerContentType getContentSource() {
        return PlayerContentType.GENRE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, the inherited genre field keeps whatever value it already had.
            genre = (Genre) arguments.getSerializable("com.solrovia.garrabex.tidal.extra.genre_object");
        }
    }
}
