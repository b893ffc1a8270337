package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Answer of the playback calls. Which parts are filled depends on the call: set source fills the
 * set-source data, skip the skip data, peek the peek data; all fill the current playback.
 */
public class PlaybackData implements Serializable {

    private CurrentPlayback mCurrentPlayback;
    private PeekTrackData mPeekTrackData;
    private SourceData mSetSourceData;
    private SourceData mSkipData;

    public CurrentPlayback getCurrentPlayback() { return mCurrentPlayback; }

    public PeekTrackData getPeekTrackData() { return mPeekTrackData; }

    public SourceData getSetSourceData() { return mSetSourceData; }

    public SourceData getSkipData() { return mSkipData; }

    public void setCurrentPlayback(CurrentPlayback currentPlayback) { mCurrentPlayback = currentPlayback; }

    public void setPeekTrackData(PeekTrackData peekTrackData) { mPeekTrackData = peekTrackData; }

    public void setSetSourceData(SourceData setSourceData) { mSetSourceData = setSourceData; }

    public void setSkipData(SourceData skipData) { mSkipData = skipData; }
}
