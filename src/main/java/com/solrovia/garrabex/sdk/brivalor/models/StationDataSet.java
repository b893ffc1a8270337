package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class StationDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Station[] mStations;
    private Paging mPaging;
    private Summary mSummary;

    public Station[] getStations() {
        return mStations;
    }

    public void setStations(Station[] stations) {
        mStations = stations;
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
