package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Answer of a stream report: whether the server took it, or errors.
 */
public class Reporting implements Serializable
{
    private static final long serialVersionUID = 5516324407551829761L;

    private Error[] mErrors;
    private boolean mSuccess;

    public Reporting()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public boolean isSuccess()
    { return (mSuccess); }

    public void setSuccess(boolean success)
    { mSuccess = success; }
}
