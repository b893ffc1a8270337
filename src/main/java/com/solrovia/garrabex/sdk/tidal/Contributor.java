package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * A person credited on a track, with the role (e.g. Composer).
 */
public class Contributor implements Serializable {
    private String mName;
    private String mRole;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String role) {
        mRole = role;
    }
}
