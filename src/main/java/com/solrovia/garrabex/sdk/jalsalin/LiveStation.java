package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A live radio station with its stream URLs.
 */
public class LiveStation implements Serializable
{
    private static final long serialVersionUID = 10162203449475L;

    private int mId;
    private String mName;
    private String mDescription;
    private String mBand;
    private String mCallLetters;
    private String mSecureRtmpStream;
    private String mShoutcastStream;
    private String mHlsStream;
    private String mPlsStream;
    private String mNowPlayingUrl;
    private MarketDataSet[] mMarkets;
    private int[] mGenreIds;
    private boolean mScanEnabled;

    public LiveStation()
    {}

    public int getId()
    { return (mId); }

    public void setId(int id)
    { mId = id; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getDescription()
    { return (mDescription); }

    public void setDescription(String description)
    { mDescription = description; }

    public String getBand()
    { return (mBand); }

    public void setBand(String band)
    { mBand = band; }

    public String getCallLetters()
    { return (mCallLetters); }

    public void setCallLetters(String callLetters)
    { mCallLetters = callLetters; }

    public String getSecureRtmpStream()
    { return (mSecureRtmpStream); }

    public void setSecureRtmpStream(String secureRtmpStream)
    { mSecureRtmpStream = secureRtmpStream; }

    public String getShoutcastStream()
    { return (mShoutcastStream); }

    public void setShoutcastStream(String shoutcastStream)
    { mShoutcastStream = shoutcastStream; }

    public String getHlsStream()
    { return (mHlsStream); }

    public void setHlsStream(String hlsStream)
    { mHlsStream = hlsStream; }

    public String getPlsStream()
    { return (mPlsStream); }

    public void setPlsStream(String plsStream)
    { mPlsStream = plsStream; }

    public String getNowPlayingUrl()
    { return (mNowPlayingUrl); }

    public void setNowPlayingUrl(String nowPlayingUrl)
    { mNowPlayingUrl = nowPlayingUrl; }

    public MarketDataSet[] getMarkets()
    { return (mMarkets); }

    public void setMarkets(MarketDataSet[] markets)
    { mMarkets = markets; }

    public int[] getGenreIds()
    { return (mGenreIds); }

    public void setGenreIds(int[] genreIds)
    { mGenreIds = genreIds; }

    public boolean isScanEnabled()
    { return (mScanEnabled); }

    public void setScanEnabled(boolean scanEnabled)
    { mScanEnabled = scanEnabled; }
}
