package com.solrovia.garrabex.sdk.tidal;

/**
 * A track as it stands in a mix: a Track, so a mix's tracks fill any track list.
 */
public class MixTrackData extends Track {
}
