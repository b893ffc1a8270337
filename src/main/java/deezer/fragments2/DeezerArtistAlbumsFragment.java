package deezer.fragments2;

import android.os.Bundle;

import app.deezer.browse.AbstractDeezerAlbumsFragment;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;

/**
 * This class is used to view all albums by an artist.
 */
public class DeezerArtistAlbumsFragment extends AbstractDeezerAlbumsFragment {

    /**
     * Defaults to 0 when no arguments or no artist id extra were supplied; fetchAlbums passes the
     * value on unchanged.
     */
    private long artistId;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            // Read after super.onCreate has run; a missing extra leaves artistId at 0.
            artistId = args.getLong("com.solrovia.garrabex.deezer.extra.artist_id", 0);
        }
    }

    @Override
    protected AlbumDataSet fetchAlbums(int limit) {
        // Requests at most limit albums for the artist id read in onCreate.
        return deezerManager.getAlbumsByArtistId(artistId, limit);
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
    protected CharSequence getSubtitle() {
        return artistName;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.artist_albums_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.artist_albums_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerArtistAlbumsFragment";
    }

    @Override
    protected int getTrailingIconRes() {
        return ResourceIdsSetTwo.artistAlbums;
    }
}
