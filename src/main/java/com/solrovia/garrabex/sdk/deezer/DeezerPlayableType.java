/*
 * Two values, TRACK and RADIO, naming kinds of playable Deezer item.
 */
package com.solrovia.garrabex.sdk.deezer;

public enum  DeezerPlayableType {
    TRACK,
    RADIO
}
