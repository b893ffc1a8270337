package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * An error the music service reports: its code, texts and the choices it offers.
 */
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String errorString;
    private String brief;
    private ErrorOption[] options;
    private boolean shouldLogout;

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorString() {
        return this.errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public String getBrief() {
        return this.brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public ErrorOption[] getOptions() {
        return this.options;
    }

    public void setOptions(ErrorOption[] options) {
        this.options = options;
    }

    /**
     * True when handling this error must sign the user out.
     */
    public boolean shouldLogout() {
        return this.shouldLogout;
    }

    public void setShouldLogout() {
        this.shouldLogout = true;
    }
}
