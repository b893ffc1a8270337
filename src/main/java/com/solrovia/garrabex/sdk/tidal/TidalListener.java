package com.solrovia.garrabex.sdk.tidal;

/**
 * Told when the Tidal session is reset, to let go of what it holds for that session.
 */
public interface TidalListener {
    void release();
}
