package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * One favourite item; acknowledged once the server has confirmed it.
 */
public class FavoriteData implements Serializable {

    private static final long serialVersionUID = 1L;
    public String mId;
    public String mType;
    public boolean mbAcknowledged;
}
