package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * One track of a curated playlist: the track and its entry id in the playlist.
 */
public class CuratedTracks implements Serializable
{
    private static final long serialVersionUID = 32292505585036L;

    private String mId;
    private int mTrackId;

    public CuratedTracks()
    {}

    public String getId()
    { return (mId); }

    public void setId(String id)
    { mId = id; }

    public int getTrackId()
    { return (mTrackId); }

    public void setTrackId(int trackId)
    { mTrackId = trackId; }

    public CuratedTracks(int trackId, String id)
    {
        mTrackId = trackId;
        mId = id;
    }
}
