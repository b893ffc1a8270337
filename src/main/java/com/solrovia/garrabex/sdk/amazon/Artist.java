package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class Artist implements Serializable {

    private static final long serialVersionUID = 1L;

    private String artistName;
    private String artistUri;

    public String getArtistName() {
        return this.artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getArtistUri() {
        return this.artistUri;
    }

    public void setArtistUri(String artistUri) {
        this.artistUri = artistUri;
    }
}
