package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * One error entry of a JalsaLin response: HTTP code, error code, description and messages.
 */
public class Error implements Serializable
{
    private static final long serialVersionUID = 20740799029307L;

    private int mHttpCode;
    private int mCode;
    private String mDescription;
    private String[] mMessageArray;

    public Error()
    {}

    public int getHttpCode()
    { return (mHttpCode); }

    public void setHttpCode(int httpCode)
    { mHttpCode = httpCode; }

    public int getCode()
    { return (mCode); }

    public void setCode(int code)
    { mCode = code; }

    public String getDescription()
    { return (mDescription); }

    public void setDescription(String description)
    { mDescription = description; }

    public String[] getMessageArray()
    { return (mMessageArray); }

    public void setMessageArray(String[] messageArray)
    { mMessageArray = messageArray; }
}
