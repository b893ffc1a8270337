package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/**
 * Stand-in for Login with Amazon's AuthorizeListener: told how a sign-in ended.
 */
public abstract class AuthorizeListener {

    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError error);

    public abstract void onCancel(AuthCancellation cancellation);
}
