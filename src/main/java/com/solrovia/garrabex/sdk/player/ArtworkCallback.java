package com.solrovia.garrabex.sdk.player;

import android.graphics.Bitmap;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Callback for artwork loaded for a media source.
 */
public interface ArtworkCallback {

    /**
     * Reports artwork for one source in one zone; success tells whether the load worked, so read
     * it before using the bitmap.
     */
    void onArtworkLoaded(ZoneId group, MediaSource category, Bitmap embed, boolean success);
}
