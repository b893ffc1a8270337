package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class Album implements Serializable {

    private static final long serialVersionUID = 1L;

    private String albumName;
    private String albumUri;

    public String getAlbumName() {
        return this.albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumUri() {
        return this.albumUri;
    }

    public void setAlbumUri(String albumUri) {
        this.albumUri = albumUri;
    }
}
