package com.solrovia.garrabex.sdk.dlna;

/**
 * Told on the main thread when DlnaManager cleans up, so pending loads are cancelled.
 */
public interface SearchListener {
    void onCancelLoad();
}
