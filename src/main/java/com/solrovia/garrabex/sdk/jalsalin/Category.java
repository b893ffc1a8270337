package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A podcast category.
 */
public class Category implements Serializable
{
    private static final long serialVersionUID = 33909338608633L;

    private int mCategoryId;
    private String mName;
    private String mImageUrl;

    public Category()
    {}

    public int getCategoryId()
    { return (mCategoryId); }

    public void setCategoryId(int categoryId)
    { mCategoryId = categoryId; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getImageUrl()
    { return (mImageUrl); }

    public void setImageUrl(String imageUrl)
    { mImageUrl = imageUrl; }
}
