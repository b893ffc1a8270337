package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class AlbumDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Album[] mAlbums;
    private Paging mPaging;
    private Summary mSummary;

    public Album[] getAlbums() {
        return mAlbums;
    }

    public void setAlbums(Album[] albums) {
        mAlbums = albums;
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
