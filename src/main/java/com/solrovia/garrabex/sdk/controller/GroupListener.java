package com.solrovia.garrabex.sdk.controller;

import java.util.List;

/**
 * Each callback pairs a raw, untyped list with the path concerned.
 */
public interface GroupListener {
    void onEntriesChanged(List list, String path);

    void onVolumeChanged(String path);

    void onEntriesUpdated(List list, String path);

    void onEntriesRemoved(List list, String path);

    void onEntriesAdded(List list, String path);
}
