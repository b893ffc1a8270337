/*
 * Declares six sort keys as plain constants with no values or behavior.
 */
package com.solrovia.garrabex.sdk.tidal;

public enum TidalSortField {
    NAME,
    ARTIST,
    DATE,
    ALBUM,
    LENGTH,
    INDEX
}
