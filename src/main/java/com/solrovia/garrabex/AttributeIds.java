package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class AttributeIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int speaker_icon_attr = R.attr.speaker_icon_attr;
    // END named resource ids
}
