package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class PlaybackEventReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean response;
    private Error serverError;

    public boolean getResponse() {
        return this.response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    public Error getServerError() {
        return this.serverError;
    }

    public void setServerError(Error serverError) {
        this.serverError = serverError;
    }
}
