package com.solrovia.garrabex.sdk.tidal;

/**
 * One page of albums.
 */
public class AlbumResultSet extends PagedResultSet {
    private Album[] mAlbums;

    public Album[] getAlbums() {
        return mAlbums;
    }

    public void setAlbums(Album[] albums) {
        mAlbums = albums;
    }
}
