package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon's ProfileScope: the profile permissions.
 */
public final class ProfileScope {

    private ProfileScope() {
    }

    public static Scope profile() {
        return ScopeFactory.scopeNamed("profile");
    }

    public static Scope userId() {
        return ScopeFactory.scopeNamed("profile:user_id");
    }

    public static Scope postalCode() {
        return ScopeFactory.scopeNamed("postal_code");
    }
}
