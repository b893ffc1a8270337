package com.solrovia.garrabex.sdk.tidal;

/**
 * One page of artists.
 */
public class ArtistResultSet extends PagedResultSet {
    private Artist[] mArtists;

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        mArtists = artists;
    }
}
