package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class TrackDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Track[] mTracks;
    private Image[] mAlbumArtImages;
    private Paging mPaging;
    private Summary mSummary;

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }

    public Image[] getAlbumArtImages() {
        return mAlbumArtImages;
    }

    public void setAlbumArtImages(Image[] albumArtImages) {
        mAlbumArtImages = albumArtImages;
    }

    public Paging getPaging() {
        return mPaging;
    }

    public void setPaging(Paging paging) {
        mPaging = paging;
    }

    public Summary getSummary() {
        return mSummary;
    }

    public void setSummary(Summary summary) {
        mSummary = summary;
    }
}
