package com.solrovia.garrabex.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the addresses of Tidal catalog images (the base address is the setting
 * "garrabex.tidal.images_url").
 */
public abstract class TidalImages {
    /**
     * Each map holds only the sizes its image type supports, and a size missing from the map makes
     * buildImageUrl throw. User images have no extra-large size; mood and genre images have no
     * small size.
     */
    private static final Map<ImageSize, String> albumSizes = new HashMap<>();
    private static final Map<ImageSize, String> artistSizes = new HashMap<>();
    private static final Map<ImageSize, String> userSizes = new HashMap<>();
    private static final Map<ImageSize, String> moodSizes = new HashMap<>();
    private static final Map<ImageSize, String> genreSizes = new HashMap<>();
    private static final Map<ImageSize, String> playlistSizes = new HashMap<>();

    static {
        albumSizes.put(ImageSize.SIZE_SMALL, AlbumImageSize.SIZE_SMALL.getValue());
        albumSizes.put(ImageSize.SIZE_MEDIUM, AlbumImageSize.SIZE_MEDIUM.getValue());
        albumSizes.put(ImageSize.SIZE_LARGE, AlbumImageSize.SIZE_LARGE.getValue());
        albumSizes.put(ImageSize.SIZE_EXTRA_LARGE, AlbumImageSize.SIZE_EXTRA_LARGE.getValue());

        artistSizes.put(ImageSize.SIZE_SMALL, ArtistImageSize.SIZE_SMALL.getValue());
        artistSizes.put(ImageSize.SIZE_MEDIUM, ArtistImageSize.SIZE_MEDIUM.getValue());
        artistSizes.put(ImageSize.SIZE_LARGE, ArtistImageSize.SIZE_LARGE.getValue());
        artistSizes.put(ImageSize.SIZE_EXTRA_LARGE, ArtistImageSize.SIZE_EXTRA_LARGE.getValue());

        userSizes.put(ImageSize.SIZE_SMALL, UserImageSize.SIZE_SMALL.getValue());
        userSizes.put(ImageSize.SIZE_MEDIUM, UserImageSize.SIZE_MEDIUM.getValue());
        userSizes.put(ImageSize.SIZE_LARGE, UserImageSize.SIZE_LARGE.getValue());

        moodSizes.put(ImageSize.SIZE_MEDIUM, MoodImageSize.SIZE_MEDIUM.getValue());
        moodSizes.put(ImageSize.SIZE_LARGE, MoodImageSize.SIZE_LARGE.getValue());
        moodSizes.put(ImageSize.SIZE_EXTRA_LARGE, MoodImageSize.SIZE_EXTRA_LARGE.getValue());

        genreSizes.put(ImageSize.SIZE_MEDIUM, GenreImageSize.SIZE_MEDIUM.getValue());
        genreSizes.put(ImageSize.SIZE_LARGE, GenreImageSize.SIZE_LARGE.getValue());
        genreSizes.put(ImageSize.SIZE_EXTRA_LARGE, GenreImageSize.SIZE_EXTRA_LARGE.getValue());

        playlistSizes.put(ImageSize.SIZE_SMALL, PlaylistImageSize.SIZE_SMALL.getValue());
        playlistSizes.put(ImageSize.SIZE_MEDIUM, PlaylistImageSize.SIZE_MEDIUM.getValue());
        playlistSizes.put(ImageSize.SIZE_LARGE, PlaylistImageSize.SIZE_LARGE.getValue());
        playlistSizes.put(ImageSize.SIZE_EXTRA_LARGE, PlaylistImageSize.SIZE_EXTRA_LARGE.getValue());
    }

    public static String buildImageUrl(String imageId, ImageType type, ImageSize size) {
        String imageSize = null;

        // This check runs before the switch, so a null imageId returns null even when type is
        // null. A null type would otherwise throw NullPointerException at the switch.
        if (imageId == null) {
            return null;
        }

        String baseUrl = System.getProperty("garrabex.tidal.images_url", "http://resources.tidal.com/images/");
        baseUrl += imageId.replace("-", "/");
        switch (type) {
            case TYPE_ALBUM:
                imageSize = albumSizes.get(size);
                break;
            case TYPE_ARTIST:
                imageSize = artistSizes.get(size);
                break;
            case TYPE_GENRE:
                imageSize = genreSizes.get(size);
                break;
            case TYPE_MOOD:
                imageSize = moodSizes.get(size);
                break;
            case TYPE_PLAYLIST:
                imageSize = playlistSizes.get(size);
                break;
            case TYPE_USER:
                imageSize = userSizes.get(size);
                break;
            // TYPE_CATEGORY and TYPE_INVALID have no map, so they always reach the exception
            // below.
            default:
                break;
        }
        // This also catches a null size, since no map holds a null key.
        if (imageSize == null) {
            throw new IllegalArgumentException("Image size [" + size + "] not valid for Image type [" + type + "]");
        }
        baseUrl += "/";
        baseUrl += imageSize;
        baseUrl += ".jpg";
        return baseUrl;
    }

    public enum ImageType {
        TYPE_ALBUM,
        TYPE_ARTIST,
        TYPE_PLAYLIST,
        TYPE_USER,
        TYPE_MOOD,
        TYPE_GENRE,
        TYPE_CATEGORY,
        TYPE_INVALID
    }

    public enum ImageSize {
        SIZE_SMALL,
        SIZE_MEDIUM,
        SIZE_LARGE,
        SIZE_EXTRA_LARGE
    }

    private enum PlaylistImageSize {
        SIZE_SMALL("160x107"),
        SIZE_MEDIUM("320x214"),
        SIZE_LARGE("480x320"),
        SIZE_EXTRA_LARGE("640x428");

        private final String value;

        PlaylistImageSize(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    private enum MoodImageSize {
        SIZE_MEDIUM("320x320"),
        SIZE_LARGE("540x540"),
        SIZE_EXTRA_LARGE("684x684");

        private final String value;

        MoodImageSize(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    private enum GenreImageSize {
        SIZE_MEDIUM("220x146"),
        SIZE_LARGE("640x426"),
        SIZE_EXTRA_LARGE("1024x256");

        private final String value;

        GenreImageSize(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    private enum UserImageSize {
        SIZE_SMALL("100x100"),
        SIZE_MEDIUM("210x210"),
        SIZE_LARGE("600x600");

        private final String value;

        UserImageSize(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    private enum ArtistImageSize {
        SIZE_SMALL("160x160"),
        SIZE_SMALL_RECTANGULAR("160x107"),
        SIZE_MEDIUM("320x320"),
        SIZE_MEDIUM_RECTANGULAR("320x214"),
        SIZE_LARGE("480x480"),
        SIZE_LARGE_RECTANGULAR("640x428"),
        SIZE_EXTRA_LARGE("750x750"),
        SIZE_EXTRA_LARGE_RECTANGULAR("750x500");

        private final String value;

        ArtistImageSize(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    private enum AlbumImageSize {
        SIZE_SMALL("160x160"),
        SIZE_MEDIUM("320x320"),
        SIZE_LARGE("640x640"),
        SIZE_EXTRA_LARGE("750x750");

        private final String value;

        AlbumImageSize(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

}
