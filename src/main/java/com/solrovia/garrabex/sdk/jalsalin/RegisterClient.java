package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Answer of a client registration.
 */
public class RegisterClient implements Serializable
{
    private static final long serialVersionUID = 10856180912433L;

    private Error[] mErrors;
    private long mClientInstanceId;

    public RegisterClient()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public long getClientInstanceId()
    { return (mClientInstanceId); }

    public void setClientInstanceId(long clientInstanceId)
    { mClientInstanceId = clientInstanceId; }
}
