package com.solrovia.garrabex.sdk.player;

/**
 * The service refused the request because its skip limit is reached.
 */
public final class PlayerEvents extends PlaybackResult {

}
