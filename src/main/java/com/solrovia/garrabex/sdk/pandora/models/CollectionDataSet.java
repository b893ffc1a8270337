/*
 * Serializable holder for an array of Pandora collections that can be replaced outright or grown
 * batch by batch through addCollections.
 */
package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

import util.ArrayUtils;

public class CollectionDataSet implements Serializable {

    private PandoraCollection[] mCollections;

    public void addCollections(PandoraCollection[] collections) {
        // On the first add the given array itself is stored, so a null argument leaves the set
        // empty. Later adds replace the field with ArrayUtils.concat of the old and new arrays.
        if(mCollections == null) {
            mCollections = collections;
        } else {
            PandoraCollection[] destination = ArrayUtils.concat(mCollections, collections);
            mCollections = destination;
        }
    }

    public PandoraCollection[] getCollections() {
        return mCollections;
    }

    public void setCollections(PandoraCollection[] collections) {
        mCollections = collections;
    }

}
