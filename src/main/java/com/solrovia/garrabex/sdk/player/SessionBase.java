package com.solrovia.garrabex.sdk.player;

/**
 * Contains the base session properties
 * 
 */
public abstract class SessionBase extends BasePlaybackSession {

}
