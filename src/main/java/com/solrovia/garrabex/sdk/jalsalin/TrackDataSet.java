package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Tracks of one response.
 */
public class TrackDataSet implements Serializable
{
    private static final long serialVersionUID = 31031223093986L;

    private Error[] mErrors;
    private Track[] mTracks;

    public TrackDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public Track[] getTracks()
    { return (mTracks); }

    public void setTracks(Track[] tracks)
    { mTracks = tracks; }
}
