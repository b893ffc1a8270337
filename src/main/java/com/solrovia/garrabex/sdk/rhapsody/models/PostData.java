package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class PostData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mName;
    private String mType;
    private String mSubType;
    private String mHref;
    private String mImage;
    private String mAuthor;
    private String mDate;
    private ContentData[] mContentData;
    private LinkData mLinkData;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String subType) {
        this.mSubType = subType;
    }

    public String getHref() {
        return mHref;
    }

    public void setHref(String href) {
        this.mHref = href;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public ContentData[] getContentData() {
        return mContentData;
    }

    public void setContentData(ContentData[] contentData) {
        this.mContentData = contentData;
    }

    public LinkData getLinkData() {
        return mLinkData;
    }

    public void setLinkData(LinkData linkData) {
        this.mLinkData = linkData;
    }
}
