package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class PluralIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int mandatoryUpdates = R.plurals.mandatoryUpdates;
    public static int optionalUpdates = R.plurals.optionalUpdates;
    // END named resource ids
}
