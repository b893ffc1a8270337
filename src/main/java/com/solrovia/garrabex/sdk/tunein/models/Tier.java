/*
 * Wraps a single tier string that is null until setTier is called; there is no validation, so any
 * string, including null, can be stored.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

public final class Tier implements Serializable {
    private static final long mSerialVersionUID = -5339926883110985619L;
    public static final Companion Companion = new Companion();

    private String mTier;

    public Tier() {
    }

    public final String getTier() {
        return this.mTier;
    }

    public final void setTier(String s) {
        mTier = s;
    }

    /**
     * An unset tier prints as mTier='null'.
     */
    public String toString() {
        return "Tier{" +
                "mTier='" + mTier + '\'' +
                '}';
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
