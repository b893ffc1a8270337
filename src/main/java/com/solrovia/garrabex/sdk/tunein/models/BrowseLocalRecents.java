/*
 * Carries a single can-browse flag for local recents, read through getIsCanBrowse and set through
 * setCanBrowse; it starts false.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BrowseLocalRecents implements Serializable {

    private static final long mSerialVersionUID = -732432048887796000L;

    public static final BrowseLocalRecentsCompanion Companion = new BrowseLocalRecentsCompanion(null);

    private boolean mbIsCanBrowse;

    public final boolean getIsCanBrowse() {
        return mbIsCanBrowse;
    }

    public final void setCanBrowse(boolean canBrowse) {
        this.mbIsCanBrowse = canBrowse;
    }

    @Override
    public String toString() {
        return "BrowseLocalRecents{mbCanBrowse=" + this.mbIsCanBrowse + "}";
    }

    public static final class BrowseLocalRecentsCompanion {
        private BrowseLocalRecentsCompanion() {
        }

        /**
         * Ignores its marker argument and forwards to the private constructor; the Companion field
         * is created with null.
         */
        public BrowseLocalRecentsCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
