/*
 * Starts playback of a saved preset when a home-screen widget starts this service, and reports the
 * outcome back to the widget. onStartCommand checks the widget id and Preset extra, resolves the
 * preset's device groups, goes foreground and starts a sign-in check for the preset's media
 * source. A PresetSignInTask calls the authenticator off the main thread and, on success, launches
 * a PresetPlaybackTask, which sends a playback request to the controller, polls sessions until the
 * preset's primary device shows up as a leader, then applies per-device volume overrides.
 * Validation failures, sign-in failures and the playback result write "PLAY_STATUS" or
 * "FAIL_STATUS" for the widget id into EventBus, commit, broadcast a widget update and stop the
 * service, while a login-dialog broadcast can cancel the running playback task through the field
 * the service holds.
 */
package com.solrovia.garrabex.appwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.appwidget.first.FirstGarraBexAppWidgetProvider;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import app.music.auth.ServiceAuthenticator;
import app.preset2.Preset;
import app.source.factory.SourceFactory;
import app.sling2.SlingData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import widgetstate.EventBus;

import app.ui.MediumPriorityAsyncTask;

import playback.PlaybackUtils;

public class GarraBexAppWidgetStartPresetPlaybackService extends Service {

    /**
     * Set by PresetSignInTask through a cast of its context back to this service; read by
     * dismissProgress and cancelPlayback.
     */
    private PresetPlaybackTask playbackTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered only once the sign-in check passes, and replaced rather than duplicated if the
     * service is started again.
     */
    private BroadcastReceiver loginReceiver;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched on every start, because registerLoginReceiver and onDestroy both use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(GarraBexAppWidgetStartPresetPlaybackService.this);

        if (intent != null) {
            // A missing extra falls back to INVALID_APPWIDGET_ID, so it takes the failure branch
            // below.
            final int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The failure report used throughout is to set the status, commit it, then
                // broadcast a widget update and return START_NOT_STICKY so the system does not
                // restart the service.
                EventBus.getInstance().setWidgetStatus(appWidgetId, "FAIL_STATUS");
                EventBus.getInstance().commit();
                updateWidgets(GarraBexAppWidgetStartPresetPlaybackService.this);
                return START_NOT_STICKY;
            }

            final Preset preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.appwidget.start_preset_playback_service_intent_extra_preset");
            if (preset == null) {
                EventBus.getInstance().setWidgetStatus(appWidgetId, "FAIL_STATUS");
                EventBus.getInstance().commit();
                updateWidgets(GarraBexAppWidgetStartPresetPlaybackService.this);
                return START_NOT_STICKY;
            }
            // Triggers a widget redraw before the work starts, without changing the status.
            updateWidgets(GarraBexAppWidgetStartPresetPlaybackService.this);


