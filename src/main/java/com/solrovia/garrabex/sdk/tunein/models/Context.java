package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Context of the result set for Tunein requests.
 */
public final class Context implements Serializable {

    private static final long mSerialVersionUID = -7245050077863690006L;

    /**
     * Two separate tokens, both null until set; neither is derived from the other.
     */
    private String mItemToken;
    private String mToken;

    /**
     * Gets the item token for the current context.
     *
     * @return Item token for the current context.
     */
    public String getItemToken() {
        // Returned unchanged; null when no item token was set.
        return mItemToken;
    }

    /**
     * Gets the token for the current context.
     *
     * @return Token for the current context.
     */
    public String getToken() {
        return mToken;
    }

    public void setItemToken(final String itemToken) {
        mItemToken = itemToken;
    }

    public void setToken(final String token) {
        mToken = token;
    }

    @Override
    public String toString() {
        return "Context{" +
                "mItemToken='" + mItemToken + '\'' +
                ", mToken='" + mToken + '\'' +
                '}';
    }

    /**
     * Shared instance with no state; the marker constructor only delegates.
     */
    public static final ContextCompanion Companion = new ContextCompanion(null);

    public static final class ContextCompanion {
        private ContextCompanion() {
        }

        public ContextCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
