package com.solrovia.garrabex.sdk.player;

/**
 * Base class for playback sessions.
 *
 */
public abstract class BasePlaybackSession extends PlaybackResult {

}
