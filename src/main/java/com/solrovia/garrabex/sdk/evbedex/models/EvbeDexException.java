package com.solrovia.garrabex.sdk.evbedex.models;

import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The error an EvbeDex (radio) request reports: its code, and the errors the service answered
 * with. The native SDK fills the instance it is handed.
 */
public class EvbeDexException extends Exception {

    private EvbeDexSession errorEnum;
    private final List<Error> errors = new ArrayList<>();

    public EvbeDexException() {
        super();
    }

    public EvbeDexException(EvbeDexSession errorEnum) {
        super(String.valueOf(errorEnum));
        this.errorEnum = errorEnum;
    }

    public EvbeDexSession getErrorEnum() {
        return errorEnum;
    }

    public void setErrorEnum(EvbeDexSession errorEnum) {
        this.errorEnum = errorEnum;
    }

    public void addError(Error error) {
        errors.add(error);
    }

    /**
     * The first error the service answered with, or null
     */
    public Error getFirstError() {
        return errors.isEmpty() ? null : errors.get(0);
    }
}
