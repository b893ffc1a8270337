package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * A track inside a playback answer.
 */
public class Track implements Serializable {

    private String mId;
    private String mName;
    private Artist mArtist;
    private Art mArt;

    public String getId() { return mId; }

    public String getName() { return mName; }

    public Artist getArtist() { return mArtist; }

    public Art getArt() { return mArt; }

    public void setId(String id) { mId = id; }

    public void setName(String name) { mName = name; }

    public void setArtist(Artist artist) { mArtist = artist; }

    public void setArt(Art art) { mArt = art; }
}
