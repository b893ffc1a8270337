package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Results of one search: hits by kind with their totals and the top hit.
 */
public class SearchSuperSet implements Serializable
{
    private static final long serialVersionUID = 18994922859814L;

    private Error[] mErrors;
    private long mTopHitId;
    private String mFormat;
    private long mContentId;
    private Station[] mStations;
    private int mTotalStations;
    private Artist[] mArtists;
    private int mTotalArtists;
    private Track[] mTracks;
    private int mTotalTracks;
    private Album[] mAlbums;
    private int mTotalAlbums;
    private Station[] mFeaturedStations;
    private int mTotalFeaturedStations;
    private Playlists[] mPlaylists;
    private int mTotalPlaylists;
    private Podcast[] mPodcasts;
    private int mTotalPodcasts;
    private Keywords[] mKeywords;

    public SearchSuperSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public long getTopHitId()
    { return (mTopHitId); }

    public void setTopHitId(long topHitId)
    { mTopHitId = topHitId; }

    public String getFormat()
    { return (mFormat); }

    public void setFormat(String format)
    { mFormat = format; }

    public long getContentId()
    { return (mContentId); }

    public void setContentId(long contentId)
    { mContentId = contentId; }

    public Station[] getStations()
    { return (mStations); }

    public void setStations(Station[] stations)
    { mStations = stations; }

    public int getTotalStations()
    { return (mTotalStations); }

    public void setTotalStations(int totalStations)
    { mTotalStations = totalStations; }

    public Artist[] getArtists()
    { return (mArtists); }

    public void setArtists(Artist[] artists)
    { mArtists = artists; }

    public int getTotalArtists()
    { return (mTotalArtists); }

    public void setTotalArtists(int totalArtists)
    { mTotalArtists = totalArtists; }

    public Track[] getTracks()
    { return (mTracks); }

    public void setTracks(Track[] tracks)
    { mTracks = tracks; }

    public int getTotalTracks()
    { return (mTotalTracks); }

    public void setTotalTracks(int totalTracks)
    { mTotalTracks = totalTracks; }

    public Album[] getAlbums()
    { return (mAlbums); }

    public void setAlbums(Album[] albums)
    { mAlbums = albums; }

    public int getTotalAlbums()
    { return (mTotalAlbums); }

    public void setTotalAlbums(int totalAlbums)
    { mTotalAlbums = totalAlbums; }

    public Station[] getFeaturedStations()
    { return (mFeaturedStations); }

    public void setFeaturedStations(Station[] featuredStations)
    { mFeaturedStations = featuredStations; }

    public int getTotalFeaturedStations()
    { return (mTotalFeaturedStations); }

    public void setTotalFeaturedStations(int totalFeaturedStations)
    { mTotalFeaturedStations = totalFeaturedStations; }

    public Playlists[] getPlaylists()
    { return (mPlaylists); }

    public void setPlaylists(Playlists[] playlists)
    { mPlaylists = playlists; }

    public int getTotalPlaylists()
    { return (mTotalPlaylists); }

    public void setTotalPlaylists(int totalPlaylists)
    { mTotalPlaylists = totalPlaylists; }

    public Podcast[] getPodcasts()
    { return (mPodcasts); }

    public void setPodcasts(Podcast[] podcasts)
    { mPodcasts = podcasts; }

    public int getTotalPodcasts()
    { return (mTotalPodcasts); }

    public void setTotalPodcasts(int totalPodcasts)
    { mTotalPodcasts = totalPodcasts; }

    public Keywords[] getKeywords()
    { return (mKeywords); }

    public void setKeywords(Keywords[] keywords)
    { mKeywords = keywords; }
}
