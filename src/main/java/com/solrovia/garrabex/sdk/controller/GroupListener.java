package com.solrovia.garrabex.sdk.controller;

import java.util.List;

/**
 * Each callback pairs the sessions concerned with the path.
 */
public interface GroupListener {
    void onEntriesChanged(List<PlaybackState> list, String path);

    void onVolumeChanged(String path);

    void onEntriesUpdated(List<PlaybackState> list, String path);

    void onEntriesRemoved(List<PlaybackState> list, String path);

    void onEntriesAdded(List<PlaybackState> list, String path);
}
