package com.solrovia.garrabex.sdk.tidal;

/**
 * Builds the address of a catalog image from its id: the dashes of the id become path
 * separators and the size picks the square edge in pixels that the service offers for that type.
 * The base address is a setting (system property "garrabex.tidal.images_url").
 */
public abstract class TidalImages {

    public enum ImageType {
        TYPE_ALBUM(80, 320, 640),
        TYPE_ARTIST(160, 320, 750),
        TYPE_PLAYLIST(160, 320, 750),
        TYPE_GENRE(160, 320, 640),
        TYPE_MOOD(160, 320, 640);

        private final int[] edges;

        ImageType(int small, int medium, int large) {
            edges = new int[]{small, medium, large};
        }
    }

    public enum ImageSize {
        SIZE_SMALL,
        SIZE_MEDIUM,
        SIZE_LARGE
    }

    public static String getBaseUrl() {
        return System.getProperty("garrabex.tidal.images_url", "https://resources.tidal.com/images/");
    }

    /**
     * Returns "" for an empty id, so callers can test the address as they test the id.
     */
    public static String buildImageUrl(String imageId, ImageType type, ImageSize size) {
        if (imageId == null || imageId.isEmpty()) {
            return "";
        }
        int edge = type.edges[size.ordinal()];
        return getBaseUrl() + imageId.replace('-', '/') + "/" + edge + "x" + edge + ".jpg";
    }
}
