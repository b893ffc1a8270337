package com.solrovia.garrabex.sdk.player;

/**
 * Implementation of a streaming session
 * 
 */
public final class PlaybackSessionImpl extends BasePlaybackSession {

}
