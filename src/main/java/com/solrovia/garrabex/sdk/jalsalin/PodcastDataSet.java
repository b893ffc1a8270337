package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Podcasts of one category.
 */
public class PodcastDataSet implements Serializable
{
    private static final long serialVersionUID = 8434952063191L;

    private Error[] mErrors;
    private Podcast[] mPodcasts;
    private int mPodcastsCount;
    private int mCategoryId;
    private String mCategoryName;

    public PodcastDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public Podcast[] getPodcasts()
    { return (mPodcasts); }

    public void setPodcasts(Podcast[] podcasts)
    { mPodcasts = podcasts; }

    public int getPodcastsCount()
    { return (mPodcastsCount); }

    public void setPodcastsCount(int podcastsCount)
    { mPodcastsCount = podcastsCount; }

    public int getCategoryId()
    { return (mCategoryId); }

    public void setCategoryId(int categoryId)
    { mCategoryId = categoryId; }

    public String getCategoryName()
    { return (mCategoryName); }

    public void setCategoryName(String categoryName)
    { mCategoryName = categoryName; }

    public void setPodcast(Podcast[] podcasts)
    { mPodcasts = podcasts; }
}
