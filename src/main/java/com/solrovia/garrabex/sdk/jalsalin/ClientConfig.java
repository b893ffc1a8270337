package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Client settings of the subscription answer.
 */
public class ClientConfig implements Serializable
{
    private static final long serialVersionUID = 30060598193111L;

    private int mDefaultLiveMarketId;
    private int mDefaultLiveStateId;
    private String mDefaultZip;

    public ClientConfig()
    {}

    public int getDefaultLiveMarketId()
    { return (mDefaultLiveMarketId); }

    public void setDefaultLiveMarketId(int defaultLiveMarketId)
    { mDefaultLiveMarketId = defaultLiveMarketId; }

    public int getDefaultLiveStateId()
    { return (mDefaultLiveStateId); }

    public void setDefaultLiveStateId(int defaultLiveStateId)
    { mDefaultLiveStateId = defaultLiveStateId; }

    public String getDefaultZip()
    { return (mDefaultZip); }

    public void setDefaultZip(String defaultZip)
    { mDefaultZip = defaultZip; }
}
