package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A city with live stations.
 */
public class City implements Serializable
{
    private static final long serialVersionUID = 18787930716246L;

    private String mCityId;
    private String mName;
    private String mStateId;

    public City()
    {}

    public String getCityId()
    { return (mCityId); }

    public void setCityId(String cityId)
    { mCityId = cityId; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getStateId()
    { return (mStateId); }

    public void setStateId(String stateId)
    { mStateId = stateId; }
}
