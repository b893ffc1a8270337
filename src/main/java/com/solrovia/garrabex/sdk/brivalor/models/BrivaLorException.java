/*
 * Checked exception for the BrivaLor models that carries two independent pieces of state, a status
 * code and an error object. Either can be set after construction through setters, the code also
 * through a constructor, and toString prints both.
 */
package com.solrovia.garrabex.sdk.brivalor.models;

import com.solrovia.garrabex.sdk.brivalor.ErrorCode;

public class BrivaLorException extends Exception {

	private static final long serialVersionUID = -3431835725978750059L;
	
	private ErrorCode mBrivaLorErrorEnum;
    private Error mError;

    public BrivaLorException() {
    }
	
    public Error getError() {
        return mError;
    }
    
    public ErrorCode getErrorEnum() {
        return mBrivaLorErrorEnum;
    }

    public void setError(Error error) {
        mError = error;
    }

    public void setErrorEnum(ErrorCode brivaLorErrorEnum) {
        mBrivaLorErrorEnum = brivaLorErrorEnum;
    }
    
    /**
     * Overload that converts a raw integer through ErrorCode.fromValue and replaces any code set
     * earlier.
     */
    public void setErrorEnum(int errorCode) {
        mBrivaLorErrorEnum = ErrorCode.fromValue(errorCode);
    }

    @Override
    public String toString() {
        return "BrivaLorException{" +
                "mBrivaLorErrorEnum=" + mBrivaLorErrorEnum +
                ", mError=" + mError +
                '}';
    }

    public BrivaLorException(ErrorCode brivaLorErrorEnum) {
        mBrivaLorErrorEnum = brivaLorErrorEnum;
    }
}
