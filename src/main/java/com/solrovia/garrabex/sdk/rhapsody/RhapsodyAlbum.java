package com.solrovia.garrabex.sdk.rhapsody;

/**
 * A catalog album, known by its id and name.
 */
public class RhapsodyAlbum extends RhapsodyItem {

    private static final long serialVersionUID = 1L;
}
