/*
 * Connects TuneIn stations to the preset system and to music-service sign-in, as one lazily
 * created singleton reached through Companion.getInstance(). Most work is forwarded to the
 * TuneInManager singleton: the zone is passed on, a player is created from a Child stored as JSON
 * in the preset's extra data, and the currently playing Child is captured with its JSON into a
 * PresetInfo. Sign-in checks compare the given username with the manager's user id and connection
 * state. checkSignedIn restores the manager and initializes it only when location is enabled.
 * Interactive sign-in starts with a local broadcast whose action asks for a music-service login
 * activity.
 */
package app.tunein.presets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.tunein.models.Child;
import com.solrovia.garrabex.sdk.tunein.models.TuneInException;

import kotlin.text.StringsKt;

import java.util.HashSet;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.preset2.Preset;

import app.preset.ui2.AbstractPresetFragment;

import app.music.auth.ServiceAuthenticator;

import app.tunein.TuneInErrorCode;
import app.tunein.TuneInManager;

public final class TuneInPresetHandler implements ServiceAuthenticator, PresetProvider {
    public static final Accessor Companion = new Accessor(null);
    private static final Lazy<TuneInPresetHandler> lazyInstance = LazyKt.lazy(InstanceInitializer.INSTANCE);

    private TuneInPresetHandler() {
    }

