/*
 * Unchecked exception carrying a PandoraStatus and an array of Error details. It has only the
 * default constructor, so status and details are filled in through setters afterward.
 */
package com.solrovia.garrabex.sdk.pandora.models;

import app.pandora.PandoraStatus;

public class PandoraException extends RuntimeException {

    private PandoraStatus mPandoraErrorEnum;

    private Error[] mError;

    public Error[] getError() {
        return mError;
    }

    public PandoraStatus getPandoraErrorEnum() {
        return mPandoraErrorEnum;
    }

    public void setErrorEnum(PandoraStatus pandoraError){
        this.mPandoraErrorEnum = pandoraError;
    }

    public void setErrors(Error[] error){
        this.mError = error;
    }

    public void setPandoraErrorEnum(int internalErrorCode) {
        // Maps a numeric code to a status through PandoraStatus.fromCode, whereas setErrorEnum
        // stores a status directly.
        mPandoraErrorEnum = PandoraStatus.fromCode(internalErrorCode);
    }

    @Override
    public String toString() {
        return "PandoraException{" +
                "mPandoraErrorEnum=" + mPandoraErrorEnum +
                ", mError=" + mError +
                '}';
    }

}
