package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * A Location Model which is used to store relevant information about a TuneIn Location.
 */
@SuppressWarnings("unused")
public final class Location implements Serializable {

    /** The display name of the Location. **/
    private String mDisplayName;

    /**
     * Returns the display name of the Location.
     *
     * @return The display name of the Location.
     */
    public final String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Sets the display name of the Location.
     *
     * @param displayName The display name of the Location.
     */
    public final void setDisplayName(final String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public final String toString() {
        // The text after the opening brace starts with a space. A null name prints as 'null'.
        return "Location{" +
                " mDisplayName='" + mDisplayName + '\'' +
                '}';
    }


    /**
     * The single shared companion. Its constructor is private, so no other instance can be made.
     */
    public static final LocationCompanion Companion = new LocationCompanion();
    private static final long mSerialVersionUID = 4248623800644353835L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class LocationCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private LocationCompanion() {
        }
    }
}
