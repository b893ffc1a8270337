package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * For You recommendations of one response.
 */
public class ForYouDataSet implements Serializable
{
    private static final long serialVersionUID = 2360086883762L;

    private Error[] mErrors;
    private ForYou[] mForYous;

    public ForYouDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public ForYou[] getForYous()
    { return (mForYous); }

    public void setForYous(ForYou[] forYous)
    { mForYous = forYous; }

    public void setForYou(ForYou[] forYous)
    { mForYous = forYous; }
}
