package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * A NowPlayingAds Model which is used to store relevant information about the user's Ads preferences.
 */
@SuppressWarnings("unused")
public final class NowPlayingAds implements Serializable {

    /** The bool representing that the user can show ads. **/
    private boolean mbIsCanShowAds;

    /** The bool representing that the user can show preroll ads. **/
    private boolean mbIsCanShowPrerollAds;

    /** The bool representing that the user can show a companion ad. **/
    private boolean mbIsCanShowCompanionAds;

    /**
     * All three flags are independent and stay false until set.
     */
    public final boolean getIsCanShowAds() {
        return mbIsCanShowAds;
    }

    public final boolean getIsCanShowCompanionAds() {
        return mbIsCanShowCompanionAds;
    }

    public final boolean getIsCanShowPrerollAds() {
        return mbIsCanShowPrerollAds;
    }

    /**
     * Setter names leave out the "Is" that the getters carry. They still write the same fields.
     */
    public final void setCanShowAds(final boolean canShowAds) {
        mbIsCanShowAds = canShowAds;
    }

    public final void setCanShowCompanionAds(final boolean canShowCompanionAds) {
        mbIsCanShowCompanionAds = canShowCompanionAds;
    }

    public final void setCanShowPrerollAds(final boolean canShowPrerollAds) {
        mbIsCanShowPrerollAds = canShowPrerollAds;
    }

    @Override
    public final String toString() {
        // The labels drop the "Is" from the field names, so the printed keys differ from the
        // fields.
        return "NowPlayingAds{" +
                "mbCanShowAds=" + mbIsCanShowAds +
                ", mbCanShowPrerollAds=" + mbIsCanShowPrerollAds +
                ", mbCanShowCompanionAds=" + mbIsCanShowCompanionAds +
                '}';
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final NowPlayingAdsCompanion Companion = new NowPlayingAdsCompanion();
    private static final long mSerialVersionUID = 4521241437101199020L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class NowPlayingAdsCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private NowPlayingAdsCompanion() {
        }
    }
}
