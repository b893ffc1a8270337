package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/**
 * Stand-in for Login with Amazon's ScopeFactory.
 */
public final class ScopeFactory {

    private ScopeFactory() {
    }

    public static Scope scopeNamed(String name) {
        return new Scope(name, null);
    }

    public static Scope scopeNamed(String name, JSONObject data) {
        return new Scope(name, data);
    }
}
