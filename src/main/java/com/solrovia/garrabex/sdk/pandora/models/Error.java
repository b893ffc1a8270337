package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * One error entry of a failed API call.
 */
public class Error implements Serializable {

    private int mCode;
    private String mMessage;
    private ErrorExtension mExtension;

    public int getCode() { return mCode; }

    public String getMessage() { return mMessage; }

    public ErrorExtension getExtension() { return mExtension; }

    public void setCode(int code) { mCode = code; }

    public void setMessage(String message) { mMessage = message; }

    public void setExtension(ErrorExtension extension) { mExtension = extension; }
}
