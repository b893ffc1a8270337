package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * One recommendation of the For You list.
 */
public class ForYou implements Serializable
{
    private static final long serialVersionUID = 2648952356723L;

    private long mContentId;
    private String mType;
    private String mSubType;
    private String mName;
    private String mLabel;
    private String mSubLabel;
    private String mDescription;
    private String mImagePath;
    private String mPlaylistId;
    private String mReportingKey;
    private long mOwnerId;
    private String mSimilarArtistsName;
    private String mBand;
    private String mCallLetters;
    private String mSecureRtmpStream;
    private String mShoutcastStream;
    private String mHlsStream;
    private String mPlsStream;
    private boolean mRecentlyPlayed;
    private CustomRadioInfo mCustomRadioInfo;

    public ForYou()
    {}

    public long getContentId()
    { return (mContentId); }

    public void setContentId(long contentId)
    { mContentId = contentId; }

    public String getType()
    { return (mType); }

    public void setType(String type)
    { mType = type; }

    public String getSubType()
    { return (mSubType); }

    public void setSubType(String subType)
    { mSubType = subType; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getLabel()
    { return (mLabel); }

    public void setLabel(String label)
    { mLabel = label; }

    public String getSubLabel()
    { return (mSubLabel); }

    public void setSubLabel(String subLabel)
    { mSubLabel = subLabel; }

    public String getDescription()
    { return (mDescription); }

    public void setDescription(String description)
    { mDescription = description; }

    public String getImagePath()
    { return (mImagePath); }

    public void setImagePath(String imagePath)
    { mImagePath = imagePath; }

    public String getPlaylistId()
    { return (mPlaylistId); }

    public void setPlaylistId(String playlistId)
    { mPlaylistId = playlistId; }

    public String getReportingKey()
    { return (mReportingKey); }

    public void setReportingKey(String reportingKey)
    { mReportingKey = reportingKey; }

    public long getOwnerId()
    { return (mOwnerId); }

    public void setOwnerId(long ownerId)
    { mOwnerId = ownerId; }

    public String getSimilarArtistsName()
    { return (mSimilarArtistsName); }

    public void setSimilarArtistsName(String similarArtistsName)
    { mSimilarArtistsName = similarArtistsName; }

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

    public boolean isRecentlyPlayed()
    { return (mRecentlyPlayed); }

    public void setIsRecentlyPlayed(boolean isRecentlyPlayed)
    { mRecentlyPlayed = isRecentlyPlayed; }

    public CustomRadioInfo getCustomRadioInfo()
    { return (mCustomRadioInfo); }

    public void setCustomRadioInfo(CustomRadioInfo customRadioInfo)
    { mCustomRadioInfo = customRadioInfo; }
}
