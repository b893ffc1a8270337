package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * A Link Model which is used to store relevant information about a TuneIn Link.
 */
@SuppressWarnings("unused")
public final class Link implements Serializable {

    /** The WebUrl of the Link. **/
    private String mWebUrl;

    /**
     * Returns the WebUrl of the link.
     *
     * @return The WebUrl of the link.
     */
    public final String getWebUrl() {
        // Returns the stored URL as given, or null if none was set.
        return mWebUrl;
    }

    /**
     * Sets the WebUrl of this Link.
     *
     * @param url The WebUrl that will be assigned to this Link.
     */
    public final void setWebUrl(final String url) {
        mWebUrl = url;
    }

    @Override
    public final String toString() {
        // The URL is wrapped in single quotes, so a null value prints as 'null'.
        return "Link{" +
                "mWebUrl='" + mWebUrl + '\'' +
                '}';
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final LinkCompanion Companion = new LinkCompanion();
    private static final long mSerialVersionUID = 646331457735678835L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class LinkCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private LinkCompanion() {
        }
    }
}
