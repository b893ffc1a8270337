package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

/**
 * Error detail the sound machine returns with a failed call.
 */
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mCode;
    private String mErrorMessage;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
