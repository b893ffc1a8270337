package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A live or featured station hit of a search.
 */
public class Station implements Serializable
{
    private static final long serialVersionUID = 10697598803715L;

    private int mStationId;
    private String mName;
    private String mDescription;
    private String mStationType;

    public Station()
    {}

    public int getStationId()
    { return (mStationId); }

    public void setStationId(int stationId)
    { mStationId = stationId; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getDescription()
    { return (mDescription); }

    public void setDescription(String description)
    { mDescription = description; }

    public String getStationType()
    { return (mStationType); }

    public void setStationType(String stationType)
    { mStationType = stationType; }
}
