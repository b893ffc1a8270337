package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Live stations of one page.
 */
public class LiveStationDataSet implements Serializable
{
    private static final long serialVersionUID = 9057750101465L;

    private Error[] mErrors;
    private LiveStation[] mLivestations;
    private Meta mMeta;

    public LiveStationDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public LiveStation[] getLivestations()
    { return (mLivestations); }

    public void setLivestations(LiveStation[] livestations)
    { mLivestations = livestations; }

    public Meta getMeta()
    { return (mMeta); }

    public void setMeta(Meta meta)
    { mMeta = meta; }

    public void setLiveStation(LiveStation[] livestations)
    { mLivestations = livestations; }
}
