package com.solrovia.garrabex.sdk.amazon;

/**
 * A failed Amazon Music call: its result code and, when the service sent one, its Error.
 */
public class AmazonException extends Exception {

    private static final long serialVersionUID = 1L;

    private AmazonResult errorEnum;
    private Error error;

    public AmazonException() {
    }

    public AmazonException(AmazonResult errorEnum) {
        this.errorEnum = errorEnum;
    }

    public AmazonResult getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(AmazonResult errorEnum) {
        this.errorEnum = errorEnum;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        return "AmazonException{" + errorEnum + (error != null ? ", " + error.getErrorString() : "") + "}";
    }
}
