/*
 * Reports the position and duration of a media source playing in a zone.
 */
package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Callback for progress.
 */
public interface ProgressCallback {

    void onProgressChanged(ZoneId zone, MediaSource playSource, long progress, long duration);
}
