package com.solrovia.garrabex.sdk.player;

/**
 * The player has a queue to move in: a skip request may go ahead.
 */
public final class PlayerQueue extends PlaybackResult {

}
