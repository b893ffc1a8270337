/*
 * Supplies the artist chart details to the shared artists list base class: a page of artists is
 * fetched from deezerManager starting at a given index, and fixed values are returned for the
 * start and result action strings and the data key.
 */
package deezer.charts;

import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;

import app.deezer.browse.AbstractDeezerArtistsFragment;

/**
 * Fragment responsible for displaying all Artist charts within Charts module
 */
public class DeezerChartArtistsFragment extends AbstractDeezerArtistsFragment {

    @Override
    protected ArtistDataSet fetchArtists(int startIndex) {
        // startIndex is forwarded as is to the manager's artist page call.
        return deezerManager.getArtistPage(startIndex);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.charts_artists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.charts_artists_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerChartArtistsFragment";
    }

}
