package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

/**
 * Error detail the service returns with a failed call; code is -1 when none was given.
 */
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mCode;
    private String mMessage;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
