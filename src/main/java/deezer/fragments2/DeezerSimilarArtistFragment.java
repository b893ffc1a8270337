/*
 * Shows a list of artists loaded for one artist. The artist id and name are read from the fragment
 * arguments in onCreate. fetchArtists passes that id and the base class's limit to deezerManager,
 * and the subtitle puts the name into a formatted string resource.
 */
package deezer.fragments2;

import android.os.Bundle;

import app.deezer.browse.AbstractDeezerArtistsFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;

/**
 * This class is used to view similar artists.
 */
public class DeezerSimilarArtistFragment extends AbstractDeezerArtistsFragment {
    private long artistId;
    private String artistName;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            // If the id extra is missing, artistId stays 0, and that 0 is sent with the request.
            artistId = args.getLong("com.solrovia.garrabex.deezer.extra.artist_id", 0);
            // artistName stays null when there are no arguments or no name extra; getSubtitle then
            // passes null to String.format.
            artistName = args.getString("com.solrovia.garrabex.deezer.extra.artist_name");
        }
    }

    @Override
    protected ArtistDataSet fetchArtists(int limit) {
        // Uses the artistId set in onCreate, so this must not be called before onCreate runs.
        return deezerManager.loadArtistDataSetById(artistId, limit);
    }

    @Override
    protected CharSequence getSubtitle() {
        return String.format(getString(StringResourceIds.similarArtistsTitle), artistName);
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
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.similar_artist_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.similar_artist_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerSimilarArtistFragment";
    }
}
