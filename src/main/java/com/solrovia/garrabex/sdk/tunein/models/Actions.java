/*
 * Holds the actions a TuneIn result can offer (browse, local recents, echo, embed, follow, play,
 * profile and share) as nullable, mutable fields filled through setters, with canPlay giving a
 * null-safe playability check. It is Serializable, and a Kotlin-style companion object sits beside
 * it.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Actions implements Serializable {

    private static final long mSerialVersionUID = 3161333907987314354L;

    /**
     * Built once with a null marker; the companion holds no state or behavior of its own.
     */
    public static final ActionsCompanion Companion = new ActionsCompanion(null);

    /**
     * Every action field starts null and stays null unless its setter is called, so each getter
     * may return null.
     */
    private Browse mBrowse;
    private BrowseLocalRecents mBrowseLocalRecents;
    private Echo mEcho;
    private Embed mEmbed;
    private Follow mFollow;
    private Play mPlay;
    private Profile mProfile;
    private Share mShare;

    public final boolean canPlay() {
        // Falls back to false when no Play action is set; otherwise reports that action's own
        // flag, so a null mPlay never throws here.
        return mPlay != null ? mPlay.getCanPlay() : false;
    }

    public final Browse getBrowse() {
        return mBrowse;
    }

    public final BrowseLocalRecents getBrowseLocalRecents() {
        return mBrowseLocalRecents;
    }

    public final Echo getEcho() {
        return mEcho;
    }

    public final Embed getEmbed() {
        return mEmbed;
    }

    public final Follow getFollow() {
        return mFollow;
    }

    public final Play getPlay() {
        return mPlay;
    }

    public final Profile getProfile() {
        return mProfile;
    }

    public final Share getShare() {
        return mShare;
    }

    public final void setBrowse(Browse browse) {
        this.mBrowse = browse;
    }

    public final void setBrowseLocalRecents(BrowseLocalRecents browseLocalRecents) {
        this.mBrowseLocalRecents = browseLocalRecents;
    }

    public final void setEcho(Echo echo) {
        this.mEcho = echo;
    }

    public final void setEmbed(Embed embed) {
        this.mEmbed = embed;
    }

    public final void setFollow(Follow follow) {
        this.mFollow = follow;
    }

    public final void setPlay(Play play) {
        this.mPlay = play;
    }

    public final void setProfile(Profile profile) {
        this.mProfile = profile;
    }

    public final void setShare(Share share) {
        this.mShare = share;
    }

    @Override
    public String toString() {
        return "Actions{mBrowse=" + this.mBrowse + ", mPlay=" + this.mPlay + ", mShare=" + this.mShare + ", mProfile=" + this.mProfile + ", mEmbed=" + this.mEmbed + ", mFollow=" + this.mFollow + ", mEcho=" + this.mEcho + "}";
    }

    public static final class ActionsCompanion {
        private ActionsCompanion() {
        }

        /**
         * The DefaultConstructorMarker argument is ignored; this public constructor only forwards
         * to the private no-argument one, and the Companion field passes null.
         */
        public ActionsCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
