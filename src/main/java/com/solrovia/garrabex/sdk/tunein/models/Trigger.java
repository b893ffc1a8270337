/*
 * Five constants; declaration order fixes their ordinal() and values() order.
 */
package com.solrovia.garrabex.sdk.tunein.models;

public enum Trigger{
    STOP,
    PERIODIC,
    PAUSE,
    FAIL,
    END;
}
