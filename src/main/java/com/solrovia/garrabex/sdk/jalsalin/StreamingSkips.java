package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Skips left this hour and this day.
 */
public class StreamingSkips implements Serializable
{
    private static final long serialVersionUID = 24592598079389L;

    private int mHourSkipsRemaining;
    private int mDaySkipsRemaining;

    public StreamingSkips()
    {}

    public int getHourSkipsRemaining()
    { return (mHourSkipsRemaining); }

    public void setHourSkipsRemaining(int hourSkipsRemaining)
    { mHourSkipsRemaining = hourSkipsRemaining; }

    public int getDaySkipsRemaining()
    { return (mDaySkipsRemaining); }

    public void setDaySkipsRemaining(int daySkipsRemaining)
    { mDaySkipsRemaining = daySkipsRemaining; }
}
