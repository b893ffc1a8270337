/*
 * Maps a controller package name to per-package BrivaLor strings, and holds enums shared by the
 * BrivaLor SDK code. resolvePackage returns one string for a recognized package. As a side effect
 * it records the package name used for BrivaLor in the static mappedPackage field. getSignature
 * returns a second string for the same names and never touches that field. Both methods match the
 * original package name exactly, case included, and the other members are enums plus a fixed
 * BrivaLor package name.
 */
package com.solrovia.garrabex.sdk.brivalor;

/**
 * Per-controller-package BrivaLor credentials and shared enums. resolvePackage and getSignature
 * switch over the same twelve package names. Add or remove a package in both, or one will return
 * null where the other returns a value.
 */
public abstract class BrivaLorConstants {

    /**
     * Starts null, and within this class only resolvePackage writes it, and only on a match. An
     * unrecognized package leaves the earlier value in place, so after resolvePackage returns null
     * this can still hold a previous package's mapping. Because the field is static, every caller
     * sees the last value set.
     */
    public static String mappedPackage;

    // Sets mappedPackage for a known controller package and returns its key, or null
    public static String resolvePackage(String controllerPackage) {
        // Despite its name, this holds the value returned to the caller, which is a different
        // string from the one getSignature returns for the same package.
        String signature;

        // A switch on a String throws NullPointerException when controllerPackage is null, so
        // callers must pass a non-null name. Cases match with equals, so case and whitespace must
        // be exact.
        switch (controllerPackage) {
            case "com.solrovia.garrabex":
                mappedPackage = "com.solrovia.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.onkyo.garrabex":
                mappedPackage = "com.onkyo.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.philips.garrabex":
                mappedPackage = "com.philips.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.wren.garrabex":
                mappedPackage = "com.wren.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.pioneer.garrabex":
                mappedPackage = "com.pioneer.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.porsche.garrabex":
                mappedPackage = "com.porsche.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            // Three packages map to a different name; for example, com.onkyo.integra.garrabex
            // becomes com.integra.garrabex. The others map to themselves.
            case "com.onkyo.integra.garrabex":
                mappedPackage = "com.integra.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.polk.garrabex":
                mappedPackage = "com.polk.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.definitive.garrabex":
                mappedPackage = "com.definitive.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.dish.garrabex":
                mappedPackage = "com.dishmusic.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.klipsch.garrabex":
                mappedPackage = "com.klipschstream.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            case "com.dts.garrabex":
                mappedPackage = "com.dts.garrabex";
                signature = "BRIVALOR_APP_ID_PLACEHOLDER";
                break;
            // Unknown names return before mappedPackage is assigned, so the field keeps whatever
            // it held before.
            default:
                return null;
        }

        return signature;

    }

    public static String getSignature(String controllerPackage) {
        String signature;

        // Keys on the original controller package, not on mappedPackage. The mapped name of any of
        // the three renamed packages is not a case here, so passing it returns null. No shared
        // state is read or written, so this works with or without a prior resolvePackage call.
        switch (controllerPackage) {
            case "com.solrovia.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.onkyo.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.philips.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.wren.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.pioneer.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.porsche.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.onkyo.integra.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.polk.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.definitive.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.dish.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.klipsch.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            case "com.dts.garrabex":
                signature = "BRIVALOR_APP_KEY_PLACEHOLDER";
                break;
            default:
                return null;
        }

        return signature;
    }

    public enum CategoryType2 {
        TYPE_FEATURED_CATEGORY,
        TYPE_NEW_RELEASE_CATEGORY
    }

    /**
     * ContentKind.TRACK and SearchScope.TRACK are distinct constants of separate enum types and
     * cannot be used in place of each other.
     */
    public enum ContentKind {
        TRACK, RADIO
    }

    public enum AccountType {
        BRIVALOR_PREMIUM,
        BRIVALOR_TRIAL,
        BRIVALOR_EXPIRED,
        BRIVALOR_PR_ACCOUNT
    }

    public enum SearchScope {
        TRACK, ALBUM, ARTIST, PLAYLIST, ALL
    }

    public enum StationType {
        TYPE_MOOD_STATION, TYPE_GENRE_STATION, TYPE_FAVORITE_STATION, TYPE_HEADER, TYPE_INVALID
    }

    /**
     * Each constant carries a lowercase label that does not always equal its name.
     * NEW_HITS_PLAYLIST uses new_hit_playlist, so fromLabel("new_hits_playlist") returns null.
     */
    public enum PlaylistType {
        MY_PLAYLIST("my_playlist"), NEW_HITS_PLAYLIST("new_hit_playlist"), COLLECTED_PLAYLISTS("collected_playlist"), SEARCHED_PLAYLISTS("search_playlist"), DEFAULT("");

        private final String label;

        PlaylistType(String label) {
            this.label = label;
        }

        /**
         * Scans values() in declaration order and compares with equalsIgnoreCase, so "My_Playlist"
         * gives MY_PLAYLIST. Null or unmatched text returns null rather than DEFAULT, so callers
         * that need a fallback must supply it themselves.
         */
        public static PlaylistType fromLabel(String label) {
            if (label != null) {
                for (PlaylistType playlistType : PlaylistType.values()) {
                    if (label.equalsIgnoreCase(playlistType.getLabel())) {
                        return playlistType;
                    }
                }
            }

            return null;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum Region {
        TW, HK, SG, MY, JP
    }

    /**
     * Returns a constant name that does not depend on resolvePackage or mappedPackage.
     */
    public static String getBrivalorPackage() {
        return "com.skysoft.brivalor.android";
    }
}
