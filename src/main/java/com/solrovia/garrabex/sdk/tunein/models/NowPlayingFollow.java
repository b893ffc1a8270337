/*
 * Serializable holder of the follow options for the now-playing item: an options array plus a
 * separately set count, with value equality over both. The count is stored on its own and is never
 * derived from or checked against the array length, so callers must keep the two in step.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;
import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Follow options for the TuneIn item that is now playing.
 */
public final class NowPlayingFollow implements Serializable {
    /**
     * Single shared Companion instance, built once at class load through the marker constructor
     * with a null argument.
     */
    public static final Companion Companion = new Companion(null);
    private static final long mSerialVersionUID = 2100228867102826504L;
    private int mOptionsCount;
    private Options[] mOptions;

    /**
     * Never returns null. A missing array comes back as a fresh empty array, while a set array is
     * returned as the same reference, so writes to its elements change this object.
     */
    public final Options[] getOptions() {
        if(mOptions == null) {
            return new Options[]{};
        }
        return mOptions;
    }

    public final int getOptionsCount() {
        return mOptionsCount;
    }

    // Equal when the options count and the options arrays match.
    @Override
    public boolean equals(Object other) {
        NowPlayingFollow othTA;
        if(other instanceof NowPlayingFollow) {
            othTA = (NowPlayingFollow)other;
        } else {
            othTA = null;
        }

        if (othTA != null){
            Options[] options = mOptions;
            // Arrays.equals treats two null arrays as equal and compares elements with
            // Options.equals, which Options does not override, so elements match only when they
            // are the same instances. A null array and an empty one differ here, even though
            // getOptions reports both as empty.
            if (mOptionsCount == othTA.mOptionsCount && Arrays.equals(options, othTA.mOptions)){
                return true;
            }
        }

        return false;
    }

    public final void setOptions(Options[] options) {
        mOptions = options;
    }

    public final void setOptionsCount(int optionsCount) {
        mOptionsCount = optionsCount;
    }

    @Override
    public String toString() {
        return "NowPlayingFollow{" +
                "mOptionsCount=" + mOptionsCount +
                ", mOptions=" + Arrays.toString(mOptions) +
                '}';
    }

    @Override
    public int hashCode() {
        // Mixes the count with the array hash, e.g. count 2 with a null array gives 2*31 + 0 = 62.
        // Reading the raw field keeps this in line with equals.
        return mOptionsCount * 31 + Arrays.hashCode(mOptions);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
