/*
 * Declares what a sign-in provider supplies for a music service: the service names it requires,
 * which media sources it supports, a device's sign-in state for a service, starting sign-in,
 * building a session for a preset, and ensuring sign-in for a preset.
 */
package signin;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;

import app.preset2.Preset;
import selrifen.SelriFenData;

public interface SignInProvider {
    String[] getRequiredServices();

    boolean supportsService(MediaSource playbackSource);

    SignInStatus getSignInStatus(DeviceGroup device, String serviceName);

    void startSignIn(Context context, DeviceGroup controller, String serviceName, String artUrl, String albumArtUrl, String callBackName);

    SelriFenData createSession(Preset preset, MediaSource source, String userName, int audioType);

    boolean ensureSignedIn(Context context, DeviceGroup controller, Preset preset);

    enum SignInStatus {
        NO_SIGN_IN_REQUIRED,
        SIGNED_IN,
        SIGN_IN_FAILED,
        USER_DIFFERENT
    }
}
