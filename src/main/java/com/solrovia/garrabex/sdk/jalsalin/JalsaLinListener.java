package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Told when the JalsaLin session was reset (signed out or its data cleared).
 */
public interface JalsaLinListener
{
    void onReset();
}
