package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * The track or episode of one stream item.
 */
public class ItemContent implements Serializable
{
    private static final long serialVersionUID = 26595669684850L;

    private int mId;
    private String mUniqueId;
    private String mTitle;
    private String mArtistName;
    private String mAlbumName;
    private int mDuration;
    private String mImagePath;

    public ItemContent()
    {}

    public int getId()
    { return (mId); }

    public void setId(int id)
    { mId = id; }

    public String getUniqueId()
    { return (mUniqueId); }

    public void setUniqueId(String uniqueId)
    { mUniqueId = uniqueId; }

    public String getTitle()
    { return (mTitle); }

    public void setTitle(String title)
    { mTitle = title; }

    public String getArtistName()
    { return (mArtistName); }

    public void setArtistName(String artistName)
    { mArtistName = artistName; }

    public String getAlbumName()
    { return (mAlbumName); }

    public void setAlbumName(String albumName)
    { mAlbumName = albumName; }

    public int getDuration()
    { return (mDuration); }

    public void setDuration(int duration)
    { mDuration = duration; }

    public String getImagePath()
    { return (mImagePath); }

    public void setImagePath(String imagePath)
    { mImagePath = imagePath; }
}
