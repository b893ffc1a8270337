package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class TrackRatingResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean shouldSkip;
    private Error serverError;
    private String message;

    public boolean getShouldSkip() {
        return this.shouldSkip;
    }

    public void setShouldSkip(boolean shouldSkip) {
        this.shouldSkip = shouldSkip;
    }

    public Error getServerError() {
        return this.serverError;
    }

    public void setServerError(Error serverError) {
        this.serverError = serverError;
    }

    /** The text the service shows for the rating (null when it sends none). */
    public String getMessage() {
        return this.message;
    }
}
