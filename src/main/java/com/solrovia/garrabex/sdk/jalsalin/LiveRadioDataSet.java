package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Live radio data of one station.
 */
public class LiveRadioDataSet implements Serializable
{
    private static final long serialVersionUID = 31618247414034L;

    private Error[] mErrors;
    private LiveRadioStation[] mLiveRadioStations;

    public LiveRadioDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public LiveRadioStation[] getLiveRadioStations()
    { return (mLiveRadioStations); }

    public void setLiveRadioStations(LiveRadioStation[] liveRadioStations)
    { mLiveRadioStations = liveRadioStations; }
}
