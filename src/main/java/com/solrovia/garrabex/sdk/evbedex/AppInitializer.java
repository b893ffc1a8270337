package com.solrovia.garrabex.sdk.evbedex;

/**
 * One of the EvbeDex service's listeners: remembers whether the service was entered in this run.
 */
class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    private boolean entered;

    static AppInitializer getInstance() {
        return INSTANCE;
    }

    synchronized void onEntered() {
        entered = true;
    }

    synchronized boolean isEntered() {
        return entered;
    }
}
