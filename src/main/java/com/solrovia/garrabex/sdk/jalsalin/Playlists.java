package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A playlist hit of a search.
 */
public class Playlists implements Serializable
{
    private static final long serialVersionUID = 29357417751412L;

    private String mId;
    private String mUserId;
    private String mName;
    private String mDescription;
    private String mImageUrl;

    public Playlists()
    {}

    public String getId()
    { return (mId); }

    public void setId(String id)
    { mId = id; }

    public String getUserId()
    { return (mUserId); }

    public void setUserId(String userId)
    { mUserId = userId; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getDescription()
    { return (mDescription); }

    public void setDescription(String description)
    { mDescription = description; }

    public String getImageUrl()
    { return (mImageUrl); }

    public void setImageUrl(String imageUrl)
    { mImageUrl = imageUrl; }
}
