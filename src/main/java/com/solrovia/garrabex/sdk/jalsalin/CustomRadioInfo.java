package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A custom station as the user has it: seed, favourite state and the votes given to its tracks.
 */
public class CustomRadioInfo implements Serializable
{
    private static final long serialVersionUID = 30377347700436L;

    private String mId;
    private String mName;
    private String mStationType;
    private String mPlaylistId;
    private String mOwnerId;
    private int mSeedArtistId;
    private int mTrackSeed;
    private String mImageUrl;
    private long mLastPlayedDate;
    private boolean mFavorite;
    private RadioContent[] mContent;
    private long[] mThumbsUpTracks;
    private long[] mThumbsDownTracks;
    private transient StartReason mStartStreamReason;

    public CustomRadioInfo()
    {}

    public String getId()
    { return (mId); }

    public void setId(String id)
    { mId = id; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }

    public String getStationType()
    { return (mStationType); }

    public void setStationType(String stationType)
    { mStationType = stationType; }

    public String getPlaylistId()
    { return (mPlaylistId); }

    public void setPlaylistId(String playlistId)
    { mPlaylistId = playlistId; }

    public String getOwnerId()
    { return (mOwnerId); }

    public void setOwnerId(String ownerId)
    { mOwnerId = ownerId; }

    public int getSeedArtistId()
    { return (mSeedArtistId); }

    public void setSeedArtistId(int seedArtistId)
    { mSeedArtistId = seedArtistId; }

    public int getTrackSeed()
    { return (mTrackSeed); }

    public void setTrackSeed(int trackSeed)
    { mTrackSeed = trackSeed; }

    public String getImageUrl()
    { return (mImageUrl); }

    public void setImageUrl(String imageUrl)
    { mImageUrl = imageUrl; }

    public long getLastPlayedDate()
    { return (mLastPlayedDate); }

    public void setLastPlayedDate(long lastPlayedDate)
    { mLastPlayedDate = lastPlayedDate; }

    public boolean isFavorite()
    { return (mFavorite); }

    public void setFavorite(boolean favorite)
    { mFavorite = favorite; }

    public RadioContent[] getContent()
    { return (mContent); }

    public void setContent(RadioContent[] content)
    { mContent = content; }

    public long[] getThumbsUpTracks()
    { return (mThumbsUpTracks); }

    public void setThumbsUpTracks(long[] thumbsUpTracks)
    { mThumbsUpTracks = thumbsUpTracks; }

    public long[] getThumbsDownTracks()
    { return (mThumbsDownTracks); }

    public void setThumbsDownTracks(long[] thumbsDownTracks)
    { mThumbsDownTracks = thumbsDownTracks; }

    public StartReason getStartStreamReason()
    { return (mStartStreamReason); }

    public void setStartStreamReason(StartReason startStreamReason)
    { mStartStreamReason = startStreamReason; }

    /**
     * Records a vote on a track of this station: a thumb up or down moves the track into that
     * list and out of the other, RESET takes it out of both.
     */
    public void voteOnTrack(VoteType vote, long trackId)
    {
        mThumbsUpTracks = without(mThumbsUpTracks, trackId);
        mThumbsDownTracks = without(mThumbsDownTracks, trackId);
        if (vote == VoteType.THUMBS_UP) {
            mThumbsUpTracks = with(mThumbsUpTracks, trackId);
        } else if (vote == VoteType.THUMBS_DOWN) {
            mThumbsDownTracks = with(mThumbsDownTracks, trackId);
        }
    }

    private static long[] without(long[] ids, long id)
    {
        if (ids == null) {
            return new long[0];
        }
        long[] out = new long[ids.length];
        int n = 0;
        for (long i : ids) {
            if (i != id) {
                out[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    private static long[] with(long[] ids, long id)
    {
        long[] out = java.util.Arrays.copyOf(ids, ids.length + 1);
        out[ids.length] = id;
        return out;
    }
}
