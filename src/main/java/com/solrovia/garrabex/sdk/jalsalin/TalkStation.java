package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A custom talk station (a podcast with its episodes).
 */
public class TalkStation implements Serializable
{
    private static final long serialVersionUID = 13815041987926L;

    private String mTalkStationId;
    private String mName;
    private int mSeedShow;
    private int mStartEpisodeId;
    private EpisodeDataSet mEpisodeDataSet;

    public TalkStation()
    {}

    public String getTalkStationId()
    { return (mTalkStationId); }

    public void setTalkStationId(String talkStationId)
    { mTalkStationId = talkStationId; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public int getSeedShow()
    { return (mSeedShow); }

    public void setSeedShow(int seedShow)
    { mSeedShow = seedShow; }

    public int getStartEpisodeId()
    { return (mStartEpisodeId); }

    public void setStartEpisodeId(int startEpisodeId)
    { mStartEpisodeId = startEpisodeId; }

    public EpisodeDataSet getEpisodeDataSet()
    { return (mEpisodeDataSet); }

    public void setEpisodeDataSet(EpisodeDataSet episodeDataSet)
    { mEpisodeDataSet = episodeDataSet; }
}
