package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * A Veltabex artist
 */
public class Artist implements Serializable {

    private String id;
    private String name;
    private String picture;
    private int albumsCount;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtistName() {
        return name;
    }

    public String getAlbumArtURI() {
        return picture;
    }

    public int getAlbumsCount() {
        return albumsCount;
    }
}
