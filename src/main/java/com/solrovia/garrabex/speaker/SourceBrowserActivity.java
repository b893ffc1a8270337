/*
 * Hosts the source browser for one zone: it reads the zone from its launch intent, stores it in
 * the application singleton, and shows a SourceBrowserFragment that gets the intent's extras as
 * its arguments. Local broadcasts with two actions drive navigation from here. The receiver starts
 * either the chosen music service activity or the line-in activity, and this activity then
 * finishes after its transition. Broadcasts that arrive while paused are queued in pendingIntents
 * and sent again from onResume, using the resumed flag that onResume and onPause keep up to date.
 * Zone events only refresh the volume state, while the title colour and artwork tint come from
 * resources and the active zone's type.
 */
package com.solrovia.garrabex.speaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.linein.ui.LineInActivity;
import com.solrovia.garrabex.pandora.ui.nowplaying.PandoraNowPlayingActivity;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import app.zone.control.SpeakerZoneUtils;
import app.zone.control.ZoneMenuEntry;

public class SourceBrowserActivity extends GarraBexAppCompatActivityWithMasterVolume implements ZoneEventListener {

    private static final String TAG = SourceBrowserActivity.class.getSimpleName();

    /** Delivers the local broadcasts that launch music service and line-in activities. */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created in onCreate, then unregistered and set to null in onDestroy.
     */
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Intents received while this activity is not resumed are kept here and broadcast again in onResume().
     */
    private ArrayList pendingIntents = new ArrayList();

    @Override
    protected boolean isSpeakerScreenEnabled() {
        return true;
    }

    @Override
    protected boolean isPlaybackBlocked() {
        return false;
    }

    @Override
    protected int getSearchTimeoutMs() {
        // The value is in milliseconds, so 10000 is ten seconds.
        return 10000;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With resumed false, the receiver queues incoming broadcasts instead of launching
        // anything.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the replay so that when the receiver gets the resent intents it handles them
        // instead of adding them back to pendingIntents.
        resumed = true;

        // Process any pending intents.
        for (Object object : pendingIntents) {
            // Only the receiver adds to this raw list, and it adds only Intents, so the cast
            // holds.
            Intent intent = (Intent) object;
            localBroadcastManager.sendBroadcast(intent);
        }
        // Each queued intent is resent once. For example, two broadcasts received while paused are
        // both sent again on the next resume, and the list is then empty.
        pendingIntents.clear();
    }

