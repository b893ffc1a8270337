package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Subscription type and entitlements of the user.
 */
public class Subscription implements Serializable
{
    private static final long serialVersionUID = 24973166150437L;

    private String mType;
    private String[] mEntilements;

    public Subscription()
    {}

    public String getType()
    { return (mType); }

    public void setType(String type)
    { mType = type; }

    public String[] getEntilements()
    { return (mEntilements); }

    public void setEntilements(String[] entilements)
    { mEntilements = entilements; }
}
