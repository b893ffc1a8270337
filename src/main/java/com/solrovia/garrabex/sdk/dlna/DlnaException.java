package com.solrovia.garrabex.sdk.dlna;

/**
 * Filled by the native DLNA library on failure; the error enum stays null on success.
 */
public class DlnaException extends Exception {

    private static final long serialVersionUID = 2187392026711240157L;

    private DlnaErrorType mErrorEnum;

    public DlnaException() {
        super();
    }

    public DlnaErrorType getErrorEnum() {
        return mErrorEnum;
    }

    /**
     * The numeric value is converted through DlnaErrorType.fromCode.
     */
    public void setErrorEnum(int errorCode) {
        mErrorEnum = DlnaErrorType.fromCode(errorCode);
    }

    public void setErrorEnum(DlnaErrorType errorEnum) {
        mErrorEnum = errorEnum;
    }

    @Override
    public String toString() {
        return "DlnaException{" + "mErrorEnum=" + mErrorEnum + '}';
    }
}
