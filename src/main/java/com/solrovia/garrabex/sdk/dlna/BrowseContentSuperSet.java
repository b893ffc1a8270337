package com.solrovia.garrabex.sdk.dlna;

import java.io.Serializable;

/**
 * What the native browse call returns: the page, or the error that stopped it.
 */
public class BrowseContentSuperSet implements Serializable {
    private static final long serialVersionUID = -2716024335871408421L;

    private BrowseResponse mBrowseResponse;
    private BrowseResultCode mResponseError;

    public BrowseResponse getBrowseResponse() { return mBrowseResponse; }

    public BrowseResultCode getResponseError() { return mResponseError; }

    public void setBrowseResponse(BrowseResponse browseResponse) { this.mBrowseResponse = browseResponse; }

    public void setResponseError(BrowseResultCode responseError) { this.mResponseError = responseError; }
}
