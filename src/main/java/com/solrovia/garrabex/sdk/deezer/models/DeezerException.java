/*
 * Carries an error as an optional Error object plus a DeezerErrorCode, either given to a
 * constructor or set afterwards.
 */
package com.solrovia.garrabex.sdk.deezer.models;

import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;

public class DeezerException extends Exception {

    private static final long serialVersionUID = -3431835725978750059L;

    private Error mError;
    private DeezerErrorCode mDeezerErrorEnum;

    public DeezerException() {
        super();
    }

    public Error getError() {
        return mError;
    }

    public DeezerErrorCode getErrorEnum() {
        return mDeezerErrorEnum;
    }

    public void setError(Error error) {
        mError = error;
    }

    /**
     * Replaces the current code with whatever DeezerErrorCode.fromValue returns for this int.
     */
    public void setErrorEnum(int errorEnumOrdinal) {
        mDeezerErrorEnum = DeezerErrorCode.fromValue(errorEnumOrdinal);
    }

    public DeezerException(Exception e) {
        super(e);
    }

    public void setErrorEnum(DeezerErrorCode deezerErrorEnum) {
        mDeezerErrorEnum = deezerErrorEnum;
    }

    /**
     * Sets only the code; the message and cause stay null.
     */
    public DeezerException(DeezerErrorCode errorCode) {
        mDeezerErrorEnum = errorCode;
    }

}
