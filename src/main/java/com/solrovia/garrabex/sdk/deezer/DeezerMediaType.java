/*
 * Five kinds of Deezer media: track, album, artist, playlist and radio.
 */
package com.solrovia.garrabex.sdk.deezer;

public enum  DeezerMediaType {
    TRACK,
    ALBUM,
    ARTIST,
    PLAYLIST,
    RADIO
}
