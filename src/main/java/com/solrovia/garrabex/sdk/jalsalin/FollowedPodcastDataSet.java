package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Podcasts the user follows.
 */
public class FollowedPodcastDataSet implements Serializable
{
    private static final long serialVersionUID = 16052191100574L;

    private Error[] mErrors;
    private Podcast[] mPodcasts;

    public FollowedPodcastDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public Podcast[] getPodcasts()
    { return (mPodcasts); }

    public void setPodcasts(Podcast[] podcasts)
    { mPodcasts = podcasts; }
}
