/*
 * Ignores the success payload and asks the sdk for a token; failures go to the sdk's version-check
 * callback.
 */
package com.solrovia.garrabex;

import com.solrovia.garrabex.data.IPhilipsCallback;

public final class PhilipsTokenRequestCallback implements IPhilipsCallback {
    public final PhilipsSdk sdk;

    public PhilipsTokenRequestCallback(PhilipsSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onError(Exception it) {
        sdk.mVersionCheckCallback.onError(it);
    }

    @Override
    public final void onSuccess(Object o) {
        sdk.getToken();
    }
}
