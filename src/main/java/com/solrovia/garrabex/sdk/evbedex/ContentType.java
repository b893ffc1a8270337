package com.solrovia.garrabex.sdk.evbedex;

/**
 * The kinds of EvbeDex content the source plays
 */
enum ContentType {
    STATION,
    EPISODE
}
