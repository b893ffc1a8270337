/*
 * Picks one image URL by requested size from an array treated as small, medium and large at
 * indices 0, 1 and 2, falling back to smaller entries when a larger one is missing or has no
 * usable URL.
 */
package com.solrovia.garrabex.sdk.brivalor.models;

import util.StringUtils;

import brivalor.ImageSize;

public class ImageUtility {

    public static String getImageUrl(Image[] images, ImageSize size) {
        String url = "";

        if (images != null && images.length > 0) {
            // Example: LARGE with only two images skips index 2 and tries index 1; if that URL is
            // empty it falls to index 0, and if nothing passes, the last value read is returned.
            switch (size) {
                case LARGE:
                    if (images.length > 2) {
                        url = images[2].getUrl();
                        if (StringUtils.isNotEmpty(url))
                            return url;
                    }
                    // falls through to the next smaller size
                case MEDIUM:
                    if (images.length > 1) {
                        url = images[1].getUrl();
                        if (StringUtils.isNotEmpty(url))
                            return url;
                    }
                    break;
                case SMALL:
                    break;
                // Any other size returns the empty string without reading the array.
                default:
                    return url;
            }

            if (images.length >= 1) {
                url = images[0].getUrl();
                if (StringUtils.isNotEmpty(url))
                    return url;
            }
        }

        return url;
    }
}
