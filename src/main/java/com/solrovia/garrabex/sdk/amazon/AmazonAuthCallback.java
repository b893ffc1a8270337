/*
 * Callback for an authorization attempt: onSuccess and onComplete receive a response Bundle, and
 * onError receives the library's AuthError.
 */
package com.solrovia.garrabex.sdk.amazon;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface AmazonAuthCallback {

    void onSuccess(final Bundle response);

    void onError(final AuthError ae);

    void onComplete(Bundle response);
}
