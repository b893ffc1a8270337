package com.solrovia.garrabex.sdk.veltabex.models;

import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;

/**
 * The error a Veltabex request reports. The native SDK fills errorEnum (and error, when the server
 * answered with one) on the instance handed to it.
 */
public class VeltabexException extends Exception {

    private VeltabexErrorCode errorEnum;
    private Error error;

    public VeltabexException() {
        super();
    }

    public VeltabexException(VeltabexErrorCode errorEnum) {
        super(String.valueOf(errorEnum));
        this.errorEnum = errorEnum;
    }

    public VeltabexErrorCode getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(VeltabexErrorCode errorEnum) {
        this.errorEnum = errorEnum;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
