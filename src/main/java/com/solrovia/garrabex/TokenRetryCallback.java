package com.solrovia.garrabex;

/**
 * Passes a token request's result on to sdk.mVersionCheckCallback. When the failure reason
 * mentions IllegalStateException, it calls getToken once more with this deviceName.
 */
public final class TokenRetryCallback implements com.solrovia.garrabex.data.IPhilipsCallback {
    public final java.lang.String deviceName;
    public final com.solrovia.garrabex.PhilipsSdk sdk;

    public TokenRetryCallback(com.solrovia.garrabex.PhilipsSdk sdk, String deviceName)
    {
        this.sdk = sdk;
        this.deviceName = deviceName;
        return;
    }

    @Override
    public final void onError(Exception e)
    {
        // e must be a PhilipsException, because the cast throws ClassCastException for any other
        // type.
        if (!((com.solrovia.garrabex.model.PhilipsException) e).getReason().contains("IllegalStateException")) {
            this.sdk.mVersionCheckCallback.onError(e);
        } else if (!this.sdk.mbRecheckString) {
            // Retry once with a fresh token for the new device name
            this.sdk.mbRecheckString = true;
            this.sdk.mNewDeviceName = this.deviceName;
            this.sdk.getToken();
        } else {
            // A second matching failure clears the flag instead of retrying, so a later failure
            // can retry again. The error is passed on to mVersionCheckCallback.
            this.sdk.mbRecheckString = false;
            this.sdk.mVersionCheckCallback.onError(e);
        }
        return;
    }

    @Override
    public final void onSuccess(Object response)
    {
        // response must be a Boolean, or the cast throws.
        java.lang.Boolean result = (java.lang.Boolean) response;
        // Unboxing rejects a null result
        result.booleanValue();
        this.sdk.mVersionCheckCallback.onSuccess(result);
        return;
    }
}
