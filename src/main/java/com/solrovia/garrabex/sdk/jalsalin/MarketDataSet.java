package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A live radio market: its id and city.
 */
public class MarketDataSet implements Serializable
{
    private static final long serialVersionUID = 5676196958922L;

    private int mMarketId;
    private String mCity;
    private String mCityId;
    private String mStateAbbreviation;

    public MarketDataSet()
    {}

    public int getMarketId()
    { return (mMarketId); }

    public void setMarketId(int marketId)
    { mMarketId = marketId; }

    public String getCity()
    { return (mCity); }

    public void setCity(String city)
    { mCity = city; }

    public String getCityId()
    { return (mCityId); }

    public void setCityId(String cityId)
    { mCityId = cityId; }

    public String getStateAbbreviation()
    { return (mStateAbbreviation); }

    public void setStateAbbreviation(String stateAbbreviation)
    { mStateAbbreviation = stateAbbreviation; }
}
