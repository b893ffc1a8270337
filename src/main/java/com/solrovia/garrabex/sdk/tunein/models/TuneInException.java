/*
 * Checked exception that carries a TuneInErrorCode instead of a message; with only the implicit
 * constructor, the detail message is null and the code must be set afterward.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import app.tunein.TuneInErrorCode;

public final class TuneInException extends Exception {

    public static final Companion Companion = new Companion();
    private static final long mSerialVersionUID = 1087180774684047775L;
    private TuneInErrorCode mTuneInErrorEnum;

    public final TuneInErrorCode getTuneInErrorEnum() {
        return this.mTuneInErrorEnum;
    }

    /**
     * Maps a numeric code through TuneInErrorCode.lookup.fromCode; whichever of the two setters
     * runs last wins.
     */
    public final void setTuneInErrorEnum(int error) {
        this.mTuneInErrorEnum = TuneInErrorCode.lookup.fromCode(error);
    }

    public final void setTuneInErrorEnum(TuneInErrorCode errorCode) {
        this.mTuneInErrorEnum = errorCode;
    }

    public String toString() {
        return "TuneInException{mTuneInErrorEnum=" + this.mTuneInErrorEnum + '}';
    }

    public static final class Companion {

        private Companion() {
        }
    }

}
