package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A custom (artist, track or talk) station of a search or favourites list.
 */
public class CustomRadio implements Serializable
{
    private static final long serialVersionUID = 33384925220646L;

    private String mRadioStationID;
    private String mRadioStationName;
    private int mTrackSeed;
    private int mArtistSeed;
    private String mStationType;
    private int mFeaturedStationId;

    public CustomRadio()
    {}

    public String getRadioStationID()
    { return (mRadioStationID); }

    public void setRadioStationID(String radioStationID)
    { mRadioStationID = radioStationID; }

    public String getRadioStationName()
    { return (mRadioStationName); }

    public void setRadioStationName(String radioStationName)
    { mRadioStationName = radioStationName; }

    public int getTrackSeed()
    { return (mTrackSeed); }

    public void setTrackSeed(int trackSeed)
    { mTrackSeed = trackSeed; }

    public int getArtistSeed()
    { return (mArtistSeed); }

    public void setArtistSeed(int artistSeed)
    { mArtistSeed = artistSeed; }

    public String getStationType()
    { return (mStationType); }

    public void setStationType(String stationType)
    { mStationType = stationType; }

    public int getFeaturedStationId()
    { return (mFeaturedStationId); }

    public void setFeaturedStationId(int featuredStationId)
    { mFeaturedStationId = featuredStationId; }
}
