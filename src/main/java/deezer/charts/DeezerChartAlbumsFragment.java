/*
 * Supplies the album chart details to the shared albums list base class: a page of albums is
 * fetched from deezerManager starting at a given index, and fixed values are returned for the
 * trailing icon resource, the start and result action strings, and the data key.
 */
package deezer.charts;

import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.ResourceIdsSetTwo;

import app.deezer.browse.AbstractDeezerAlbumsFragment;

/**
 * Fragment responsible for displaying all Album charts within Charts module
 */
public class DeezerChartAlbumsFragment extends AbstractDeezerAlbumsFragment {

    @Override
    protected AlbumDataSet fetchAlbums(int startIndex) {
        // startIndex is passed through unchanged, so any paging arithmetic happens in the caller.
        return deezerManager.getAlbumPage(startIndex);
    }

    @Override
    protected int getTrailingIconRes() {
        return ResourceIdsSetTwo.chart_albums;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.charts_albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.charts_albums_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerChartAlbumsFragment";
    }

}
