package com.solrovia.garrabex.sdk.rhapsody;

/**
 * A catalog artist, known by its id and name.
 */
public class RhapsodyArtist extends RhapsodyItem {

    private static final long serialVersionUID = 1L;
}
