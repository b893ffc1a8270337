package com.solrovia.garrabex.sdk.player;

/**
 * Defines a default session
 * 
 */
public final class DefaultSession extends SessionBase {

}
