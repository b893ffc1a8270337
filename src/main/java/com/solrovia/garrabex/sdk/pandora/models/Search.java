package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * One search hit: a station factory, artist, album or track.
 */
public class Search implements Serializable {

    private String mId;
    private String mName;
    private Art mArt;
    private Artist mArtist;
    private Artist[] mExampleArtistData;

    public String getId() { return mId; }

    public String getName() { return mName; }

    public Art getArt() { return mArt; }

    public Artist getArtist() { return mArtist; }

    public Artist[] getExampleArtistData() { return mExampleArtistData; }

    public void setId(String id) { mId = id; }

    public void setName(String name) { mName = name; }

    public void setArt(Art art) { mArt = art; }

    public void setArtist(Artist artist) { mArtist = artist; }

    public void setExampleArtistData(Artist[] exampleArtistData) { mExampleArtistData = exampleArtistData; }
}
