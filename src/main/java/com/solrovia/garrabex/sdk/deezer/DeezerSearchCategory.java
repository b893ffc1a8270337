/*
 * Three search categories, for tracks, artists and albums.
 */
package com.solrovia.garrabex.sdk.deezer;

public enum DeezerSearchCategory {
    TRACKS,
    ARTISTS,
    ALBUMS
}
