package com.solrovia.garrabex.sdk.player;

/**
 * Result of a player check (prepare, getPlaybackStatus, next/previous checks). The shared
 * instances are the fields of {@link PlayerComponents}; callers tell them apart by type.
 */
public abstract class PlaybackResult extends PlayerComponents {

}
