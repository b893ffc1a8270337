package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class ArtistDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Artist[] mArtists;
    private Paging mPaging;
    private Summary mSummary;

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        mArtists = artists;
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
