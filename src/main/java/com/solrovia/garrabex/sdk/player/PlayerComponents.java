/*
 * Holds one shared queue, event, session-statistics, config and registry object in public static
 * fields that are created when the class loads and that any code may replace.
 */
package com.solrovia.garrabex.sdk.player;

/**
 * Shared player component instances.
 */
public abstract class PlayerComponents {

    public static PlayerQueue queue = new PlayerQueue();

    public static PlayerEvents events = new PlayerEvents();

    public static PlaybackSessionImpl stats = new PlaybackSessionImpl();

    public static DefaultSession config = new DefaultSession();

    public static DefaultPlayer registry = new DefaultPlayer();
}
