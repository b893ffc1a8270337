package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Favourite status of one item.
 */
public class StatusData implements Serializable {

    private static final long serialVersionUID = 1L;
    public String mId;
    public boolean mbFavorite;
}