    @Override
    protected void handleLaunchIntent() {
        super.handleLaunchIntent();

        // Without an intent or extras, nothing beyond the superclass handling is done.
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing extra yields a null zone, which is stored as is.
            ZoneId zone = (ZoneId) getIntent().getExtras().getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");
            ApplicationSingleton.getInstance().setZone(zone);
            refreshLayout();

            // Found by the tag given in addSourceBrowserFragment; a null result skips the state
            // restore.
            SourceBrowserFragment musicServiceFragment = (SourceBrowserFragment) getSupportFragmentManager().findFragmentByTag("SourceBrowserFragment");
            if (musicServiceFragment != null) {
                musicServiceFragment.restoreSavedState(getIntent().getExtras());
            }

            refreshVolumeState();

            // The volume colour is applied only when the active zone is not a critical listening
            // zone and sessionFlag is false.
            if (!SpeakerZoneUtils.isCriticalListeningZone(ApplicationSingleton.getInstance().getActiveZone()) && !sessionFlag) {
                setSpeakerVolumeLevel(ContextCompat.getColor(this, StringIds.volumeLevelColor));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById and the fragment transaction below, which use
        // views from it.
        setContentView(ResourceIdsSetOne.activitySourceBrowser);

        setupToolbar();

        // Configure the Action Bar.
        setupActionBar();

        // Add and setup the SourceBrowserFragment based on the incoming intent.
        addSourceBrowserFragment();

        // Set the background color of the root layout.
        RelativeLayout activityRoot = (RelativeLayout) findViewById(ViewIds.rootLayout);
        int backgroundColorResId = StringIds.rootBackgroundColor;
        int color = ContextCompat.getColor(this, backgroundColorResId);
        activityRoot.setBackgroundColor(color);

        // Removed again in onDestroy through zoneManager.
        GarraBexController.getInstance().addZoneEventListener(this);

        // Update the current zone to the one in the extras.
        if (getIntent().getExtras() != null) {
            ZoneId zone = (ZoneId) getIntent().getExtras().getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");
            // Uses the same extra that handleLaunchIntent reads; when there are no extras, the
            // singleton's zone is left unchanged.
            ApplicationSingleton.getInstance().setZone(zone);
        }

        // Set up an intent filter to pick up events for launching music service and line-in activities.
        IntentFilter intentFilter = new IntentFilter();
        // Only these two actions reach the receiver, which is why the switch below has no other
        // cases.
        intentFilter.addAction("com.solrovia.garrabex.speaker.source.action.launch_music_service_activity");
        intentFilter.addAction("com.solrovia.garrabex.speaker.source.action.line_in_edit_activity");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // While paused, the intent is stored for onResume to resend and nothing is
                // launched yet.
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }

                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.speaker.source.action.launch_music_service_activity":
                        // The entry comes from the broadcast, whereas the primary device and
                        // device list on the next two lines come from this activity's own launch
                        // intent.
                        ZoneMenuEntry entry = (ZoneMenuEntry) intent.getSerializableExtra("com.solrovia.garrabex.speaker.source.extra.launch_music_service_activity");
                        DeviceGroup primaryDevice = (DeviceGroup) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
                        ArrayList deviceList = (ArrayList) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
                        // Defaults to false when the broadcast does not carry the flag.
                        boolean popNowPlaying = intent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
                        ZoneId zone = (ZoneId) intent.getExtras().getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");

                        // launch the music service activity based on the info in entry
                        if (entry != null) {
                            // Restore the current zone's primary device before launching, except for Spotify.
                            if (!entry.getZone().equals(ApplicationSingleton.MusicServiceType.SPOTIFY)) {
                                // The current zone's device is written back only when the zone has
                                // a device but no primary device. Any exception is printed and the
                                // launch still goes ahead.
                                try {
                                    if (zoneManager.getDeviceForZone(zoneManager.getCurrentZone()) != null && zoneManager.getPrimaryDevice(zoneManager.getCurrentZone()) == null) {
                                        zoneManager.updateZoneDevice(zoneManager.getDeviceForZone(zoneManager.getCurrentZone()), zoneManager.getCurrentZone());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The activity's deviceList field is used when it is non-null;
                            // otherwise the list from the launch intent is used.
                            launchMusicServiceActivity(entry, primaryDevice, (ArrayList<DeviceGroup>) (SourceBrowserActivity.this.deviceList != null ? (ArrayList) SourceBrowserActivity.this.deviceList : deviceList), popNowPlaying, zone);
                        } else {
                            // A broadcast without an entry launches nothing.
                            return;
                        }
                        break;
                    case "com.solrovia.garrabex.speaker.source.action.line_in_edit_activity":
                        PlaybackState playbackState = (PlaybackState) intent.getSerializableExtra("com.solrovia.garrabex.linein.ui.session_extra");
                        // The session from the broadcast supplies the primary device and device
                        // list for the line-in screen.
                        launchLineInSession(playbackState);
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls, in the receiver and in
        // launchLineInSession, read the new extras.
        setIntent(intent);
    }

    @Override
    public void onDestroy() {
        zoneManager.removeZoneEventListener(this);

        if (localBroadcastManager != null) {
            // Unregistered before super.onDestroy, so the receiver is no longer registered once
            // the activity is destroyed.
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
            localBroadcastManager = null;
        }
        localBroadcastReceiver = null;

        super.onDestroy();
    }

    @Override
    public void onZoneEvent(ControllerEvent controllerEvent, String s, ZoneId zoneId) {
        // Only the ten listed events refresh the volume state. All other events, and the string
        // argument, are ignored.
        switch (controllerEvent) {
            case POWER_OFF: // fall through
            case STATE_PAIRED: // fall through
            case STATE_UNPAIRED: // fall through
            case LINKED_DEVICE_TAKE_OVER: // fall through
            case LINK_ATTEMPT_COMPLETE: // fall through
            case UNLINK_ATTEMPT_COMPLETE: // fall through
            case NETWORK_HAS_CHANGED: // fall through
            case COMMUNICATION_LOST: // fall through
            case TAKEN_OVER: // fall through
            case SET_DEVICE_NAME:
                refreshVolumeState();
                break;
        }
    }

    /**
     * Returns the artwork drawable, tinted by zone type and remote zone mode.
     */
    @Override
    public Drawable getCurrentArtwork() {

        // When the drawable is null, it is returned as null without tinting.
        Drawable artwork = ContextCompat.getDrawable(this, ResourceIds.sourceBrowserArtwork);

        if (artwork != null) {
            // Critical listening zones and remote zone mode use a different tint.
            if (ZoneModuleStore.getInstance().getZoneType(ZoneModuleStore.zoneModuleKey(ApplicationSingleton.getInstance().getActiveZone())) == ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE ||
                    sessionFlag) {
                DrawableCompat.setTint(artwork, ContextCompat.getColor(this, StringIds.artworkTintCriticalZone));
            } else {
                DrawableCompat.setTint(artwork, ContextCompat.getColor(this, StringIds.artworkTint));
            }
        }

        return artwork;
    }

    /**
     * Launches the entry's activity, or opens the entry's URI when it has no activity class.
     */
    private void launchMusicServiceActivity(ZoneMenuEntry entry, DeviceGroup spkr, ArrayList<DeviceGroup> deviceList, boolean popNowPlaying, ZoneId zoneId) {

        // A non-null target class takes precedence over the tag, which is used only as a fallback
        // URI.
        Class serviceRootActivityClass = entry.getTargetClass();
        String uri = entry.getTag();

        // If a class to launch a service is configured, launch it
        if (serviceRootActivityClass != null) {

            Bundle bundle = new Bundle();

            // The keys match the ones this activity reads from its own intent, so the launched
            // activity receives the same kinds of values.
            bundle.putSerializable("com.solrovia.garrabex.speaker.extra.current_zone", zoneId);
            bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", spkr);
            bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list", deviceList);
            bundle.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", popNowPlaying);
            bundle.putSerializable("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", remoteSession);
            // Flags the launch as coming from the zone module.
            bundle.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);

            // For "stream from", also pass the primary device of the zone in this activity's extras.
            if (entry.getZone() == ApplicationSingleton.MusicServiceType.STREAM_FROM) {
                // The zone here is read from this activity's launch intent, not from the zoneId
                // argument.
                ZoneId localZone = (ZoneId) getIntent().getExtras().getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");
                DeviceGroup localZOnePrimaryDevice = zoneManager.getPrimaryDevice(localZone);
                bundle.putSerializable("com.solrovia.garrabex.linein.ui.primary_device_extra", localZOnePrimaryDevice);
            }

            ActivityTransitions.startActivityWithExtras(this, serviceRootActivityClass, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
            // The activity finishes once the slide transition ends, so it is not left behind the
            // launched service activity.
            finishAfterTransition();
        }
        // Else, treat the entry's tag as a URI and open it.
        else if (StringUtils.isNotEmpty(uri)) {
            // When there is no class and the tag is null or empty, the method does nothing.
            ApplicationSingleton.openUri(this, Uri.parse(uri));
        }
    }

    /**
     * Set up the action bar and its colored title.
     */
    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(false);

            SpannableString title = new SpannableString(getString(StringResourceIds.sourceBrowserTitle));
            // The span runs from 0 to the title's length, so it colours the whole title, and with
            // INCLUSIVE_INCLUSIVE it also covers text inserted at either end.
            title.setSpan(new ForegroundColorSpan(getResources().getColor(StringIds.titleTextColor)), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(title);
        }
    }

    /**
     * Adds a {@link SourceBrowserFragment} with the incoming intent's extras as its arguments.
     */
    private void addSourceBrowserFragment() {

        // The fragment arguments are a copy of all launch extras, or an empty bundle when there
        // are none.
        Bundle bundle = new Bundle();
        if (getIntent().getExtras() != null) {
            bundle.putAll(getIntent().getExtras());
        }

        ZoneId zoneId = (ZoneId)getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone");
        // Reports the intent's zone, which may be null, before the fragment is created.
        onGarraBexStateChanged(zoneId);

        // Create the SourceBrowserFragment and add it to the activity.
        Fragment musicServiceFragment = new SourceBrowserFragment();
        musicServiceFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // handleLaunchIntent() uses the tag "SourceBrowserFragment" to find this fragment again.
        transaction.replace(ViewIds.fragmentContainer, musicServiceFragment, "SourceBrowserFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so the fragment can be found by its tag only after the
        // transaction has run.
        transaction.commit();
    }

    private void launchLineInSession(PlaybackState playbackState) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.linein.ui.session_extra", playbackState);

        // Flags the launch as coming from the zone module.
        bundle.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);

        // Uses the session's leader entry and sorted entries under the same keys as the music
        // service path.
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", playbackState.getLeaderEntry());
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list", (Serializable) playbackState.getSortedEntries());
        // Unlike the music service path, the pop-now-playing flag is taken from this activity's
        // launch intent, not from the broadcast.
        bundle.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", getIntent().getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false));
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", remoteSession);
        ActivityTransitions.startActivityWithExtras(this, LineInActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);

        // This activity closes after the slide, as it does after a music service launch.
        finishAfterTransition();
    }

    /**
     * Opens the now playing screen for the media source of the active zone.
     */
    @Override
    public void onGoToOtherMenuButtonClicked(View view) {

        ApplicationSingleton app = ApplicationSingleton.getInstance();
        // Nothing happens unless the active zone is playing or paused.
        if (player.isPlaying(app.getActiveZone()) || player.isPaused(app.getActiveZone())) {
            MediaSource module = player.getMediaSource(app.getActiveZone());
            // Pandora opens its own now playing activity with a slide, other non-null sources use
            // launchNowPlaying without animation, and a null source does nothing.
            if (module != null && module != MediaSource.PANDORA_MEDIA) {
                app.launchNowPlaying(this, module, ActivityTransitions.TransitionType.NO_ANIMATION);
            } else if (module == MediaSource.PANDORA_MEDIA) {
                ActivityTransitions.startActivityWithExtras(this, PandoraNowPlayingActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, null);
            }
        }
    }

    /**
     * Stays false until the first onResume, so broadcasts received before then are queued.
     */
    private boolean resumed;
}
