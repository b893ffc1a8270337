package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * A Logo Model which is used to store relevant information about a TuneIn Logo.
 */
@SuppressWarnings("unused")
public final class Logo implements Serializable {

    /** Boolean value that represents whether the logo is a custom display. **/
    private boolean mbIsCustom;

    /** Boolean value that represents whether the logo is album art. **/
    private boolean mbIsAlbumArt;

    /**
     * Returns whether the logo is album art.
     *
     * @return A boolean representing whether the logo is album art.
     */
    public final boolean getIsAlbumArt() {
        // False until setIsAlbumArt is called, since the field is a plain boolean.
        return mbIsAlbumArt;
    }

    /**
     * Returns whether the logo is custom display.
     *
     * @return A boolean representing whether the logo is custom display.
     */
    public final boolean getIsCustom() {
        // False until setIsCustom is called. This flag is independent of the album art flag, so
        // both may be true at once.
        return mbIsCustom;
    }

    /**
     * Sets whether the Logo is album art.
     *
     * @param isAlbumArt A boolean representing whether the logo is album art.
     */
    public final void setIsAlbumArt(final boolean isAlbumArt) {
        mbIsAlbumArt = isAlbumArt;
    }

    /**
     * Sets whether the Logo is a custom display.
     *
     * @param isCustom A boolean representing whether the logo is a custom display.
     */
    public final void setIsCustom(final boolean isCustom) {
        mbIsCustom = isCustom;
    }

    @Override
    public final String toString() {
        // Prints the album art flag first, which is not the order the fields are declared in.
        return "Logo{" +
                "mbIsAlbumArt=" + mbIsAlbumArt +
                ", mbIsCustom=" + mbIsCustom +
                '}';
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final LogoCompanion Companion = new LogoCompanion();
    private static final long mSerialVersionUID = 1168487780081380273L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class LogoCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private LogoCompanion() {
        }
    }
}
