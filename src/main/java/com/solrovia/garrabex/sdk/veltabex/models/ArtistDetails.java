package com.solrovia.garrabex.sdk.veltabex.models;

/**
 * An artist with one page of the artist's albums
 */
public class ArtistDetails extends Artist {

    private AlbumDataSet albums;

    public AlbumDataSet getAlbumDataSet() {
        return albums;
    }

    public void setAlbumDataSet(AlbumDataSet albums) {
        this.albums = albums;
    }
}
