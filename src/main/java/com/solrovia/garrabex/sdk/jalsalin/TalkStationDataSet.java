package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Talk stations of one response.
 */
public class TalkStationDataSet implements Serializable
{
    private static final long serialVersionUID = 13307607545702L;

    private Error[] mErrors;
    private TalkStation[] mTalkStations;

    public TalkStationDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public TalkStation[] getTalkStations()
    { return (mTalkStations); }

    public void setTalkStations(TalkStation[] talkStations)
    { mTalkStations = talkStations; }
}
