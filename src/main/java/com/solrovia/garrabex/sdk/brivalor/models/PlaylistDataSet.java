package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class PlaylistDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Playlist[] mPlaylists;
    private Paging mPaging;
    private Summary mSummary;

    public Playlist[] getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(Playlist[] playlists) {
        mPlaylists = playlists;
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
