package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Cities of one response.
 */
public class CitiesDataSet implements Serializable
{
    private static final long serialVersionUID = 6488446959633L;

    private Error[] mErrors;
    private City[] mCities;

    public CitiesDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public City[] getCities()
    { return (mCities); }

    public void setCities(City[] cities)
    { mCities = cities; }
}
