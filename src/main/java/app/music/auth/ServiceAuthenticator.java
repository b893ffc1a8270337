/*
 * Declares the sign-in contract a music service implements: it reports a provider id and required
 * permissions, checks or performs sign-in for a device group, and creates a player for a preset in
 * a zone. Since it extends Serializable, an implementation's fields must also be serializable for
 * it to be serialized.
 */
package app.music.auth;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.io.Serializable;

import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

/**
 * This interface's methods are required to enable proper sign in workflows.
 */
public interface ServiceAuthenticator extends Serializable {
    /**
     * Outcome of signIn; callers must handle all four cases, including USER_DIFFERENT.
     */
    public enum SignInResult {
        NO_SIGN_IN_REQUIRED,
        SIGNED_IN,
        SIGN_IN_FAILED,
        USER_DIFFERENT,
    }

    int getProviderId();

    void setSessionListener(ZoneId playbackSource);

    PlaybackError createPlayer(Preset presetRecord, ZoneId playbackSource);

    SignInResult signIn(DeviceGroup speaker, String accountId);

    boolean checkSignedIn(Context context, DeviceGroup speaker, Preset presetRecord);

    String[] getRequiredPermissions();

    void startSignInWithCredentials(Context context, DeviceGroup speaker, String accountId, String userName, String password, String token, AbstractPresetFragment.PlaybackType playbackType, String retryMediaId);
}
