package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The cover art urls of an item, one per size
 */
public class Image implements Serializable {

    public enum ImageSizeEnum {
        SMALL,
        MEDIUM,
        LARGE
    }

    private String small;
    private String medium;
    private String large;

    public Image() {
    }

    public Image(String small, String medium, String large) {
        this.small = small;
        this.medium = medium;
        this.large = large;
    }

    /**
     * Returns the url of the given size, or the nearest size the service gave
     */
    public String getUrl(ImageSizeEnum size) {
        String url;
        switch (size) {
            case SMALL:
                url = small != null ? small : medium;
                break;
            case LARGE:
                url = large != null ? large : medium;
                break;
            default:
                url = medium;
                break;
        }
        return url != null ? url : (large != null ? large : small);
    }

    public String getSmall() {
        return small;
    }

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }
}
