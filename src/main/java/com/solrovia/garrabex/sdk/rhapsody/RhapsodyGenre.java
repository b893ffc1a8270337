package com.solrovia.garrabex.sdk.rhapsody;

/**
 * A catalog genre, known by its id and name.
 */
public class RhapsodyGenre extends RhapsodyItem {

    private static final long serialVersionUID = 1L;
}
