package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * An artist hit of a search or an artist page.
 */
public class Artist implements Serializable
{
    private static final long serialVersionUID = 924602048575L;

    private int mArtistId;
    private String mArtistName;
    private String mLink;

    public Artist()
    {}

    public int getArtistId()
    { return (mArtistId); }

    public void setArtistId(int artistId)
    { mArtistId = artistId; }

    public String getArtistName()
    { return (mArtistName); }

    public void setArtistName(String artistName)
    { mArtistName = artistName; }

    public String getLink()
    { return (mLink); }

    public void setLink(String link)
    { mLink = link; }
}
