package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon's Region: which Amazon sign-in region serves the app.
 */
public enum Region {
    AUTO, NA, EU, FE
}
