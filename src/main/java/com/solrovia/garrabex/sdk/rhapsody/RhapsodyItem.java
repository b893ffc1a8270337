package com.solrovia.garrabex.sdk.rhapsody;

import java.io.Serializable;

/**
 * Common values of a catalog item: its id and name, and the container (album, playlist, station
 * ...) it was listed in. The album and artist getters answer "" here; items that have an album or
 * an artist override them.
 */
public class RhapsodyItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mName;
    private String mContainerId;
    private String mContainerName;
    private String mContentType;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAlbumId() {
        return "";
    }

    public String getAlbumName() {
        return "";
    }

    public String getArtistId() {
        return "";
    }

    public String getArtistName() {
        return "";
    }

    public String getContainerId() {
        return mContainerId;
    }

    public void setContainerId(String containerId) {
        mContainerId = containerId;
    }

    public String getContainerName() {
        return mContainerName;
    }

    public void setContainerName(String containerName) {
        mContainerName = containerName;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentTypeString(String contentType) {
        mContentType = contentType;
    }

    @Override
    public String toString() {
        return "RhapsodyItem{mId='" + mId + "', mName='" + mName + "', mContainerId='" + mContainerId
                + "', mContainerName='" + mContainerName + "', mContentType='" + mContentType + "'}";
    }
}
