package com.solrovia.garrabex.rhapsody.ui;

import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

/**
 * Builds the image URLs of Rhapsody items (albums, artists, genres, playlists, stations, tracks)
 * at a given size, under the image path of the service's web base URL
 * ({@link RhapsodyService#getImageUrl(String)}).
 */
public final class RhapsodyImageUrls {

    public enum ImageType {
        TYPE_ALBUM("albums"),
        TYPE_ARTIST("artists"),
        TYPE_GENRE("genres"),
        TYPE_PLAYLIST("playlists"),
        TYPE_STATION("stations"),
        TYPE_TRACK("tracks");

        private final String path;

        ImageType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public enum ImageSize {
        SIZE_SMALL("70x70"),
        SIZE_MEDIUM("200x200"),
        SIZE_LARGE("500x500");

        private final String dimensions;

        ImageSize(String dimensions) {
            this.dimensions = dimensions;
        }

        public String getDimensions() {
            return dimensions;
        }
    }

    private RhapsodyImageUrls() {
    }

    /**
     * URL of the image of item {@code id} of the given type at the given size.
     */
    public static String getImageUrl(String id, ImageType type, ImageSize size) {
        return RhapsodyService.getInstance().getImageUrl(type.getPath() + "/" + id + "/images/" + size.getDimensions() + ".jpg");
    }

    public static String buildImageUrl(String id, ImageType type, ImageSize size) {
        return getImageUrl(id, type, size);
    }

    public static String buildUrl(String id, ImageType type, ImageSize size) {
        return getImageUrl(id, type, size);
    }
}
