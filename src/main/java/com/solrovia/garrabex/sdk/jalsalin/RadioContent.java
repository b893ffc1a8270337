package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * One seed item (artist, track or show) that a custom station was made from.
 */
public class RadioContent implements Serializable
{
    private static final long serialVersionUID = 24427713555331L;

    private long mId;
    private String mTitle;
    private String mType;

    public RadioContent()
    {}

    public long getId()
    { return (mId); }

    public void setId(long id)
    { mId = id; }

    public String getTitle()
    { return (mTitle); }

    public void setTitle(String title)
    { mTitle = title; }

    public String getType()
    { return (mType); }

    public void setType(String type)
    { mType = type; }
}
