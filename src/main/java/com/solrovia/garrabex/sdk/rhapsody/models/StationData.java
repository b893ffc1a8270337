package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class StationData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mName;
    private String mType;
    private String mHref;
    private String mSummary;
    private String mDescription;
    private String mArtist;
    private String mAuthor;
    private String mSubType;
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

    public String getHref() {
        return mHref;
    }

    public void setHref(String href) {
        this.mHref = href;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String subType) {
        this.mSubType = subType;
    }

    public LinkData getLinkData() {
        return mLinkData;
    }

    public void setLinkData(LinkData linkData) {
        this.mLinkData = linkData;
    }
}
