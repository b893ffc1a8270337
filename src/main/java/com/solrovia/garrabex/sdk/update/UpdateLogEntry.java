package com.solrovia.garrabex.sdk.update;

/**
 * An entry for the error log: the state of a device whose update went wrong, reported through
 * {@link UpdateLog#logException(Throwable)}.
 */
class UpdateLogEntry extends Exception {
    UpdateLogEntry(String message) {
        super(message);
    }
}
