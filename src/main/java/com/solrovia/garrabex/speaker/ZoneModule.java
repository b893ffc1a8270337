package com.solrovia.garrabex.speaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.preset2.Preset;
import app.zone.control.PlaybackOptions;
import app.zone.control.ZoneMenuEntry;
import app.zone.control.ZonePairing;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.ProgressCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The card of one zone of this phone: what the zone plays, its transport and volume, and the
 * switch of the zone to another speaker or group.
 */
public class ZoneModule extends AbstractSpeakerModule implements PlayerEventListener, ProgressCallback, ZoneEventListener {

    /** How a zone plays: normally, or in critical listening (full quality, no processing). */
    public enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE
    }

    private static final int MAX_VOLUME = 100;

    final ZoneId zoneId;
    final ApplicationSingleton app = ApplicationSingleton.getInstance();
    final GarraBexController controller = GarraBexController.getInstance();
    final PlaybackDisplay playerManager = new PlaybackDisplay();
    private final PlayerFacade player = PlayerFacade.getInstance();
    private final Activity hostActivity;
    private final PlayerStateListener mediaListener;
    private Preset preset;
    private String groupName;
    private SpeakerGroup groupToEdit;
    private boolean transitioningToSwitch;
    private boolean switchLoaderInitialized;
    private boolean groupLoaderInitialized;
    private boolean listening;

    /**
     * Shows the zone's title, art and progress as the player reports them.
     */
    static class PlaybackDisplay {

        void updateTitle(ZoneModule module, ZoneId zone) {
            String title = module.player.getTitle(zone);
            if (title != null) {
                module.setTitle(title);
            }
        }

        void updateArtwork(ZoneModule module, ZoneId zone) {
            SongInfo song = module.player.getCurrentSource(zone);
            if (song != null) {
                Bitmap artwork = module.player.getArtwork(false, zone);
                module.showAlbumArt(song, artwork, ApplicationSingleton.getIconResId(module.player.getSource(zone)), true);
            }
        }

        void updateProgress(ZoneModule module, ZoneId zone) {
            SongInfo song = module.player.getCurrentSource(zone);
            if (song != null) {
                int duration = (int) module.player.getDuration(zone);
                int position = (int) module.player.getElapsedTime(zone);
                module.showTrackInfo(song, song.getArtistName(), duration, position, false);
            }
        }
    }

    /**
     * Frees the zone from its current speaker or group, then reports whether the new target
     * should be paired: the result bundle carries the target under the keys it was given.
     */
    public static class SwitchAsyncTaskLoader extends AsyncTaskLoader<Bundle> {

        private final String moduleName;
        private final ZoneId zone;
        private final DeviceGroup device;
        private final SpeakerGroup group;
        private final ArrayList<DeviceGroup> groupDevices;

        public SwitchAsyncTaskLoader(Context context, String moduleName, ZoneId zone, DeviceGroup device,
                                     SpeakerGroup group, ArrayList<DeviceGroup> groupDevices) {
            super(context);
            this.moduleName = moduleName;
            this.zone = zone;
            this.device = device;
            this.group = group;
            this.groupDevices = groupDevices;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public Bundle loadInBackground() {
            GarraBexController controller = GarraBexController.getInstance();
            PlayerFacade.getInstance().stop(zone);
            if (controller.isZonePaired(zone)) {
                ZonePairing.unpairZone(zone);
            }
            Bundle result = new Bundle();
            result.putBoolean("switch_pair_boolean", (device != null || group != null) && !controller.isZonePaired(zone));
            result.putSerializable("switch_garrabex_group", group);
            result.putSerializable("switch_garrabex_group_device_list", groupDevices);
            result.putSerializable("switch_garrabex_device", device);
            result.putString("switch_module", moduleName);
            return result;
        }
    }

    ZoneModule(Activity activity, ViewGroup parent, ZoneId zoneId, SpeakerBrowserView presenter) {
        super(activity, parent, presenter);
        this.hostActivity = activity;
        this.zoneId = zoneId;
        this.mediaListener = new PlayerStateListener(this);
    }

    // -- accessors of the module's helpers -------------------------------------------------------

    static ZoneId getZoneEnumOf(ZoneModule module) {
        return module.zoneId;
    }

    static Activity getHostActivity(ZoneModule module) {
        return module.hostActivity;
    }

    static int getZoneColorRes(ZoneModule module) {
        return module.zoneId == ZoneId.ZONE_0 ? StringIds.zoneColorPrimary : StringIds.zoneColorSecondary;
    }

    static void setTransitioningToSwitch(ZoneModule module, boolean transitioning) {
        module.transitioningToSwitch = transitioning;
    }

    static void setSwitchLoaderInitialized(ZoneModule module, boolean initialized) {
        module.switchLoaderInitialized = initialized;
    }

    static void setGroupLoaderInitialized(ZoneModule module, boolean initialized) {
        module.groupLoaderInitialized = initialized;
    }

    static String getGroupName(ZoneModule module) {
        return module.groupName;
    }

    static void setGroupName(ZoneModule module, String name) {
        module.groupName = name;
    }

    static SpeakerGroup getGroupToEdit(ZoneModule module) {
        return module.groupToEdit;
    }

    /** Pairs the group's first speaker with the zone and links the others to it. */
    static void runPairWithGroup(ZoneModule module, SpeakerGroup group, boolean linkOthers, ArrayList<DeviceGroup> devices) {
        List members = devices != null ? devices : group.getDevices();
        if (members == null || members.isEmpty()) {
            return;
        }
        DeviceGroup primary = (DeviceGroup) members.get(0);
        module.controller.pairWithGarraBex(primary, module.zoneId, true);
        if (linkOthers) {
            for (int i = 1; i < members.size(); i++) {
                module.controller.linkDevice((DeviceGroup) members.get(i), module.zoneId);
            }
        }
        module.playerState.setGroup(group, module.getModuleName());
        module.playerState.setConnectionState(ConnectionState.CONNECTING_STATE, module.getModuleName());
        module.updateMenu();
    }

    static void runPairWithDevice(ZoneModule module, DeviceGroup device) {
        module.controller.pairWithGarraBex(device, module.zoneId, true);
        module.playerState.setDevice(device, module.getModuleName());
        module.playerState.setConnectionState(ConnectionState.CONNECTING_STATE, module.getModuleName());
        module.updateMenu();
    }

    /** Shows the zone's service, what it plays and the transport buttons its source offers. */
    static void runUpdatePlaybackDisplay(ZoneModule module, ZoneMenuEntry service, MediaSource source) {
        module.playerState.setMusicService(service, module.getModuleName());
        module.showConnectedSource(service.getTitle(), module.zoneId);
        module.playerManager.updateTitle(module, module.zoneId);
        module.playerManager.updateArtwork(module, module.zoneId);
        module.setPlaying(module.player.isPlaying(module.zoneId));
        PlaybackOptions options = module.options();
        module.setButtonStates(options.supportsPrevious(), options.supportsPlayPause(), options.supportsNext(),
                options.getPreviousIcon(), options.getPlayPauseIcon(), options.getNextIcon());
        module.resetSourceView();
    }

    // -- what the module fragment calls ----------------------------------------------------------

    public ZoneId getZoneEnum() {
        return zoneId;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    boolean isZonePaired() {
        return controller.isZonePaired(zoneId);
    }

    public void setPreset(Preset preset) {
        this.preset = preset;
        if (preset != null) {
            setTitle(preset.getPresetName());
        }
    }

    /**
     * The zone's primary speaker was lost, powered off, taken over or switched to its own input:
     * the module screen is told, which tells the activity to show the matching dialog.
     */
    @Override
    public void onZoneEvent(ControllerEvent event, String deviceId, ZoneId zone) {
        if (zone != zoneId) {
            return;
        }
        switch (event) {
            case COMMUNICATION_LOST:
                WeakReferenceHelper.invokeIfAlive(presenterRef, view -> ((SpeakerBrowserView) view).showCommunicationLost(getModuleName()));
                break;
            case POWER_OFF:
                WeakReferenceHelper.invokeIfAlive(presenterRef, view -> ((SpeakerBrowserView) view).onPrimaryDevicePoweredOff(getModuleName()));
                break;
            case TAKEN_OVER:
                WeakReferenceHelper.invokeIfAlive(presenterRef, view -> ((SpeakerBrowserView) view).showTakenOver(getModuleName()));
                break;
            case AUXIN_PLUGGED_IN:
                WeakReferenceHelper.invokeIfAlive(presenterRef, view -> ((SpeakerBrowserView) view).onPrimaryDeviceSourceSwitch(getModuleName()));
                break;
            default:
                break;
        }
    }

    /** Stops what the zone plays. */
    public void stopAudio() {
        player.stop(zoneId);
    }

    /** Whether this zone is a critical listening zone, as the module store keeps it. */
    public ZoneType getZoneType() {
        return playerState.getZoneType(getModuleName());
    }

    /** Pauses the zone while it plays the line-in of one of its speakers. */
    public void pauseLineIn() {
        if (controller.getInputSource(zoneId) == InputSource.LINE_IN) {
            player.pause(zoneId);
        }
    }

    @Override
    public String getModuleName() {
        return ZoneModuleStore.zoneModuleKey(zoneId);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.zoneModuleThemeId;
    }

    @Override
    SessionType getPlayerController() {
        return SessionType.GARRABEX_LOCAL_SESSION;
    }

    @Override
    public void updateMenu() {
        ConnectionState state = playerState.getConnectionState(getModuleName());
        MediaSource source = player.getSource(zoneId);
        ZoneMenuEntry service = source != MediaSource.NO_MUSIC_SOURCE
                ? app.getServiceInfo(ApplicationSingleton.getServiceForSource(source)) : null;
        if (state != null) {
            applyPlayerState(state, state == ConnectionState.CONNECTING_STATE ? StringResourceIds.connecting : StringResourceIds.sourceLabel, service);
        }
        if (service != null) {
            runUpdatePlaybackDisplay(this, service, source);
        } else if (!isZonePaired()) {
            clearDisplay();
        }
    }

    private PlaybackOptions options() {
        return app.getPlaybackOptions(player.getSource(zoneId), true, SessionType.GARRABEX_LOCAL_SESSION);
    }

    // The base class reaches the transport and volume through these hooks (see its listeners).

    /** Whether the transport can be used at all. */
    @Override
    protected boolean isMusicServiceReady() {
        return isZonePaired() && options().isControllable();
    }

    @Override
    protected boolean isConnected() {
        return isZonePaired();
    }

    /** Whether previous is offered. */
    @Override
    protected boolean isModuleActive() {
        return isZonePaired() && options().supportsPrevious();
    }

    /** Whether next is offered. */
    @Override
    protected boolean isSourceSelectable() {
        return isZonePaired() && options().supportsNext();
    }

    @Override
    protected boolean isSourceSelected() {
        return isZonePaired() && player.getSource(zoneId) != MediaSource.NO_MUSIC_SOURCE;
    }

    /** Whether the volume may be changed. */
    @Override
    protected boolean isAvailable() {
        return isZonePaired();
    }

    /** Whether the volume control is shown. */
    @Override
    protected boolean isLoading() {
        return isZonePaired() && !player.isBusy(zoneId);
    }

    /** Whether the zone plays. */
    @Override
    protected boolean canProceed() {
        return player.isPlaying(zoneId);
    }

    /** The highest volume. */
    @Override
    protected int getSourceType() {
        return MAX_VOLUME;
    }

    /** The zone's volume, or 255 while muted. */
    @Override
    protected int getSourceIndex() {
        return player.isMuted(zoneId) ? 255 : controller.getZoneVolume(zoneId);
    }

    @Override
    boolean isPlayVisible() {
        return player.isPaused(zoneId);
    }

    @Override
    boolean isStopVisible() {
        return player.isPlaying(zoneId);
    }

    @Override
    void onMenuAction(int action) {
        if (action == ViewIds.menu_stop_session) {
            player.stop(zoneId);
            updateMenu();
        }
    }

    private int zoneIndex() {
        return controller.toZoneIndex(zoneId);
    }

    /** Previous. */
    @Override
    protected void onAlbumArtClicked(View view) {
        player.getZoneBridge().previous(zoneIndex());
    }

    /** Next. */
    @Override
    protected void onStopClick(View view) {
        player.getZoneBridge().next(zoneIndex());
    }

    /** Play or pause. */
    @Override
    protected void onItemLongClicked(View view) {
        togglePlayback();
    }

    /** The source button: the zone's source browser, as the session card's source button opens its own. */
    @Override
    protected void onAlbumArtLongClicked(View view) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solrovia.garrabex.speaker.action.launch_source_browser")
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", zoneId));
    }

    /** The status panel: the zone's speaker list, as the session card's status panel opens its own. */
    @Override
    protected void onDisplayed() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel")
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", zoneId));
    }

    @Override
    protected void onSourceChanged() {
        togglePlayback();
    }

    @Override
    protected void onPlayClick(View view) {
        togglePlayback();
    }

    private void togglePlayback() {
        if (player.isPlaying(zoneId)) {
            player.pause(zoneId);
        } else {
            player.resume(zoneId);
        }
        setPlaying(player.isPlaying(zoneId));
    }

    /** The user moved the volume slider, or muted (255, as the volume controls mark it). */
    @Override
    protected void onProgressChanged(int volume) {
        if (volume == 255) {
            player.getZoneBridge().mute(zoneIndex());
        } else {
            player.setZoneVolume(volume, zoneId);
        }
    }

    /** Unmute. */
    @Override
    protected void onCardRecycled() {
        player.getZoneBridge().unmute(zoneIndex());
    }

    /**
     * The base class calls this when the module goes out of sight (see its pause()): the module
     * stops listening to the player.
     */
    @Override
    public void onResume() {
        if (listening) {
            player.unregisterListener(mediaListener);
            player.unregisterListeners(this, zoneId);
            controller.removeZoneEventListener(this);
            listening = false;
        }
    }

    /**
     * The base class calls this when the module comes into sight (see its resume()): the module
     * listens to the player and redraws.
     */
    @Override
    public void onPause() {
        if (!listening) {
            player.registerListener(mediaListener);
            player.registerZoneListener(this, zoneId);
            controller.addZoneEventListener(this);
            listening = true;
        }
        updateMenu();
    }

    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource mediaSource, PlayerEvent playerEvent) {
        if (zone != zoneId) {
            return;
        }
        onPlayerEvent(playerEvent);
        switch (playerEvent) {
            case PLAY_STARTED:
            case RESUMED:
                setPlaying(true);
                playerManager.updateTitle(this, zoneId);
                playerManager.updateArtwork(this, zoneId);
                break;
            case PAUSED:
            case EXTERNAL_PAUSE:
            case END_OF_PLAY_QUEUE:
                setPlaying(false);
                break;
            default:
                break;
        }
        // A skip tap disables the card's buttons until the player reports again.
        resetSourceView();
    }

    @Override
    public void onProgressChanged(ZoneId zone, MediaSource playSource, long progress, long duration) {
        if (zone == zoneId) {
            playerManager.updateProgress(this, zoneId);
        }
    }
}
