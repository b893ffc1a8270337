package com.solrovia.garrabex.sdk.dlna;

/**
 * Told by DlnaManager when an item has started playing or the SDK is released, so the listener
 * can let go of its incremental loader.
 */
public interface DlnaEventListener {
    void onReleaseLoader();
}
