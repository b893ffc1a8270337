package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A curated or user playlist with its tracks.
 */
public class CuratedPlaylists extends Playlists implements Serializable
{
    private static final long serialVersionUID = 30100675610672L;

    private String mType;
    private String mReportingKey;
    private boolean mWriteable;
    private int[] mTrackIds;
    private CuratedTracks[] mCuratedTracks;
    private int mCuratedTracksCount;

    public CuratedPlaylists()
    {}

    public String getType()
    { return (mType); }

    public void setType(String type)
    { mType = type; }

    public String getReportingKey()
    { return (mReportingKey); }

    public void setReportingKey(String reportingKey)
    { mReportingKey = reportingKey; }

    public boolean isWriteable()
    { return (mWriteable); }

    public void setWriteable(boolean writeable)
    { mWriteable = writeable; }

    public int[] getTrackIds()
    { return (mTrackIds); }

    public void setTrackIds(int[] trackIds)
    { mTrackIds = trackIds; }

    public CuratedTracks[] getCuratedTracks()
    { return (mCuratedTracks); }

    public void setCuratedTracks(CuratedTracks[] curatedTracks)
    { mCuratedTracks = curatedTracks; }

    public int getCuratedTracksCount()
    { return (mCuratedTracksCount); }

    public void setCuratedTracksCount(int curatedTracksCount)
    { mCuratedTracksCount = curatedTracksCount; }
}
