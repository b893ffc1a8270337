/*
 * Turns the app-version response into a yes/no update answer for the sdk's version-check callback,
 * and passes errors straight through to that callback.
 */
package com.solrovia.garrabex;

import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.dto.AppVersion;

public final class AppVersionCallback implements IPhilipsCallback {
    public final PhilipsSdk sdk;

    public AppVersionCallback(PhilipsSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onError(Exception it) {
        sdk.mVersionCheckCallback.onError(it);
    }

    @Override
    public final void onSuccess(Object result) {
        AppVersion appVersion = (AppVersion)result;
        if (appVersion!=null){
            // Versions compare as integers after the dots are dropped: latest "2.1.0" gives 210
            // and current "2.0.9" gives 209, so onSuccess(true); a null result reports nothing.
            if (Integer.parseInt(appVersion.getLatestAppVersion().replace(".",""))>
                    Integer.parseInt(appVersion.getCurrentAppVersion().replace(".",""))){
                //update available
                sdk.mVersionCheckCallback.onSuccess(true);
            }else {
                //no update, up-to-date
                sdk.mVersionCheckCallback.onSuccess(false);
            }
        }
    }
}
