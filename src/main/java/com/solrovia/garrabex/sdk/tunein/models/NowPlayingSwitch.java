/*
 * Serializable value holder that says whether the current item can switch to another destination
 * and, if so, gives that destination's guide id and name. Fields start at false and null and
 * change only through the setters. No equals or hashCode is defined, so instances compare by
 * identity.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Object that describes the values returned for the "canSwitch" field for a TuneIn item
 *
 */
public final class NowPlayingSwitch implements Serializable {
    private static final long mSerialVersionUID = 3657137036797350341L;
    private boolean mbIsCanSwitch;
    private String mDestinationGuideId;
    private String mDestinationName;
    public static final Companion Companion = new Companion(null);

    /**
     * Paired with setCanSwitch rather than with a setter named after the getter.
     */
    public final boolean getIsCanSwitch() {
        return mbIsCanSwitch;
    }

    public final String getDestinationGuideId() {
        return mDestinationGuideId;
    }

    public final String getDestinationName() {
        return mDestinationName;
    }

    public final void setCanSwitch(boolean canSwitch) {
        mbIsCanSwitch = canSwitch;
    }

    public final void setDestinationGuideId(String destinationGuideId) {
        mDestinationGuideId = destinationGuideId;
    }

    public final void setDestinationName(String destinationName) {
        mDestinationName = destinationName;
    }

    /**
     * Null destination fields print as the text null wrapped in quotes, so a missing value and the
     * literal string null look alike here.
     */
    @Override
    public String toString() {
        return "NowPlayingSwitch{" +
                "mbCanSwitch=" + mbIsCanSwitch +
                ", mDestinationName='" + mDestinationName + '\'' +
                ", mDestinationGuideId='" + mDestinationGuideId + '\'' +
                '}';
    }

    /**
     * Holds no state; the public constructor ignores its marker argument and only delegates to the
     * private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
