package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Device activation code and whether the device is already registered.
 */
public class CodeDataSet implements Serializable
{
    private static final long serialVersionUID = 8565787128326L;

    private Error[] mErrors;
    private String mCode;
    private boolean mAlreadyRegistered;

    public CodeDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public String getCode()
    { return (mCode); }

    public void setCode(String code)
    { mCode = code; }

    public boolean isAlreadyRegistered()
    { return (mAlreadyRegistered); }

    public void setAlreadyRegistered(boolean alreadyRegistered)
    { mAlreadyRegistered = alreadyRegistered; }

    public boolean checkIfDeviceIsAlreadyRegistered()
    { return (mAlreadyRegistered); }
}
