package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Ids of stations recommended after a live station.
 */
public class LiveRadioStationRecommendation implements Serializable
{
    private static final long serialVersionUID = 29787405062589L;

    private Error[] mErrors;
    private int[] mLiveRadioStationRecs;

    public LiveRadioStationRecommendation()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public int[] getLiveRadioStationRecs()
    { return (mLiveRadioStationRecs); }

    public void setLiveRadioStationRecs(int[] liveRadioStationRecs)
    { mLiveRadioStationRecs = liveRadioStationRecs; }
}
