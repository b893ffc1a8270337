package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * One favourite station.
 */
public class FavoriteStation implements Serializable
{
    private static final long serialVersionUID = 3956418131094L;

    private String mId;
    private String mName;
    private String mType;

    public FavoriteStation()
    {}

    public String getId()
    { return (mId); }

    public void setId(String id)
    { mId = id; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getType()
    { return (mType); }

    public void setType(String type)
    { mType = type; }
}
