package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Interface which allows a more specific object to be retrieved by name.
 */
public interface PlayerFactory {

    /**
     * Retrieve a more specific object for the given name and zone.
     *
     * @param className - name of the player to retrieve
     * @param zoneAwarePlayerType - the {@link ZoneId} being retrieved for
     * @return the {@link StreamFormat} for the given name and zone
     */
     public StreamFormat createPlayer(String className, ZoneId zoneAwarePlayerType);
}
