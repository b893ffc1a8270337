package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * One search term the user entered, as the local cache keeps it: the term and when it was last
 * searched.
 */
public class ChannelRole implements Serializable
{
    private static final long serialVersionUID = 7302119856224713303L;

    private final String mName;
    private final long mTime;

    public ChannelRole(String name, long time)
    {
        mName = name;
        mTime = time;
    }

    public String getName()
    { return (mName); }

    public long getTime()
    { return (mTime); }
}
