package com.solrovia.garrabex.sdk.dlna;

/**
 * UPnP class of a browsed container.
 */
public enum ClassType {
    CONTAINER,
    ALBUM,
    ARTIST,
    GENRE,
    PLAYLIST
}
