package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon's AuthCancellation: the user closed the sign-in page.
 */
public class AuthCancellation {

    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
