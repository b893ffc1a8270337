package com.solrovia.garrabex.sdk.player;

/**
 * A marker interface for a {@link PlayerCore}.
 *
 */
public interface MarkerPlayer extends PlayerCore {



}
