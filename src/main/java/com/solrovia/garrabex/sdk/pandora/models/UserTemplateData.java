/*
 * Serializable lists of allowed collection and search type names. getEnumValues turns either list
 * into AllowedFeatures ordinals.
 */
package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;
import java.util.Arrays;

import util.ArrayUtils;

public class UserTemplateData implements Serializable {

    private String[] mCollectionTypes;
    private String[] mSearchTypes;

    private boolean checkIfValueExists(int[] data, int value){
        for (int j : data) {
            if (j == value) {
                return true;
            }
        }
        return false;
    }

    public String[] getCollectionTypes() {
        return mCollectionTypes;
    }

    public int[] getEnumValues(boolean isFeatures){
        String[] temp;
        if(isFeatures){
            temp = mCollectionTypes;
        } else {
            temp = mSearchTypes;
        }

        // The result is as long as the chosen name list, and a null list throws
        // NullPointerException here. Ordinals fill it from the front in declaration order. Slots
        // left over for unknown or repeated names stay 0.
        int[] types = new int[temp.length];
        int i = 0;
        for(AllowedFeatures feature : AllowedFeatures.values()){
            // Only the filled prefix is checked, so the zero-filled tail is not mistaken for
            // ordinal 0. Example: names {"Y","X","Z"}, where X and Y are the first two constants
            // and Z is none, gives {0,1,0}.
            if(ArrayUtils.contains(temp, feature.name()) && !checkIfValueExists(Arrays.copyOf(types, i), feature.ordinal())) {
                types[i] = feature.ordinal();
                i++;
            }
        }
        return types;
    }

    public String[] getSearchTypes() {
        return mSearchTypes;
    }

    public void setCollectionTypes(String[] collectionTypes) {
        mCollectionTypes = collectionTypes;
    }

    public void setSearchTypes(String[] searchTypes) {
        mSearchTypes = searchTypes;
    }


}
