package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Builds the image URLs of JalsaLin items (stations, tracks, artists, podcasts) at a given size,
 * on the image path of the service that {@link JalsaLinApi#getBaseUrl()} names.
 */
public class ImageUtils
{
    public enum ImageType
    {
        TYPE_LIVE_STATION("live"),
        TYPE_FEATURED_STATION("featured"),
        TYPE_TRACK("track"),
        TYPE_ARTIST("artist"),
        TYPE_PODCASTS("podcast");

        private final String mPath;

        ImageType(String path)
        { mPath = path; }

        public String getPath()
        { return (mPath); }
    }

    public enum ImageSize
    {
        SIZE_SMALL(100),
        SIZE_MEDIUM(300),
        SIZE_LARGE(600);

        private final int mPixels;

        ImageSize(int pixels)
        { mPixels = pixels; }

        public int getPixels()
        { return (mPixels); }
    }

    private ImageUtils()
    {}

    /**
     * URL of the image of item {@code id} of the given type, scaled to a square of the given size.
     */
    public static String getScaledImageUrl(String id, ImageType type, ImageSize size)
    {
        return JalsaLinApi.getBaseUrl() + "/images/" + type.getPath() + "/" + id + "?size=" + size.getPixels();
    }
}
