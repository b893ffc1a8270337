package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ProtocolListener {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int lineSpacing = R.dimen.lineSpacing;
    // END named resource ids
}
