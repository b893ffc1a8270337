package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Artists of one response.
 */
public class ArtistDataSet implements Serializable
{
    private static final long serialVersionUID = 32965385802524L;

    private Error[] mErrors;
    private Artist[] mArtists;

    public ArtistDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public Artist[] getArtists()
    { return (mArtists); }

    public void setArtists(Artist[] artists)
    { mArtists = artists; }
}
