package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/**
 * Stand-in for Login with Amazon's Scope: a permission asked for, with its optional data.
 */
public class Scope {

    private final String name;
    private final JSONObject data;

    Scope(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public JSONObject getScopeData() {
        return data;
    }
}
