package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * An entry of the listener's collection or of a browse or search list: a station, a station
 * factory (id starting with SF), an artist, album or track. A header entry only titles a list.
 */
public class PandoraCollection implements Serializable {

    private String mId;
    private String mName;
    private String mStationFactoryId;
    private Art mArt;
    private Artist[] mExampleArtistData;
    private Curator mCuratorData;
    private boolean mIsEditable;
    private boolean mIsHeader;
    private boolean mAllowAddSeed;
    private int mSkippedTracks;

    public String getId() { return mId; }

    public String getName() { return mName; }

    public String getStationFactoryId() { return mStationFactoryId; }

    public Art getArt() { return mArt; }

    public Artist[] getExampleArtistData() { return mExampleArtistData; }

    public Curator getCuratorData() { return mCuratorData; }

    public boolean getIsEditable() { return mIsEditable; }

    public boolean getIsHeader() { return mIsHeader; }

    public boolean getAllowAddSeed() { return mAllowAddSeed; }

    public int getSkippedTracks() { return mSkippedTracks; }

    public void setId(String id) { mId = id; }

    public void setName(String name) { mName = name; }

    public void setStationFactoryId(String stationFactoryId) { mStationFactoryId = stationFactoryId; }

    public void setArt(Art art) { mArt = art; }

    public void setExampleArtistData(Artist[] exampleArtistData) { mExampleArtistData = exampleArtistData; }

    public void setCuratorData(Curator curatorData) { mCuratorData = curatorData; }

    public void setEditable(boolean editable) { mIsEditable = editable; }

    public void setHeader(boolean header) { mIsHeader = header; }

    public void setAllowAddSeed(boolean allowAddSeed) { mAllowAddSeed = allowAddSeed; }

    public void setSkippedTracks(int skippedTracks) { mSkippedTracks = skippedTracks; }
}
