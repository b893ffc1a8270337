package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A live station with the tracks it played lately.
 */
public class LiveRadioStation implements Serializable
{
    private static final long serialVersionUID = 33637725714561L;

    private int mStationId;
    private String mName;
    private Track[] mTracks;

    public LiveRadioStation()
    {}

    public int getStationId()
    { return (mStationId); }

    public void setStationId(int stationId)
    { mStationId = stationId; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public Track[] getTracks()
    { return (mTracks); }

    public void setTracks(Track[] tracks)
    { mTracks = tracks; }
}
