package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A keyword hit of a search.
 */
public class Keywords implements Serializable
{
    private static final long serialVersionUID = 11048992288888L;

    private long mId;
    private String mName;
    private String mContentType;
    private String mImageUrl;

    public Keywords()
    {}

    public long getId()
    { return (mId); }

    public void setId(long id)
    { mId = id; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getContentType()
    { return (mContentType); }

    public void setContentType(String contentType)
    { mContentType = contentType; }

    public String getImageUrl()
    { return (mImageUrl); }

    public void setImageUrl(String imageUrl)
    { mImageUrl = imageUrl; }
}