            try {
                // Waits three seconds before resolving the preset's devices; an interruption is
                // printed and the method carries on.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String.format(Locale.getDefault(), "mPreset: %s", preset);
            // An empty device list means there is nothing to play on, so the widget is marked as
            // failed.
            final ArrayList<DeviceGroup> presets = (ArrayList<DeviceGroup>) PresetFactory.getPresetDevices(preset);
            if (presets.size() == 0) {
                EventBus.getInstance().setWidgetStatus(appWidgetId, "FAIL_STATUS");
                EventBus.getInstance().commit();
                updateWidgets(GarraBexAppWidgetStartPresetPlaybackService.this);
                return START_NOT_STICKY;
            }
            final DeviceGroup playerGroup = PresetFactory.getPlayerGroup(presets);
            final Context context =
                    GarraBexAppWidgetStartPresetPlaybackService.this;

            if (presets.size() != 0) {
                // On API 26 and above the notification needs a channel, which
                // startForegroundWithChannel creates first; below that, buildNotification's
                // notification is used directly with the same notification id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundWithChannel();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        GarraBexAppWidgetStartPresetPlaybackService.this.startForeground(
                                109962,
                                buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    else GarraBexAppWidgetStartPresetPlaybackService.this
                            .startForeground(109962, buildNotification());

                }
                // The sign-in check starts only after the service is in the foreground; every
                // later path ends in stopSelf or stopService.
                startSignInCheck(context,
                        appWidgetId, presets, playerGroup, preset);
            }

        }
        return START_NOT_STICKY;
    }

    /**
     * Runs the authenticator's signIn off the main thread (doInBackground to checkSignIn), then
     * branches on the result on the main thread (onPostExecute to onSignInChecked). The context
     * must be the service itself, because a successful result casts it back to store the playback
     * task.
     */
    private static class PresetSignInTask extends MediumPriorityAsyncTask {

        private final Context context;
        private final int widgetId;
        private final ServiceAuthenticator presetHandler;
        private final ArrayList<DeviceGroup> presets;
        private final DeviceGroup playerGroup;
        private final Preset presetInfo;

        PresetSignInTask(Context context,
                         int widgetId,
                         ServiceAuthenticator presetHandler,
                         ArrayList<DeviceGroup> presets,
                         DeviceGroup playerGroup,
                         Preset presetInfo) {
            this.context = context;
            this.widgetId = widgetId;
            this.presetHandler = presetHandler;
            this.presets = presets;
            this.playerGroup = playerGroup;
            this.presetInfo = presetInfo;
        }

        @Override
        protected void onPostExecute(Object result) {
            onSignInChecked((ServiceAuthenticator.SignInResult) result);
        }

        protected ServiceAuthenticator.SignInResult checkSignIn(Void... params) {
            // Signs in with the group that will play and the username saved in the preset.
            return presetHandler.signIn(playerGroup, presetInfo.getUsername());
        }

        protected void onSignInChecked(ServiceAuthenticator.SignInResult signInResult) {
            super.onPostExecute(signInResult);
            switch (signInResult) {
                // Both results fall through to playback, which uses whichever zone
                // ApplicationSingleton reports as active at this moment, not a zone stored in the
                // preset.
                case NO_SIGN_IN_REQUIRED:
                case SIGNED_IN:
                    PresetPlaybackTask task = new PresetPlaybackTask(context,
                            widgetId,
                            presets,
                            playerGroup,
                            ApplicationSingleton.getInstance().getActiveZone(),
                            presetInfo);
                    ((GarraBexAppWidgetStartPresetPlaybackService) context).playbackTask = task;
                    task.execute(new Void[0]);
                    break;
                // Both failures mark the widget as failed, show the sign-in error toast and stop
                // the service without starting playback.
                case USER_DIFFERENT:
                case SIGN_IN_FAILED:
                    EventBus.getInstance().setWidgetStatus(widgetId, "FAIL_STATUS");
                    EventBus.getInstance().commit();
                    updateWidgets(context);
                    Toast.makeText(context, String.format(
                            context.getString(StringResourceIds.signInErrorFormat),
                            context.getString(StringResourceIds.notificationMessage)),
                            Toast.LENGTH_LONG).show();
                    final Intent service =
                            new Intent(context, GarraBexAppWidgetStartPresetPlaybackService.class);
                    context.stopService(service);
                    break;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with new Void[0], so the cast to Void[] holds.
            return checkSignIn((Void[]) params);
        }
    }


    /**
     * Calls cancel2(true) on the task and drops the reference, so a later cancelPlayback finds
     * nothing to cancel.
     */
    private void dismissProgress() {
        if (playbackTask != null) {
            playbackTask.cancel2(true);
            playbackTask = null;
        }
    }


    /**
     * Sends a playback request for the preset and then waits until the controller reports a
     * session led by the preset's primary device. Any path that does not send a request returns
     * -666; onPlaybackResult sets the widget status from played, not from the returned code.
     */
    private static class PresetPlaybackTask extends MediumPriorityAsyncTask {

        /**
         * Sets the task's own flag, which the polling loop checks next to AsyncTask's isCancelled.
         */
        private void cancel() {
            cancelled = true;
        }

        private final Context context;
        private final int widgetId;
        private final ArrayList<DeviceGroup> presets;
        private final DeviceGroup playerGroup;
        private final ZoneId zone;
        private final Preset presetInfo;
        /**
         * Written only by the polling loop in the background and read in onPostExecute, which
         * AsyncTask runs after doInBackground completes.
         */
        private boolean played;
        /**
         * Volatile because cancelPlayback sets it on the main thread while the polling loop reads
         * it on the background thread.
         */
        private volatile boolean cancelled;


        private PresetPlaybackTask(Context context,
                                   int widgetId,
                                   ArrayList<DeviceGroup> presets,
                                   DeviceGroup playerGroup,
                                   ZoneId zone,
                                   Preset presetInfo) {
            this.context = context;
            this.widgetId = widgetId;
            this.presets = presets;
            this.playerGroup = playerGroup;
            this.zone = zone;
            this.presetInfo = presetInfo;
            this.played = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            onPlaybackResult((Integer) result);
        }

        protected Integer playPresets(Void... params) {
            int response;
            // The media source is looked up from the preset's source description; an unknown
            // description ends in -666.
            MediaSource mediaSource = MediaSource.fromDisplayName(presetInfo.getAudioContentSourceDescription());
            if (mediaSource != null) {
                PlayerFacade playerFacade = PlayerFacade.getInstance();
                SourceFactory sourceFactory = PlaybackUtils.createSourceHandler(mediaSource);
                // The source handler must exist and support this source before any leader is
                // chosen.
                if (sourceFactory != null && sourceFactory.isPlayerSupported(mediaSource)) {
                    boolean leaderFound = false;
                    String leaderName = null;
                    // For a two-name stereo pair, canPlaySource is called on the whole group, so
                    // inside the loop only each name's version decides. The first name with
                    // version 3 or higher becomes leader. Example: names A and B with versions 2
                    // and 4 pick B; if neither reaches 3, leaderName is left as the last name
                    // tried and leaderFound stays false.
                    if (playerGroup.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
                            && playerGroup.getAllNames().size() == 2) {
                        for (String name : playerGroup.getAllNames()) {
                            leaderName = name;
                            int version = GarraBexController.getInstance()
                                    .getVersionNumber(playerGroup.getVersion(name));
                            if (playerFacade
                                    .canPlaySource(playerGroup, mediaSource, zone)) {
                                if (version >= 3) {
                                    leaderFound = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Any other group has a single candidate, its paired host id, checked the
                        // same way.
                        leaderName = playerGroup.getPairedHostId();
                        int version = GarraBexController.getInstance()
                                .getVersionNumber(playerGroup.getVersion(leaderName));
                        if (playerFacade
                                .canPlaySource(playerGroup, mediaSource, zone)) {
                            if (version >= 3) {
                                leaderFound = true;
                            }
                        }
                    }
                    // Without a leader the method falls through to -666 and nothing is sent.
                    if (leaderFound) {
                        // The device ids collected from the group and the preset's groups go into
                        // the source the handler builds for the leader.
                        List deviceIds = PlaybackUtils.collectSources(playerGroup, presets);
                        SlingData slingData = sourceFactory.createSource(presetInfo, mediaSource, leaderName, deviceIds);
                        if (slingData != null) {
                            GarraBexController controller = GarraBexController.getInstance();
                            // Every field of the SlingData is forwarded to the controller; only a
                            // response of 0 leads to polling, and any other code is returned
                            // without setting played.
                            response = GarraBexController.getInstance()
                                    .sendSlingPlaybackRequest(slingData.getAudioContentSourceDescription(),
                                            slingData.getStationId(),
                                            slingData.getStationName(),
                                            slingData.getStationArtUrl(),
                                            slingData.getArtistName(),
                                            slingData.getAlbumName(),
                                            slingData.getTrackName(),
                                            slingData.getServiceIcon(),
                                            slingData.getTrackPosition(),
                                            slingData.getTrackOffset(),
                                            slingData.getShuffleState(),
                                            slingData.getRepeatState(),
                                            slingData.getContentType(),
                                            slingData.getExtra(),
                                            slingData.getUsername(),
                                            slingData.getPrimaryDeviceId(),
                                            slingData.getCriticalListeningMode(),
                                            slingData.getStreamingQuality(),
                                            slingData.getLinkedDeviceIds());
                            new StringBuilder().append(
                                    "doInBackground - response: ")
                                    .append(response);

                            if (response == 0) {
                                // These holders are passed to getSessions on each iteration; only
                                // stateList is read back here.
                                TreeMap deviceMap =
                                        new TreeMap<>();
                                AtomicReference<List<PlaybackState>> stateList =
                                        new AtomicReference<>();
                                AtomicReference deviceList =
                                        new AtomicReference<>();
                                AtomicReference volumeList =
                                        new AtomicReference<>();
                                AtomicReference muteList =
                                        new AtomicReference<>();
                                // Poll the remote sessions until the preset shows up on the leader
                                searchLoop:
                                for (int i = 0; i < 40; i++) {
                                    if (isCancelled()) {
                                        return -666;
                                    }
                                    if (cancelled) {
                                        return -666;
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ignored) {
                                    }
                                    new StringBuilder().append(
                                            "doInBackground - searching " +
                                                    "remote sessions - ")
                                            .append(i);

                                    controller.getSessions(deviceMap, stateList,
                                            volumeList, deviceList, muteList);

                                    List<PlaybackState> states = stateList.get();
                                    if (states != null) {
                                        for (final PlaybackState state : states) {
                                            DeviceGroup leaderEntry =
                                                    state.getLeaderEntry();
                                            // A stereo-paired leader matches when any of its names
                                            // contains the primary device id; if none does, the
                                            // loop moves on to the next state without checking the
                                            // paired host id.
                                            if (leaderEntry.getMode() ==
                                                    DeviceGroup
                                                            .GroupMode
                                                            .STEREO_PAIRED_DEVICES) {
                                                for (String name :
                                                        leaderEntry
                                                                .getAllNames
                                                                        ()) {
                                                    if (name.contains(slingData
                                                            .getPrimaryDeviceId())) {
                                                        played = true;
                                                        // After a match, the task waits five seconds before
                                                        // leaving the loop and applying volume overrides.
                                                        SystemClock.sleep(5000);
                                                        break searchLoop;
                                                    }
                                                }
                                                continue;
                                            }
                                            // Other modes match by the leader's paired host id
                                            // containing the primary device id, a substring test
                                            // rather than equality.
                                            if (leaderEntry.getPairedHostId().
                                                    contains(
                                                            slingData.getPrimaryDeviceId())) {
                                                played = true;
                                                SystemClock.sleep(5000);
                                                break searchLoop;
                                            }
                                        }
                                    }
                                }
                                // Volumes are only overridden once the preset is seen playing; a
                                // timeout leaves them untouched.
                                if (played) {
                                    applyVolumeOverrides(presets, zone,
                                            presetInfo, controller);
                                }
                            }
                            // Here the response is 0 whether or not the search succeeded, which is
                            // why onPlaybackResult looks at played.
                            return response;
                        }
                    }
                }
            }
            response = -666;
            return response;
        }

        /**
         * The preset keeps three parallel lists indexed by device id: ids, volumes and override
         * flags, so the volume and flag lists must be at least as long as the id list. For each
         * group, the first name found in the id list with its override enabled sets that volume on
         * the whole group and moves on to the next group. Example: ids [x, y], volumes [30, 50],
         * flags [false, true], and a group with names [x, y]: x is skipped, y sets 50. A
         * DeviceException also just moves on to the next group.
         */
        private void applyVolumeOverrides(
                ArrayList<DeviceGroup> playerDevices,
                ZoneId zone, Preset preset,
                GarraBexController controller) {

            List<String> deviceIds = preset.getDeviceIds();
            List<Integer> deviceVolumes = preset.getDeviceVolumes();
            List<Boolean> deviceVolumeEnabled = preset.getDeviceVolumeOverrideEnabled();

            for (DeviceGroup playerDevice : playerDevices) {
                for (String deviceId :
                        playerDevice.getAllNames()) {

                    int index = deviceIds.indexOf(deviceId);

                    if (index != -1 && deviceVolumeEnabled.get(index)) {
                        int volume = deviceVolumes.get(index);
                        try {
                            new StringBuilder().append(
                                    "PresetPlaybackAsyncTask - Volume Override [")
                                    .append(playerDevice.getSelectedName())
                                    .append("] with [")
                                    .append(volume).append("]");

                            controller
                                    .setDeviceVolume(
                                            playerDevice,
                                            volume,
                                            zone);
                            break;
                        } catch (DeviceGroup.DeviceException ignored) {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Runs on the main thread after playPresets. The status depends only on played, so a
         * nonzero response or a timeout both show failure, and the service is stopped in every
         * case.
         */
        protected void onPlaybackResult(Integer response) {
            super.onPostExecute(response);

            if (played) {
                EventBus.getInstance().setWidgetStatus(widgetId, "PLAY_STATUS");
            } else {
                EventBus.getInstance().setWidgetStatus(widgetId, "FAIL_STATUS");
            }
            updateWidgets(context);
            EventBus.getInstance().commit();
            final Intent service =
                    new Intent(context, GarraBexAppWidgetStartPresetPlaybackService.class);
            context.stopService(service);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return playPresets((Void[]) params);
        }
    }

    private void startSignInCheck(Context context, int appWidgetId, ArrayList<DeviceGroup> presets, DeviceGroup playerGroup, Preset preset) {

        // The authenticator is chosen by the preset's media source; a missing authenticator or a
        // false checkSignedIn result marks the widget as failed and stops the service.
        ServiceAuthenticator presetHandler = PresetFactory.getAuthenticator(MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));
        if (presetHandler != null) {
            if (presetHandler.checkSignedIn(context.getApplicationContext(), playerGroup, preset)) {
                // The receiver is registered before the sign-in task starts, so login-dialog
                // broadcasts sent during sign-in are caught.
                registerLoginReceiver();
                new PresetSignInTask(context,
                        appWidgetId,
                        presetHandler,
                        presets,
                        playerGroup,
                        preset).execute(new Void[0]);
            } else {
                EventBus.getInstance().setWidgetStatus(appWidgetId, "FAIL_STATUS");
                EventBus.getInstance().commit();
                updateWidgets(context);
                GarraBexAppWidgetStartPresetPlaybackService.this.stopSelf();
            }
        } else {
            EventBus.getInstance().setWidgetStatus(appWidgetId, "FAIL_STATUS");
            EventBus.getInstance().commit();
            updateWidgets(context);
            GarraBexAppWidgetStartPresetPlaybackService.this.stopSelf();
        }
    }

    /**
     * Listens for three login-dialog actions. "cancelled" drops the playback task and stops the
     * service; "shown" flags the running playback task so its next poll returns -666, then stops
     * the service. "complete" reaches the default case and does nothing. Any receiver from an
     * earlier start is unregistered first so only one is active.
     */
    private void registerLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_shown");

        intentFilter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_cancelled");
        intentFilter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_complete");
        if (loginReceiver != null) {
            localBroadcastManager.unregisterReceiver(loginReceiver);
        }
        loginReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                new StringBuilder().append("action: ").append(action);
                switch (action) {
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_cancelled":
                        dismissProgress();
                        Toast.makeText(context, String.format(
                                context.getString(StringResourceIds.signInErrorFormat),
                                context.getString(StringResourceIds.notificationMessage)),
                                Toast.LENGTH_LONG).show();
                        GarraBexAppWidgetStartPresetPlaybackService.this.stopSelf();
                        break;
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_shown":
                        cancelPlayback();
                        Toast.makeText(context, String.format(
                                context.getString(StringResourceIds.signInErrorFormat),
                                context.getString(StringResourceIds.notificationMessage)),
                                Toast.LENGTH_LONG).show();
                        GarraBexAppWidgetStartPresetPlaybackService.this.stopSelf();
                        break;
                    default:
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(loginReceiver, intentFilter);
    }


    private void startForegroundWithChannel() {
        // Creating a channel whose id already exists is allowed by NotificationManager, so
        // repeated starts do not fail here.
        NotificationChannel notificationChannel = new NotificationChannel("com.solrovia.garrabex", "playback", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        final Resources resources = getResources();
        final String appTitle = resources.getString(StringResourceIds.notificationTitle);
        final String message = resources.getString(StringResourceIds.notificationMessage);
        Notification notification = new NotificationCompat.Builder(this, "com.solrovia.garrabex")
                .setOngoing(true)
                .setWhen(System.currentTimeMillis() + 500)
                .setSmallIcon(ResourceIds.notificationIcon)
                .setContentText(appTitle)
                .setContentTitle(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(appTitle))
                .build();

        // On API 29 and above the foreground start declares the media-playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(109962,
                    notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(109962, notification);
    }


    private Notification buildNotification() {
        final Intent main = new Intent(this, MainActivity.class);
        main.setAction(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping the notification opens MainActivity as a launcher would; FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with request code 0.
        PendingIntent mainPI = PendingIntent
                .getActivity(
                        this,
                        0,
                        main,
                        PendingIntent.FLAG_CANCEL_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);

        final Resources resources = getResources();
        final String appTitle = resources.getString(StringResourceIds.notificationTitle);
        final String message = resources.getString(StringResourceIds.notificationMessage);

        // This builder names the "playback" channel, and it is only used below API 26.
        return new NotificationCompat.Builder(this, "playback")
                .setOngoing(true)
                .setShowWhen(false)
                .setSmallIcon(ResourceIds.notificationIcon)
                .setContentIntent(mainPI)
                .setContentText(appTitle)
                .setContentTitle(message)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(appTitle))
                .build();
    }

    /**
     * Asks FirstGarraBexAppWidgetProvider to redraw every one of its widget ids. The status must
     * already be set on EventBus for the redraw to show it.
     */
    private static void updateWidgets(Context context) {
        // Targets the provider explicitly with ACTION_APPWIDGET_UPDATE and every id it currently
        // has; with no widgets placed, the array is empty.
        final Intent updateIntent = new Intent(context, FirstGarraBexAppWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Get all the IDs of the widgets and stick it in an array,
        // then stick that into the intent.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisWidget = new ComponentName(context, FirstGarraBexAppWidgetProvider.class);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Unlike dismissProgress, this only sets the task's flag and keeps the reference; the task
     * then finishes through onPlaybackResult.
     */
    private void cancelPlayback() {
        if (playbackTask != null) {
            playbackTask.cancel();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Bind is not supported");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(loginReceiver);
    }
}
