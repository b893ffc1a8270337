package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Genres of one response.
 */
public class GenreDataSet implements Serializable
{
    private static final long serialVersionUID = 9948422964889L;

    private Error[] mErrors;
    private Genre[] mGenreInfo;

    public GenreDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public Genre[] getGenreInfo()
    { return (mGenreInfo); }

    public void setGenreInfo(Genre[] genreInfo)
    { mGenreInfo = genreInfo; }
}
