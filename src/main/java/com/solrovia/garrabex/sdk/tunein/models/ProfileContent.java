/*
 * Serializable wrapper around a single clip count for a public profile's content. The count starts
 * at zero, and nothing here keeps it non-negative.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A public profile's content information.
 *
 */
public final class ProfileContent implements Serializable {
    public static final Companion Companion = new Companion(null);
    private static final long mSerialVersionUID = 5221166214763943399L;
    /**
     * Plain int: the setter stores whatever it receives, and values past Integer.MAX_VALUE cannot
     * be represented.
     */
    private int mClipCount;

    public final int getClipCount() {
        return mClipCount;
    }

    public final void setClipCount(int clipCount) {
        mClipCount = clipCount;
    }

    @Override
    public String toString() {
        return "ProfileContent{" +
                "mClipCount=" + mClipCount +
                '}';
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
