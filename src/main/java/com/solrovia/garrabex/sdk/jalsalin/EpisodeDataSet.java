package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Episodes of one podcast page.
 */
public class EpisodeDataSet implements Serializable
{
    private static final long serialVersionUID = 3218838939220L;

    private Error[] mErrors;
    private Episode[] mEpisodes;
    private Meta mMeta;
    private Link mLink;

    public EpisodeDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public Episode[] getEpisodes()
    { return (mEpisodes); }

    public void setEpisodes(Episode[] episodes)
    { mEpisodes = episodes; }

    public Meta getMeta()
    { return (mMeta); }

    public void setMeta(Meta meta)
    { mMeta = meta; }

    public Link getLink()
    { return (mLink); }

    public void setLink(Link link)
    { mLink = link; }

    public void setEpisode(Episode[] episodes)
    { mEpisodes = episodes; }
}
