/*
 * Checked exception that carries a numeric code and a reason. The code is -1 until setCode is
 * called, and the reason is never passed to Exception, so getMessage stays null while toString
 * prints both fields.
 */
package com.solrovia.garrabex.model;

/**
 * A class to represent exception codes and reasons returned by the backend
 */
public class PhilipsException extends Exception
{
    private int mCode;
    private String mReason;

    public PhilipsException() {
        this.mCode = -1;
    }

    public PhilipsException(String reason) {
        this.mCode = -1;
        this.mReason = reason;
    }

    public int getCode() {
        return this.mCode;
    }

    public String getReason() {
        return this.mReason;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    public void setReason(String reason) {
        this.mReason = reason;
    }

    @Override
    public String toString() {
        return "{ statusCode : " + this.mCode + " reason : " + this.mReason + " }";
    }
}
