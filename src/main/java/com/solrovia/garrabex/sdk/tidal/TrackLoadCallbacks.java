package com.solrovia.garrabex.sdk.tidal;

public interface TrackLoadCallbacks {
}
