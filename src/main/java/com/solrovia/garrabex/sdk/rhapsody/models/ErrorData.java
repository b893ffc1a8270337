package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Error code and message as the server sent them.
 */
public class ErrorData implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mCode;
    private String mMessage;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }
}
