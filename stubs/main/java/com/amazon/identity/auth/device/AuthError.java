package com.amazon.identity.auth.device;

/**
 * Stand-in for Login with Amazon's AuthError (no registry serves the SDK): a failed sign-in or
 * token request, with its type.
 */
public class AuthError extends Exception {

    public enum ERROR_TYPE {
        ERROR_INVALID_GRANT, ERROR_UNAUTHORIZED_CLIENT, ERROR_SERVER_REPSONSE, ERROR_IO, ERROR_UNKNOWN
    }

    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    public ERROR_TYPE getType() {
        return type;
    }
}
