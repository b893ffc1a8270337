package com.solrovia.garrabex.sdk.amazon;

/**
 * A pending load that can be called off when a newer request replaces it.
 */
public interface AmazonListener {
    void onCancel();
}
