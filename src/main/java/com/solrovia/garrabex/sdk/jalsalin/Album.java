package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * An album hit of a search.
 */
public class Album implements Serializable
{
    private static final long serialVersionUID = 32995297346377L;

    private int mAlbumId;
    private String mTitle;
    private int mArtistId;
    private String mArtistName;

    public Album()
    {}

    public int getAlbumId()
    { return (mAlbumId); }

    public void setAlbumId(int albumId)
    { mAlbumId = albumId; }

    public String getTitle()
    { return (mTitle); }

    public void setTitle(String title)
    { mTitle = title; }

    public int getArtistId()
    { return (mArtistId); }

    public void setArtistId(int artistId)
    { mArtistId = artistId; }

    public String getArtistName()
    { return (mArtistName); }

    public void setArtistName(String artistName)
    { mArtistName = artistName; }
}
