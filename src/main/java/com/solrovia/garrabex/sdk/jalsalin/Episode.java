package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A podcast episode.
 */
public class Episode implements Serializable
{
    private static final long serialVersionUID = 2403470016602L;

    private int mEpisodeId;
    private int mPodcastId;
    private String mTitle;
    private String mDescription;
    private long mStartDate;
    private int mDuration;

    public Episode()
    {}

    public int getEpisodeId()
    { return (mEpisodeId); }

    public void setEpisodeId(int episodeId)
    { mEpisodeId = episodeId; }

    public int getPodcastId()
    { return (mPodcastId); }

    public void setPodcastId(int podcastId)
    { mPodcastId = podcastId; }

    public String getTitle()
    { return (mTitle); }

    public void setTitle(String title)
    { mTitle = title; }

    public String getDescription()
    { return (mDescription); }

    public void setDescription(String description)
    { mDescription = description; }

    public long getStartDate()
    { return (mStartDate); }

    public void setStartDate(long startDate)
    { mStartDate = startDate; }

    public int getDuration()
    { return (mDuration); }

    public void setDuration(int duration)
    { mDuration = duration; }
}
