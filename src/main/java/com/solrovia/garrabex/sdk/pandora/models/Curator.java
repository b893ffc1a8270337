package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Who curates a station; Pandora-made stations carry a name starting with "Pandora".
 */
public class Curator implements Serializable {

    private String mName;

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }
}
