/*
 * Carries one flag saying whether ads are enabled, plus a Kotlin-style companion; the flag is
 * false until setEnableAds is called.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Ads implements Serializable {

    private static final long mSerialVersionUID = -1892614222085991785L;

    public static final AdsCompanion Companion = new AdsCompanion(null);

    private boolean mbIsEnableAds;

    public final boolean getIsEnableAds() {
        return mbIsEnableAds;
    }

    public final void setEnableAds(boolean enableAds) {
        this.mbIsEnableAds = enableAds;
    }

    @Override
    public String toString() {
        return "Ads{mbEnableAds=" + this.mbIsEnableAds + "}";
    }

    public static final class AdsCompanion {
        private AdsCompanion() {
        }

        /**
         * The marker argument is ignored; it only forwards to the private constructor.
         */
        public AdsCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }


}
