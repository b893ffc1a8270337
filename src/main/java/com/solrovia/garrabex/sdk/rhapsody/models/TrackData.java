package com.solrovia.garrabex.sdk.rhapsody.models;

import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrack;

/**
 * A track as the native SDK (or its stand-in) returns it; all of its values live in
 * {@link RhapsodyTrack}.
 */
public class TrackData extends RhapsodyTrack {

    private static final long serialVersionUID = 1L;
}
