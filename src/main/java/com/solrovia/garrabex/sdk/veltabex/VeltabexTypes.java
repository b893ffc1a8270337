/*
 * Groups the enums that the JNI bridge and VeltabexManager use to choose featured lists,
 * favorites, searches, playlist extras, purchases and streaming phases. Most carry an explicit int
 * code read through getValue(), and the bridge sends that code rather than the constant itself;
 * for example, SearchType.SEARCH_CATALOG_ALL goes out as 4. Every code equals its constant's
 * declaration position, but of the enums the bridge converts, only SortOrder is sent by position.
 */
package com.solrovia.garrabex.sdk.veltabex;

public abstract class VeltabexTypes {

    /**
     * getFeaturedAlbumCollectionDataSet sends these codes, 0 to 11, to native code, so changing a
     * value changes what the native side receives.
     */
    public enum FeaturedAlbumType {
        FEATURED_ALBUM_BEST_SELLERS(0),
        FEATURED_ALBUM_MOST_STREAMED(1),
        FEATURED_ALBUM_NEW_RELEASES(2),
        FEATURED_ALBUM_PRESS_AWARDS(3),
        FEATURED_ALBUM_EDITOR_PICKS(4),
        FEATURED_ALBUM_MOST_FEATURED(5),
        FEATURED_NEW_RELEASES_FULL(6),
        FEATURED_RECENT_RELEASES(7),
        FEATURED_IDEAL_DISCOGRAPHY(8),
        FEATURED_QOBUZISSIMS(9),
        FEATURED_ALBUM_OF_THE_WEEK(10),
        FEATURED_RE_RELEASE_OF_THE_WEEK(11);

        private final int value;

        FeaturedAlbumType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * createFavorites, deleteFavorites and isFavorite send getValue(), whereas getUserFavorites
     * takes a plain int that callers fill in themselves.
     */
    public enum FavoriteType {
        USER_FAVORITES_TRACKS(0),
        USER_FAVORITES_ALBUMS(1),
        USER_FAVORITES_ARTISTS(2),
        USER_FAVORITES_ARTICLES(3),
        USER_FAVORITES_ALL(4);

        private final int value;

        FavoriteType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The search wrapper sends these codes, so SEARCH_CATALOG_PLAYLISTS goes out as 3.
     */
    public enum SearchType {
        SEARCH_CATALOG_TRACKS(0),
        SEARCH_CATALOG_ALBUMS(1),
        SEARCH_CATALOG_ARTISTS(2),
        SEARCH_CATALOG_PLAYLISTS(3),
        SEARCH_CATALOG_ALL(4);

        private final int value;

        SearchType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FeaturedPlaylistType {
        FEATURED_PLAYLIST_LAST_CREATED(0),
        FEATURED_PLAYLIST_EDITOR_PICKS(1);

        private final int value;

        FeaturedPlaylistType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The bridge's getFileUrl takes intent as a plain int, so this enum's code is passed by
     * calling getValue().
     */
    public enum IntentType {
        INTENT_STREAMING(0),
        INTENT_IMPORT(1),
        INTENT_DOWNLOAD(2);

        private final int value;

        IntentType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * VeltabexManager.getPlaylistWithExtras accepts this type and hands it to the engine
     * unchanged.
     */
    public enum PlaylistExtra {
        EXTRA_TRACKS(0),
        EXTRA_SUBSCRIBERS(1),
        EXTRA_ALL(2);

        private final int value;

        PlaylistExtra(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * No getValue() here: GarraBexVeltabexSDKJNI sends ordinal(), so declaration order decides the
     * code. Reordering these two constants swaps ascending and descending for native code.
     */
    public enum SortOrder {
        ORDER_ASCENDING(0),
        ORDER_DESCENDING(1);

        private final int value;

        SortOrder(int _value) {
            value = _value;
        }
    }

    public enum StreamingPhase {
        START(0),
        END(1);

        private final int value;

        StreamingPhase(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * VeltabexManager.getUserPurchases takes this enum, while the bridge's getUserPurchases takes
     * a plain int type.
     */
    public enum PurchaseType {
        ALBUMS(0),
        TRACKS(1),
        ALL(2);

        private final int value;

        PurchaseType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    static final String[] ntpServers = { "2.android.pool.ntp.org", "0.us.pool.ntp.org", "1.north-america.pool.ntp.org" };
}
