/*
 * Holds one mutable static layout id, set to a literal default.
 */
package com.solrovia.garrabex;

public abstract class DefaultLayoutIds {
    public static int defaultLayoutId = 2130903040;
}
