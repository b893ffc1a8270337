/*
 * A foreground service that starts playback of a saved preset. onStartCommand shows an ongoing
 * notification, reads the authenticator, device groups, primary device, zone and preset from
 * intent extras, and starts a background task. The task pairs the primary device to the zone when
 * it is not already paired, links the other groups, applies the preset's per-device volume
 * overrides and asks the authenticator to create a player. The task's resulting PlaybackError goes
 * out as a local broadcast, with the zone, the preset and the primary device's paired host id.
 * Binding is not supported.
 */
package com.solrovia.garrabex.preset.playback;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.music.auth.ServiceAuthenticator;
import app.preset2.Preset;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.AudioQuality;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.ui.MediumPriorityAsyncTask;

public class StartPresetPlaybackNotificationService extends Service {
    /**
     * Assigned in onStartCommand before any task is built, because each task captures it to send
     * its completion broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the task started by the latest start command. A new start replaces the reference.
     */
    private PriorityAsyncTask playbackTask;

    /**
     * Carries every input of one playback attempt, so the work can run as a task independent of
     * later start commands.
     */
    private class PresetPlaybackTask extends MediumPriorityAsyncTask<Void, Void, PlaybackError> {
        private final LocalBroadcastManager broadcastManager;
        private final ServiceAuthenticator callback;
        private final ArrayList<DeviceGroup> deviceList;
        private final DeviceGroup primaryDevice;
        private final Preset preset;
        private final boolean unpairBeforePairing;
        private final ZoneId zone;

        PresetPlaybackTask(LocalBroadcastManager localBroadcastManager, ServiceAuthenticator serviceAuthenticator, ArrayList<DeviceGroup> deviceList, DeviceGroup primaryDevice, ZoneId zoneId, Preset preset, boolean unpairBeforePairing) {
            this.broadcastManager = localBroadcastManager;
            this.callback = serviceAuthenticator;
            this.deviceList = deviceList;
            this.primaryDevice = primaryDevice;
            this.zone = zoneId;
            this.preset = preset;
            this.unpairBeforePairing = unpairBeforePairing;
        }

        protected PlaybackError runInBackground(Void... voidArr) {
            // Passes itself along so the waiting loops in startPlaybackSequence can stop early
            // when the task is cancelled.
            return startPlaybackSequence(this, this.callback, this.deviceList, this.primaryDevice, this.zone, this.preset, this.unpairBeforePairing);
        }

        protected void sendCompletionBroadcast(PlaybackError playbackError) {
            // Receivers read these extras by key: the error (which may be null), the zone, the
            // preset, a sling flag that is always false here, and the primary device's paired host
            // id. primaryDevice must be non-null, or building the intent throws.
            super.onPostExecute(playbackError);
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.preset.preset_playback_notification_service_complete");
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_error_enum", playbackError);
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_zone", this.zone);
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_sling", false);
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_preset_data", this.preset);
            intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", this.primaryDevice.getPairedHostId());
            this.broadcastManager.sendBroadcast(intent);
        }

        @Override
        protected PlaybackError doInBackground(Void[] voidArr) {
            // Task hook: the background work is delegated to runInBackground.
            return runInBackground(voidArr);
        }

        @Override
        protected void onPostExecute(PlaybackError playbackError) {
            // Task hook: the result is passed on to sendCompletionBroadcast.
            sendCompletionBroadcast(playbackError);
        }
    }

