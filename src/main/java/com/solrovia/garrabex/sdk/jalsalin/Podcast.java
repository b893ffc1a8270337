package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A podcast (talk show).
 */
public class Podcast implements Serializable
{
    private static final long serialVersionUID = 3232845725903L;

    private int mPodcastId;
    private String mTitle;
    private String mSubtitle;
    private String mDescription;
    private String mImage;

    public Podcast()
    {}

    public int getPodcastId()
    { return (mPodcastId); }

    public void setPodcastId(int podcastId)
    { mPodcastId = podcastId; }

    public String getTitle()
    { return (mTitle); }

    public void setTitle(String title)
    { mTitle = title; }

    public String getSubtitle()
    { return (mSubtitle); }

    public void setSubtitle(String subtitle)
    { mSubtitle = subtitle; }

    public String getDescription()
    { return (mDescription); }

    public void setDescription(String description)
    { mDescription = description; }

    public String getImage()
    { return (mImage); }

    public void setImage(String image)
    { mImage = image; }
}
