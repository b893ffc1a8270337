package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Answer part of set-source and skip calls: the source now playing and its current track.
 */
public class SourceData implements Serializable {

    private String mId;
    private CurrentPlayback mCurrentPlayback;

    public String getId() { return mId; }

    public CurrentPlayback getCurrentPlayback() { return mCurrentPlayback; }

    public void setId(String id) { mId = id; }

    public void setCurrentPlayback(CurrentPlayback currentPlayback) { mCurrentPlayback = currentPlayback; }
}
