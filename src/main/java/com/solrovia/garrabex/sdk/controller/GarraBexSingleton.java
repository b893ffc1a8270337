package com.solrovia.garrabex.sdk.controller;

/**
 * Holds the controller's state: the networked devices, the zones and their connections to the
 * primary speakers, volume, groups, line-in and redistribution, and the listeners.
 */
public class GarraBexSingleton {

    private static final GarraBexSingleton INSTANCE = new GarraBexSingleton();

    public static GarraBexSingleton getInstance() {
        return INSTANCE;
    }

    private GarraBexSingleton() {
    }
}
