/*
 * Handles a token response. A non-empty token is saved, then used for the app-version check and,
 * when a name recheck is pending, for a string-compliance check. Any other token sends an error to
 * the version-check callback.
 */
package com.solrovia.garrabex;

import repository.PhilipsRepositoryImpl;

import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.dto.Token;
import com.solrovia.garrabex.model.PhilipsException;

public final class TokenResultCallback implements IPhilipsCallback {
    public final PhilipsSdk sdk;

    public TokenResultCallback(PhilipsSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onError(Exception it) {
        sdk.mVersionCheckCallback.onError(it);
    }

    @Override
    public final void onSuccess(Object result) {
        Token token = (Token)result;
        //process token result: store it and check app version, otherwise report invalid token
        if (token!=null && token.getToken()!=null && !token.getToken().isEmpty()) {
            ((PhilipsRepositoryImpl)sdk.mPhilipsRepository).tokenStorage.save(token);

            sdk.checkAppVersion(token.getToken());
            //recheck if the name is changed
            if (sdk.mbRecheckString){
                // Uses the same version-check callback, so that callback receives results from
                // both checks.
                sdk.checkStringCompliance(sdk.mNewDeviceName, sdk.mVersionCheckCallback);
            }
        } else {
            // A null token object, a null string and "" all end here as "Token invalid".
            sdk.mVersionCheckCallback.onError(new PhilipsException("Token invalid"));
        }
    }
}
