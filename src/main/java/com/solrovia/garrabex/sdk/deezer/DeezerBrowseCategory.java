/*
 * Package-private set of seven browse sections, from albums and charts to radio.
 */
package com.solrovia.garrabex.sdk.deezer;

enum DeezerBrowseCategory {
    ALBUMS,
    ARTISTS,
    ARTIST_RADIO,
    CHARTS,
    FLOW,
    PLAYLIST,
    RADIO
}
