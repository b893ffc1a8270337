package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A track.
 */
public class Track implements Serializable
{
    private static final long serialVersionUID = 3073834241086L;

    private int mTrackId;
    private String mTitle;
    private String mArtist;
    private String mArtistName;
    private String mAlbum;
    private String mImagePath;
    private boolean mVotingEnabled;

    public Track()
    {}

    public int getTrackId()
    { return (mTrackId); }

    public void setTrackId(int trackId)
    { mTrackId = trackId; }

    public String getTitle()
    { return (mTitle); }

    public void setTitle(String title)
    { mTitle = title; }

    public String getArtist()
    { return (mArtist); }

    public void setArtist(String artist)
    { mArtist = artist; }

    public String getArtistName()
    { return (mArtistName); }

    public void setArtistName(String artistName)
    { mArtistName = artistName; }

    public String getAlbum()
    { return (mAlbum); }

    public void setAlbum(String album)
    { mAlbum = album; }

    public String getImagePath()
    { return (mImagePath); }

    public void setImagePath(String imagePath)
    { mImagePath = imagePath; }

    public boolean isVotingEnabled()
    { return (mVotingEnabled); }

    public void setVotingEnabled(boolean votingEnabled)
    { mVotingEnabled = votingEnabled; }
}
