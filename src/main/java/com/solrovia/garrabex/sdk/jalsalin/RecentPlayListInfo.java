package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Recently played stations.
 */
public class RecentPlayListInfo implements Serializable
{
    private static final long serialVersionUID = 17275206766304L;

    private Error[] mErrors;
    private CustomRadioInfo[] mHits;

    public RecentPlayListInfo()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public CustomRadioInfo[] getHits()
    { return (mHits); }

    public void setHits(CustomRadioInfo[] hits)
    { mHits = hits; }
}
