package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * A genre or mood; path is the id the browse calls take.
 */
public class Genre implements Serializable {
    private String mName;
    private String mPath;
    private String mImage;
    private boolean mHasTracks;
    private boolean mHasAlbums;
    private boolean mHasPlaylists;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public boolean isHasTracks() {
        return mHasTracks;
    }

    public void setHasTracks(boolean hasTracks) {
        mHasTracks = hasTracks;
    }

    public boolean isHasAlbums() {
        return mHasAlbums;
    }

    public void setHasAlbums(boolean hasAlbums) {
        mHasAlbums = hasAlbums;
    }

    public boolean isHasPlaylists() {
        return mHasPlaylists;
    }

    public void setHasPlaylists(boolean hasPlaylists) {
        mHasPlaylists = hasPlaylists;
    }
}
