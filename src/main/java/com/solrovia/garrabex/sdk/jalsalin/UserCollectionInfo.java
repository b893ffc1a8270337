package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * The user's playlist collection.
 */
public class UserCollectionInfo implements Serializable
{
    private static final long serialVersionUID = 12707226018703L;

    private Error[] mErrors;
    private CuratedPlaylists[] mCuratedPlaylists;
    private int mCuratedPlaylistsCount;

    public UserCollectionInfo()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public CuratedPlaylists[] getCuratedPlaylists()
    { return (mCuratedPlaylists); }

    public void setCuratedPlaylists(CuratedPlaylists[] curatedPlaylists)
    { mCuratedPlaylists = curatedPlaylists; }

    public int getCuratedPlaylistsCount()
    { return (mCuratedPlaylistsCount); }

    public void setCuratedPlaylistsCount(int curatedPlaylistsCount)
    { mCuratedPlaylistsCount = curatedPlaylistsCount; }
}
