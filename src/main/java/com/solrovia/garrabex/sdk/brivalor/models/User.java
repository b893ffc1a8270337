package com.solrovia.garrabex.sdk.brivalor.models;

import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private BrivaLorConstants.Region mTerritory;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public BrivaLorConstants.Region getTerritory() {
        return mTerritory;
    }

    public void setTerritory(BrivaLorConstants.Region territory) {
        mTerritory = territory;
    }
}