    public /* synthetic */ TuneInPresetHandler(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final Lazy<TuneInPresetHandler> getLazyInstance() {
        return lazyInstance;
    }

    @Override
    public int getProviderId() {
        return StringResourceIds.tuneInProviderName;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        Intrinsics.checkNotNullParameter(zoneId, "zoneEnum");
        // Forwards the zone to the shared TuneInManager; this class keeps no zone of its own.
        TuneInManager.Companion.getInstance().setZone(zoneId);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        Child deserializeChild;
        Intrinsics.checkNotNullParameter(preset, "preset");
        Intrinsics.checkNotNullParameter(zoneId, "zoneEnum");
        String presetExtraData = preset.getPresetExtraData();
        Intrinsics.checkNotNullExpressionValue(presetExtraData, "getPresetExtraData(...)");
        // Deserialization runs outside the try, so malformed or empty extra data fails here with a
        // Gson or null-check exception rather than returning INVALID_METADATA.
        deserializeChild = ChildJsonConverter.Companion.getInstance().deserializeChild(presetExtraData);
        try {
            // TuneInException is thrown without being declared
            if (false) {
                throw (TuneInException) null;
            }
            // The player is built from the stored Child and the given zone, and the manager's
            // result is passed back unchanged.
            return TuneInManager.Companion.getInstance().createPlayer(deserializeChild, zoneId);
        } catch (TuneInException tuneInException) {
            tuneInException.printStackTrace();
            // Every TuneInException from the manager maps to INVALID_METADATA after its stack
            // trace is printed.
            return PlaybackError.INVALID_METADATA;
        }
    }

    @Override
    public boolean isSamePreset(Preset preset, Preset preset2) {
        Intrinsics.checkNotNullParameter(preset, "preset1");
        Intrinsics.checkNotNullParameter(preset2, "preset2");
        // Two presets match when name, art URL and container are equal (null equals null) and
        // their device ids form the same set, so order and repeats are ignored: [a, b, a] matches
        // [b, a]. Extra data is not compared, and a null device-id list throws from the HashSet
        // constructor.
        return Intrinsics.areEqual(preset.getPresetName(), preset2.getPresetName()) && Intrinsics.areEqual(preset.getPresetArtUrl(), preset2.getPresetArtUrl()) && Intrinsics.areEqual(preset.getPresetContainer(), preset2.getPresetContainer()) && Intrinsics.areEqual(new HashSet<>(preset.getDeviceIds()), new HashSet<>(preset2.getDeviceIds()));
    }

    @Override
    public boolean isEnabled() {
        // Always reports TuneIn as available, without consulting any setting.
        return true;
    }

    @Override
    public PresetInfo getPresetInfo() {
        String sessionId;
        String userId;
        TuneInManager tuneInManager = TuneInManager.Companion.getInstance();
        ChildJsonConverter childJsonConverter = ChildJsonConverter.Companion.getInstance();
        MediaSource player = tuneInManager.getPlayer();
        // Without a player there is nothing to capture, so no PresetInfo is made.
        if (player == null) {
            return null;
        }
        Child currentChild = tuneInManager.getCurrentChild();
        if (currentChild != null) {
            String title = currentChild.getTitle();
            String image = currentChild.getImage();
            sessionId = tuneInManager.getSessionId();
            // The Child is serialized before the title check, in the same JSON form that
            // createPlayer deserializes.
            String serializeChild = childJsonConverter.serializeChild(currentChild);
            // A missing title yields null, as does a missing current child. A missing image or
            // user id only becomes an empty string, and the session id is passed through even when
            // null.
            if (title != null) {
                if (image == null) {
                    image = "";
                }
                String displayName = player.getDisplayName();
                userId = tuneInManager.getUserId();
                if (userId == null) {
                    userId = "";
                }
                // Besides the source name, title, image, session id, JSON and user id, every other
                // slot gets a fixed value: empty strings, false flags and REPEAT_OFF.
                return new PresetInfo(displayName, title, image, sessionId, "", serializeChild, "", userId, false, false, false, RepeatMode.REPEAT_OFF, false);
            }
        }
        return null;
    }

    @Override
    public SignInResult signIn(DeviceGroup device, String username) {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(username, "username");
        try {
            // TuneInException is thrown without being declared
            if (false) {
                throw (TuneInException) null;
            }
            TuneInManager tuneInManager = TuneInManager.Companion.getInstance();
            String userId = tuneInManager.getUserId();
            // A null or blank stored user id means no one is signed in, which gives SIGN_IN_FAILED
            // whatever username is passed.
            if (userId != null && !StringsKt.isBlank(userId)) {
                if (Intrinsics.areEqual(username, userId)) {
                    // The match is exact and case-sensitive. A ready manager must also be
                    // connected, and a manager that is not ready must be active; for example,
                    // ready and active but not connected returns SIGN_IN_FAILED.
                    return (tuneInManager.isReady() ? tuneInManager.isConnected() : tuneInManager.isActive()) ? SignInResult.SIGNED_IN : SignInResult.SIGN_IN_FAILED;
                }
                return SignInResult.USER_DIFFERENT;
            }
            return SignInResult.SIGN_IN_FAILED;
        } catch (TuneInException tuneInException) {
            TuneInErrorCode tuneInErrorEnum = tuneInException.getTuneInErrorEnum();
            String localizedMessage = tuneInException.getLocalizedMessage();
            new StringBuilder().append(tuneInErrorEnum).append(" ").append(localizedMessage);
            // Any TuneInException during the check is treated as a failed sign-in.
            tuneInException.printStackTrace();
            return SignInResult.SIGN_IN_FAILED;
        }
    }

    @Override
    public boolean checkSignedIn(Context applicationContext, DeviceGroup device, Preset preset) {
        Intrinsics.checkNotNullParameter(applicationContext, "applicationContext");
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(preset, "preset");
        TuneInManager.Accessor accessor = TuneInManager.Companion;
        TuneInManager companion = accessor.getInstance();
        // Restore must succeed first; if it fails, location is never checked and no initialization
        // happens.
        boolean restore = companion.restore(applicationContext, device);
        if (!restore) {
            return false;
        }
        // With location enabled, the manager is initialized from the preset container, our MAC
        // address and the brand's partner id, and true is returned once initialize returns.
        if (ApplicationSingleton.getInstance().isLocationEnabled()) {
            String presetContainer = preset.getPresetContainer();
            // Throws if the preset has no container, before any initialize call.
            Intrinsics.checkNotNullExpressionValue(presetContainer, "getPresetContainer(...)");
            TuneInManager companion2 = accessor.getInstance();
            String ourMacAddress = GarraBexController.getInstance().getOurMacAddress();
            Intrinsics.checkNotNullExpressionValue(ourMacAddress, "getOurMacAddress(...)");
            TuneInManager companion3 = accessor.getInstance();
            Brand brand = BrandConstants.brand;
            Intrinsics.checkNotNullExpressionValue(brand, "PARTNER");
            companion2.initialize(presetContainer, "YOUR_TUNEIN_ID", ourMacAddress, companion3.getPartnerId(brand));
            return true;
        }
        // The user sees why the preset could not start, and the caller gets false.
        Toast.makeText(applicationContext, applicationContext.getResources().getString(StringResourceIds.locationRequiredMessage), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public String[] getRequiredPermissions() {
        // A new array is built on each call, so callers may change it without affecting later
        // results.
        return new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup device, String username, String signInResultIntentAction, String signInResultIntentExtraResult, String signInResultIntentExtraUsername, AbstractPresetFragment.PlaybackType startPanelPlaybackType, String serviceName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(signInResultIntentAction, "signInResultIntentAction");
        Intrinsics.checkNotNullParameter(signInResultIntentExtraResult, "signInResultIntentExtraResult");
        Intrinsics.checkNotNullParameter(signInResultIntentExtraUsername, "signInResultIntentExtraUsername");
        Intrinsics.checkNotNullParameter(startPanelPlaybackType, "startPanelPlaybackType");
        Intrinsics.checkNotNullParameter(serviceName, "serviceName");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Device, username, service name, playback type and TUNEIN_STATION travel as bundle extras
        // under fixed keys, which the receiver must read with the same strings.
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", device);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", serviceName);
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", startPanelPlaybackType);
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.TUNEIN_STATION);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(bundle);
        // LocalBroadcastManager delivers only within this app's process and queues the intent, so
        // this method returns before any receiver runs and reports no result.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static final class Accessor {
        private Accessor() {
        }

        public /* synthetic */ Accessor(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final TuneInPresetHandler getInstance() {
            // The first call creates the handler through InstanceInitializer, and later calls
            // return that same object.
            return getLazyInstance().getValue();
        }
    }

    static final class InstanceInitializer extends Lambda implements Function0 {
        public static final InstanceInitializer INSTANCE = new InstanceInitializer();

        InstanceInitializer() {
            super(0);
        }

        @Override
        public final TuneInPresetHandler invoke() {
            return new TuneInPresetHandler(null);
        }
    }
}
