/*
 * Implements SignInProvider with answers that opt out of everything: no sign-in status, no
 * supported media source, ensureSignedIn reporting false, no session and no required services,
 * while startSignIn does nothing.
 */
package evbedex;

import android.content.Context;

import app.preset2.Preset;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;
import selrifen.SelriFenData;
import signin.SignInProvider;

/**
 * Sign in provider for services that don't have any authentication.
 */

public class NullPresetSource implements SignInProvider {

    /**
     * The null results from this method, createSession and getRequiredServices are returned as is,
     * so callers must handle null.
     */
    @Override
    public SignInStatus getSignInStatus(DeviceGroup host, String accountServiceId) {
        return null;
    }

    @Override
    public boolean supportsService(MediaSource source) {
        return false;
    }

    @Override
    public boolean ensureSignedIn(Context context, DeviceGroup host, Preset preset) {
        return false;
    }

    @Override
    public SelriFenData createSession(Preset preset, MediaSource source, String albumSource, int presetId) {
        return null;
    }

    @Override
    public String[] getRequiredServices() {
        return null;
    }

    @Override
    public void startSignIn(Context context, DeviceGroup host, String accountServiceId, String username, String accountProviderUid, String refreshToken) {
    }
}
