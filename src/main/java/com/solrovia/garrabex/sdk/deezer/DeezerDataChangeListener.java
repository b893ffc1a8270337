/*
 * Single no-argument callback that implementers use to react when data changes.
 */
package com.solrovia.garrabex.sdk.deezer;

public interface DeezerDataChangeListener {

    void onDataChanged();
}
