package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Whether show indicates that the item is embeddable or not.
 */
public final class Embed implements Serializable {

    private static final long mSerialVersionUID = -4846403687390445487L;

    /**
     * Three independent flags, all false until set. A card flag can be true while mbCanEmbed is
     * false, since nothing here links them.
     */
    private boolean mbCanEmbed;
    private boolean mbCanEmbedTwitterAudioCard;
    private boolean mbCanEmbedTwitterPlayerCard;

    /**
     * Determine whether the show is embeddable.
     *
     * @return True if show is embeddable, false else.
     */
    public boolean getCanEmbed() {
        // Returns this flag alone; it does not combine the two card flags.
        return mbCanEmbed;
    }

    /**
     * Determine whether the show support twitter audio card embedding.
     *
     * @return True if show supports twitter audio card embedding, false else.
     */
    public boolean getCanEmbedTwitterAudioCard() {
        return mbCanEmbedTwitterAudioCard;
    }

    /**
     * Determine whether the show supports twitter player card embedding.
     *
     * @return True if show supports twitter player card embedding, false else.
     */
    public boolean getCanEmbedTwitterPlayerCard() {
        return mbCanEmbedTwitterPlayerCard;
    }

    public void setCanEmbed(final boolean bCanEmbed) {
        mbCanEmbed = bCanEmbed;
    }

    /**
     * Each setter changes exactly one flag; all three must be set to describe an item fully.
     */
    public void setCanEmbedTwitterAudioCard(final boolean bCanEmbedTwitterAudioCard) {
        mbCanEmbedTwitterAudioCard = bCanEmbedTwitterAudioCard;
    }

    public void setCanEmbedTwitterPlayerCard(final boolean bCanEmbedTwitterPlayerCard) {
        mbCanEmbedTwitterPlayerCard = bCanEmbedTwitterPlayerCard;
    }

    @Override
    public String toString() {
        return "Embed{" +
                "mbCanEmbed=" + mbCanEmbed +
                ", mbCanEmbedTwitterAudioCard=" + mbCanEmbedTwitterAudioCard +
                ", mbCanEmbedTwitterPlayerCard=" + mbCanEmbedTwitterPlayerCard +
                '}';
    }

    /**
     * Shared instance with no state; the marker-taking constructor only calls the private one.
     */
    public static final EmbedCompanion Companion = new EmbedCompanion(null);

    public static final class EmbedCompanion {
        private EmbedCompanion() {
        }

        public EmbedCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
