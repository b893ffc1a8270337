/*
 * Carries what a share action needs: a link, a text and three permission flags. Each field is set
 * on its own, and nothing ties the general flag to the per-network ones, so a caller must check
 * the flag that matches its target rather than assume getIsCanShare implies the others.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

public final class Share implements Serializable {
    private static final long mSerialVersionUID = -4241802466936921922L;
    public static final Companion Companion = new Companion();

    /**
     * Both strings stay null until set, and their getters then return null, not an empty string.
     */
    private String mShareUrl;
    private String mShareText;
    /**
     * All three flags start false, so an unconfigured instance allows no sharing.
     */
    private boolean mbIsCanShare;
    private boolean mbIsCanShareOnFacebook;
    private boolean mbIsCanShareOnTwitter;

    public final boolean getIsCanShare() {
        return this.mbIsCanShare;
    }

    public final boolean getIsCanShareOnFacebook() {
        return this.mbIsCanShareOnFacebook;
    }

    public final boolean getIsCanShareOnTwitter() {
        return this.mbIsCanShareOnTwitter;
    }

    public final String getShareText() {
        return this.mShareText;
    }

    public final String getShareUrl() {
        return this.mShareUrl;
    }

    public final void setCanShare(boolean canShare) {
        this.mbIsCanShare = canShare;
    }

    public final void setCanShareOnFacebook(boolean canShareOnFacebook) {
        this.mbIsCanShareOnFacebook = canShareOnFacebook;
    }

    public final void setCanShareOnTwitter(boolean canShareOnTwitter) {
        this.mbIsCanShareOnTwitter = canShareOnTwitter;
    }

    public final void setShareText(String shareText) {
        this.mShareText = shareText;

    }

    public final void setShareUrl(String shareUrl) {
        this.mShareUrl = shareUrl;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so an unset value prints as 'null'.
        return "Share{" +
                "mShareUrl='" + mShareUrl + '\'' +
                ", mShareText='" + mShareText + '\'' +
                ", mbCanShare=" + mbIsCanShare +
                ", mbCanShareOnFacebook=" + mbIsCanShareOnFacebook +
                ", mbCanShareOnTwitter=" + mbIsCanShareOnTwitter +
                '}';
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
