package com.solrovia.garrabex.sdk.ixsavex.models;

import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;

/**
 * This class is used as the Java Exception to encapsulate a
 * IxsaVex error.
 */
public class IxsaVexException extends Exception {
    private static final long serialVersionUID = 5670720225710011397L;

    private IxsaVexErrorCode mIxsaVexErrorEnum;

    private Error mErrors;

    public IxsaVexErrorCode getErrorEnum() {
        return mIxsaVexErrorEnum;
    }

    public Error getErrors() {
        return mErrors;
    }

    public void setError(Error error) {
        this.mErrors = error;
    }

    /**
     * Both this and setErrorEnum(int) map the number through IxsaVexErrorCode.fromValue. What
     * an unknown code becomes depends on fromValue.
     */
    public void setErrorCode(int errorCode) {
        this.mIxsaVexErrorEnum = IxsaVexErrorCode.fromValue(errorCode);
    }

    public void setErrorEnum(IxsaVexErrorCode ixsaVexErrorEnum) {
        this.mIxsaVexErrorEnum = ixsaVexErrorEnum;
    }

    public void setErrorEnum(int errorEnum) {
        this.mIxsaVexErrorEnum = IxsaVexErrorCode.fromValue(errorEnum);
    }
}