    private Notification createNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // Tapping the notification opens MainActivity as a launcher start. FLAG_CANCEL_CURRENT
        // replaces an earlier pending intent with request code 0, and FLAG_IMMUTABLE is required
        // from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Resources resources = getResources();
        String text = resources.getString(StringResourceIds.notification_text);
        String title = resources.getString(StringResourceIds.notification_title);
        // The notification is ongoing, shows no timestamp and has public visibility. It is
        // posted on the "playback" channel, which must exist on API 26 and later.
        return new NotificationCompat.Builder(this, "playback").setOngoing(true).setShowWhen(false).setSmallIcon(ResourceIds.notification_icon).setContentIntent(contentIntent).setContentText(text).setContentTitle(title).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).build();
    }

    private PlaybackError startPlaybackSequence(PresetPlaybackTask task, ServiceAuthenticator serviceAuthenticator, ArrayList<DeviceGroup> deviceList, DeviceGroup primaryDevice, ZoneId zoneId, Preset preset, boolean unpairBeforePairing) {
        GarraBexController controller = GarraBexController.getInstance();
        // Starts with PLAY_FI. It switches to CRITICAL_LISTENING only if the preset enables it,
        // the device either supports it or has a lower-cased first port in the allowed set, and
        // critical listening is not disabled. The port check runs only when
        // supportsCriticalListening is false.
        InputSource inputSource = InputSource.PLAY_FI;
        String firstPort = primaryDevice.getFirstPort();
        if (preset.isCriticalListeningEnabled() && (primaryDevice.supportsCriticalListening() || ApplicationSingleton.CRITICAL_LISTENING_PORTS.contains(firstPort.toLowerCase())) && !PresetFactory.isCriticalListeningDisabled()) {
            inputSource = InputSource.CRITICAL_LISTENING;
        }
        if (unpairBeforePairing) {
            // Forces a fresh pairing. The 5-second sleep blocks this background thread and gives
            // the unpair time to take effect before the pairing check.
            controller.unpair(zoneId);
            SystemClock.sleep(5000);
        }
        // If the zone is already paired, pairing and linking are both skipped and the sequence
        // goes straight to the volume overrides.
        if (!controller.isPaired(zoneId)) {
            try {
                // Multi-device pairing is turned on only when more than one device group was
                // passed.
                if (deviceList.size() > 1) {
                    controller.setMultiDevicePairing(true);
                }
                controller.pair(primaryDevice, zoneId, inputSource);
            } catch (DeviceGroup.ControllerException e) {
                Log.w("PresetPlaybackAsyncTask", "Pairing primary device group failed", e);
                return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
            }
            // Polls once a second. If pairing never shows up, the error comes back after the 25th
            // failed check, about 25 seconds. If the task is cancelled, the loop breaks without an
            // error and linking still runs.
            int pairAttempts = 0;
            while (true) {
                if (task.isCancelled() || pairAttempts >= 25) {
                    break;
                }
                new StringBuilder("PresetPlaybackAsyncTask - Pair Counter [").append(pairAttempts).append("]");
                SystemClock.sleep(1000);
                if (!controller.isPaired(zoneId)) {
                    int nextAttempt = pairAttempts + 1;
                    if (nextAttempt >= 25) {
                        return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                    }
                    pairAttempts = nextAttempt;
                } else {
                    new StringBuilder("Paired to device [").append(primaryDevice.getDisplayName()).append("], Continuing PresetPlaybackAsyncTask");
                    // Once paired with critical listening, the zone's playback mode is set to high
                    // quality.
                    if (inputSource == InputSource.CRITICAL_LISTENING) {
                        PlayerFacade.getInstance().setPlaybackMode(zoneId, AudioQuality.HIGH);
                    }
                    break;
                }
            }
            // Every group except the primary, compared with equals, is linked to the zone. A
            // failed link is ignored so the remaining groups are still tried.
            Iterator<DeviceGroup> deviceIterator = deviceList.iterator();
            while (deviceIterator.hasNext()) {
                DeviceGroup device = deviceIterator.next();
                if (!device.equals(primaryDevice)) {
                    try {
                        new StringBuilder("PresetPlaybackAsyncTask - Linking [").append(device.getDisplayName()).append("]");
                        controller.link(device, zoneId);
                    } catch (DeviceGroup.ControllerException e) {
                    }
                }
            }
            // Each round sleeps one second, then checks every non-primary group. The first
            // unlinked group adds one to the counter and restarts the round. The loop ends when
            // all are linked, after 15 unlinked rounds (about 15 seconds), or on cancellation. A
            // link timeout returns no error, and playback goes on.
            int linkAttempts = 0;
            linkLoop:
            while (true) {
                if (task.isCancelled() || linkAttempts >= 15) {
                    break;
                }
                new StringBuilder("PresetPlaybackAsyncTask - Link Counter [").append(linkAttempts).append("]");
                SystemClock.sleep(1000);
                Iterator<DeviceGroup> linkIterator = deviceList.iterator();
                while (linkIterator.hasNext()) {
                    DeviceGroup linkedDevice = linkIterator.next();
                    if (!linkedDevice.equals(primaryDevice) && !controller.isLinked(linkedDevice, zoneId)) {
                        linkAttempts++;
                        continue linkLoop;
                    }
                }
                break;
            }
        }
        // Overrides are applied whether or not pairing happened in this call.
        applyVolumeOverrides(deviceList, zoneId, preset, controller);
        // The session listener is registered before the player is created. createPlayer's result
        // becomes the task's result and is sent in the completion broadcast.
        serviceAuthenticator.setSessionListener(zoneId);
        return serviceAuthenticator.createPlayer(preset, zoneId);
    }

    /**
     * The preset holds three parallel lists indexed alike: device ids, volumes and override flags.
     * The flag and volume lists must be at least as long as the id list, or get(index) throws. For
     * each group, the first of its device ids that is in the preset with its override on sets the
     * whole group's volume, so each group gets at most one setVolume. Example: ids [a, b], volumes
     * [30, 60], flags [false, true]. A group with ids [a, b] skips a and is set to 60 through b.
     */
    private void applyVolumeOverrides(ArrayList<DeviceGroup> deviceList, ZoneId zoneId, Preset preset, GarraBexController garraBexController) {
        List<String> deviceIds = preset.getDeviceIds();
        List<Integer> volumes = preset.getDeviceVolumes();
        List<Boolean> overrideEnabled = preset.getDeviceVolumeOverrideEnabled();
        for (DeviceGroup device : deviceList) {
            for (String deviceId : (List<String>) device.getDeviceIds()) {
                int indexOf = deviceIds.indexOf(deviceId);
                if (indexOf != -1 && overrideEnabled.get(indexOf).booleanValue()) {
                    int intValue = volumes.get(indexOf).intValue();
                    try {
                        new StringBuilder("PresetPlaybackAsyncTask - Volume Override [").append(device.getDisplayName()).append("] with [").append(intValue).append("]");
                        garraBexController.setVolume(device, intValue, zoneId);
                    } catch (DeviceGroup.ControllerException e) {
                    }
                    break;
                }
            }
        }
    }

    private void startPlaybackTask(ServiceAuthenticator serviceAuthenticator, ArrayList<DeviceGroup> deviceList, DeviceGroup primaryDevice, ZoneId zoneId, Preset preset, boolean unpairBeforePairing) {
        // The value returned by execute is kept as playbackTask.
        this.playbackTask = new PresetPlaybackTask(this.broadcastManager, serviceAuthenticator, deviceList, primaryDevice, zoneId, preset, unpairBeforePairing).execute(new Void[0]);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven only through start commands.
        throw new UnsupportedOperationException("Bind is not supported");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called before the intent is read, so even a start without an intent
        // shows the notification. From API 29 the media playback type is declared. The same
        // notification id is reused on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(109952, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(109952, createNotification());
        }
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // With a null intent no task starts, but the service stays in the foreground.
        if (intent != null) {
            // Each extra is read by its key and is null when absent. The device list cast is
            // unchecked, so a wrong element type only fails later when elements are used.
            ServiceAuthenticator serviceAuthenticator = (ServiceAuthenticator) intent.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_callback");
            ArrayList<DeviceGroup> deviceList = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_device_list");
            DeviceGroup primaryDevice = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_primary_device");
            ZoneId zoneId = (ZoneId) intent.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone");
            Preset preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset");
            boolean unpairBeforePairing = intent.getBooleanExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_unpair", false);
            String.format(Locale.getDefault(), "mPresetServicePlaybackInterface: %s, mDeviceList: %s, mPrimaryDevice: %s, mZoneEnum: %s, mPreset: %s, unpairBeforePairing: %b", serviceAuthenticator, deviceList, primaryDevice, zoneId, preset, Boolean.valueOf(unpairBeforePairing));
            startPlaybackTask(serviceAuthenticator, deviceList, primaryDevice, zoneId, preset, unpairBeforePairing);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless a new
        // start command arrives.
        return START_NOT_STICKY;
    }
}
