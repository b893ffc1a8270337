package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A live radio genre.
 */
public class Genre implements Serializable
{
    private static final long serialVersionUID = 8843989849924L;

    private int mGenreId;
    private String mGenreName;

    public Genre()
    {}

    public int getGenreId()
    { return (mGenreId); }

    public void setGenreId(int genreId)
    { mGenreId = genreId; }

    public String getGenreName()
    { return (mGenreName); }

    public void setGenreName(String genreName)
    { mGenreName = genreName; }
}
