package com.solrovia.garrabex.sdk.tidal;

/**
 * The name the Tidal screens build catalog image addresses under; the builder is {@link Analytics2}
 * (its base address is the setting "garrabex.tidal.images_url").
 */
public abstract class TidalImages extends Analytics2 {
}
