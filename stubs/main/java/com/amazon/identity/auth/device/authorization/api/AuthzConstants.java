package com.amazon.identity.auth.device.authorization.api;

/**
 * Stand-in for Login with Amazon's AuthzConstants: the keys of the bundles the SDK answers with.
 */
public final class AuthzConstants {

    private AuthzConstants() {
    }

    public enum BUNDLE_KEY {
        TOKEN("com.amazon.identity.auth.device.authorization.token"),
        PROFILE("com.amazon.identity.auth.device.authorization.profile"),
        AUTHORIZATION_CODE("com.amazon.identity.auth.device.authorization.authorizationCode"),
        CAUSE_ID("com.amazon.identity.auth.device.authorization.causeId");

        public final String val;

        BUNDLE_KEY(String val) {
            this.val = val;
        }
    }

    public enum PROFILE_KEY {
        EMAIL("email"), NAME("name"), USER_ID("user_id"), POSTAL_CODE("postal_code");

        public final String val;

        PROFILE_KEY(String val) {
            this.val = val;
        }
    }
}
