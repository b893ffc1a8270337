/*
 * Holds the data for a browse action: a can-browse flag plus URL, guide ID, item token and
 * destination URL strings, all mutable and serializable.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Browse implements Serializable {

    private static final long mSerialVersionUID = 3461420305388824129L;

    public static final BrowseCompanion Companion = new BrowseCompanion(null);

    /**
     * The flag defaults to false and the strings to null; nothing ties the flag to a URL being
     * present, so a true flag does not guarantee a non-null URL.
     */
    private boolean mbIsCanBrowse;
    private String mUrl;
    private String mGuideId;
    private String mItemToken;
    private String mDestinationUrl;


    public final boolean getCanBrowse() {
        return mbIsCanBrowse;
    }

    public final String getDestinationUrl() {
        return mDestinationUrl;
    }

    public final String getGuideId() {
        return mGuideId;
    }

    public final String getItemToken() {
        return mItemToken;
    }

    public final String getUrl() {
        return mUrl;
    }

    /**
     * Setters store values as given, including null, with no validation of URL or ID format.
     */
    public final void setCanBrowse(boolean canBrowse) {
        this.mbIsCanBrowse = canBrowse;
    }

    public final void setDestinationUrl(String destinationUrl) {
        this.mDestinationUrl = destinationUrl;
    }

    public final void setGuideId(String guideId) {
        this.mGuideId = guideId;
    }

    public final void setItemToken(String itemToken) {
        this.mItemToken = itemToken;
    }

    public final void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null prints as 'null'.
        return "Browse{mbCanBrowse=" + this.mbIsCanBrowse + ", mUrl='" + this.mUrl + "', mGuideId='" + this.mGuideId + "', mItemToken='" + this.mItemToken + "', mDestinationUrl='" + this.mDestinationUrl + "'}";
    }

    public static final class BrowseCompanion {
        private BrowseCompanion() {
        }

        public BrowseCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
