package com.solrovia.garrabex.sdk.amazon;

/**
 * Enum used to define values for thumbs rating types.
 */
public enum ThumbsRating {
    THUMBS_UP("thumbs_up"),
    THUMBS_DOWN("thumbs_down"),
    NEUTRAL("neutral");

    private final String label;

    ThumbsRating(String label) {
        this.label = label;
    }

    /**
     * Package-private, so only code in this package can read the label.
     */
    String getValue() {
        return label;
    }
}
