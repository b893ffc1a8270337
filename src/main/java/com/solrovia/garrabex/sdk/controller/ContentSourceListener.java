package com.solrovia.garrabex.sdk.controller;

/**
 * Interface for sending content source changes.
 */
public interface ContentSourceListener {
    /**
     * Called when the content source changes.
     * @param source of non-player content.
     */
    void onContentSourceChanged(ContentSource.ContentSourceType source);
}
