/*
 * Three radio kinds: the default radio, artist radio and user radio.
 */
package com.solrovia.garrabex.sdk.deezer;

public enum DeezerRadioType {
    DEFAULT_RADIO,
    ARTIST_RADIO,
    USER_RADIO
}
