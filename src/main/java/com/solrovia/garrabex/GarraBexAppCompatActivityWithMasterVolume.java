/*
 * Base activity that lays a now-playing strip, two bottom-sheet panels (zone volume and speaker
 * add/remove) and a blur overlay over each screen that extends it, and keeps them in step with
 * local playback, remote playback sessions and speaker discovery. onCreate prepares the searching
 * dialog and an unstarted polling thread; onResume reads the launch intent, may start a countdown
 * that tears the zone down if no speaker turns up, builds the strip through createSpeakerScreen
 * and registers the listeners that onPause removes again. Player, zone and session callbacks all
 * end in refreshNowPlaying, refreshVolumeState or updateSessionName, which read the shared fields
 * remoteSession, deviceList, primaryDevice and sessionFlag. Taps on the strip send play, pause or
 * next either to the local player or to the remote session's primary device, or open the panels
 * behind the blur. Dialog visibility and panel state are written in onSaveInstanceState and
 * replayed in onRestoreInstanceState.
 */
package com.solrovia.garrabex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.linein.ui.LineInActivity;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EntryListener;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.SelectableOption;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlayerQueue;
import com.solrovia.garrabex.sdk.player.ProgressCallback;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.slinging.ui.SlingActivity;
import com.solrovia.garrabex.speaker.ConnectionState;
import com.solrovia.garrabex.speaker.ZoneDrawableHelper;
import com.solrovia.garrabex.speaker.NowPlayingView;
import com.solrovia.garrabex.speaker.PanelCallbackUtil;
import com.solrovia.garrabex.speaker.ScreenType;
import com.solrovia.garrabex.speaker.SpeakerUtils;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;
import com.solrovia.garrabex.speaker.ZoneModule;
import com.solrovia.garrabex.speaker.ZoneModuleStore;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;
import com.solrovia.garrabex.widget.ImageLoader;

import eightbitlab.com.blurview.BlurView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import blur.BoxBlur;
import app.sling2.SlingData;
import app.preset.ui2.AbstractPresetFragment;
import garrabex.setup.WifiSetupController;
import playback.PlaybackDialogs;
import playback.PlaybackUtils;
import playback.ZoneLongClickListener;
import app.source.factory.SourceFactory;
import util.StringUtils;
import app.ui.ChromeController;
import app.ui.TapTargetHelper;
import app.zone.control.PlaybackOptions;
import app.zone.control.SpeakerZoneUtils;
import app.zone.control.ZoneConnectionState;
import app.zone.control.ZonePairing;
import app.zone.control.ZoneStateListener;

/**
 * This is the base class of any class which manages the volume bar on the top of their ActionBar.
 * Using this class will automatically display the volume bar on the activity.
 *
 * In this class the responsibility of anything related to the default speaker is handled, such
 * as showing the no speakers found or searching dialogs.
 */
@SuppressLint("Registered")
public class GarraBexAppCompatActivityWithMasterVolume extends GarraBexAppCompatActivityWithOptions implements ZoneStateListener,
        ChromeController, NowPlayingView.NowPlayingCallbacks, NowPlayingView.TransportListener, ZoneVolumePanel.PanelCallback, SpeakerDeviceList.SheetListener,
        ZoneEventListener, PlayerEventListener, EntryListener, OperationListener, ProgressCallback, ZonePairing.DeviceListProvider {
    /**
     * Filled in onCreate only when getViewModelClass returns a class; this class returns null
     * there, so the field stays null unless a subclass overrides that method.
     */
    public ViewModel viewModel;

    /**
     * Bound to onTransferZoneLongClick and handed to the now-playing view by refreshZoneBinding,
     * so a long click on a zone opens the transfer dialog or, while a remote session is held, an
     * info dialog.
     */
    private final ZoneLongClickListener.ZoneLongClickCallback zoneSelectListener = this::onTransferZoneLongClick;

    /**
     * Passed with pollingHandler to each PollingThread that onCreate and startSpeakerPolling
     * create.
     */
    private static final long VOLUME_UPDATE_DELAY_MS = 2 * 1000; // 2s

    /**
     * Turns each polling message into a call to checkSearchingDialog. The activity is held through
     * a WeakReference so messages still queued do not keep it reachable; once it has been
     * collected, messages are ignored.
     */
    private static class WeakVolumeHandler extends Handler{
        private final WeakReference<GarraBexAppCompatActivityWithMasterVolume> activityRef;
        private WeakVolumeHandler(GarraBexAppCompatActivityWithMasterVolume activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GarraBexAppCompatActivityWithMasterVolume activity = activityRef.get();
            if(activity != null){
                activity.checkSearchingDialog();
            }
        }
    }

    /** The application singleton. */
    private ApplicationSingleton garraBexApp;

    // The dialog that is shown when WiFi is not connected.
    protected AlertDialog signInDialog;

    // Dialog to confirm canceling the login.
    private AlertDialog cancelSignInDialog;

    /**
     * Built on first use by showNoSpeakersFoundDialog and reused afterwards, with only its message
     * replaced.
     */
    private AlertDialog noSpeakersFoundDialog;
    /**
     * Spinner dialog created in onCreate, shown by startSpeakerPolling, and dismissed by
     * checkSearchingDialog when speakers appear or the tick limit passes; onDestroy dismisses it
     * and sets it to null.
     */
    private ProgressDialog searchingDialog;
    /**
     * Counts consecutive polling ticks that found searchingDialog showing; reset to 0 by a tick
     * that finds it hidden or when the limit passes, and carried across recreation through the
     * saved state.
     */
    private int searchingDialogCounter;
    /**
     * Set when showNoSpeakersFoundDialog shows its dialog and checked there to block a second
     * show; cleared by either dialog button or by a tick that finds the dialog hidden.
     */
    private boolean noSpeakersDialogShowing;

    /**
     * Created in onCreate but not started; startSpeakerPolling replaces it with a started
     * instance, checkSearchingDialog stops it, and onDestroy stops it and sets it to null.
     */
    private PollingThread pollingThread;
    private WeakVolumeHandler pollingHandler;

    // Load sources timeout timer
    private CountDownTimer countdownTimer;

    // Id of the remote session, also used for remote session analytics
    private String remoteSessionId;

    //Remote Sessions
    public PlaybackState remoteSession;
    /**
     * Speakers of the remote session. Written from the launch intent, onNewIntent,
     * updateSessionDevices and onSessionsUpdated, and cleared by onEntriesAdded; while it is
     * non-null the panels open in their session view.
     */
    protected List deviceList;

    //Field for the zone associated with an active Sling player
    private ZoneId slingZone;
    /**
     * Read back from and written to the saved state only.
     */
    private SlingData slingData;

    /**
     * Each of these five fields keeps the last dialog of its kind so onSaveInstanceState can
     * record whether it is showing and onDestroy can dismiss it.
     */
    private AlertDialog slingTransferDialog;
    private AlertDialog slingPrimaryUnsupportedDialog;
    private AlertDialog slingNotYetSupportedDialog;
    private AlertDialog slingLocalMediaUnsupportedDialog;
    private AlertDialog slingTransferFailedDialog;

    /**
     * Dismissed in onConnected.
     */
    private TapTargetHelper busyIndicator;

    /**
     * Created lazily by createSpeakerScreen; most methods that touch it first call
     * createSpeakerScreen when it is null. onDestroy releases it and sets it to null.
     */
    private NowPlayingView speakerScreen;
    /**
     * Created on first use by setupZoneVolumePanel; onDestroy releases it.
     */
    private ZoneVolumePanel zoneVolumePanel;
    /**
     * Created on first use by updateSpeakerPanel, which createSpeakerScreen calls; onDestroy
     * releases it.
     */
    private SpeakerDeviceList addRemovePanel;
    /**
     * Looked up again from the layout in onCreate, showBlurBackground and hideBlurView;
     * dispatchTouchEvent lets a touch close a panel only while it is visible.
     */
    private BlurView blurView;

    /**
     * True after onCreate; toggled by showNowPlayingFooter and hideNowPlayingFooter and restored
     * from saved state. refreshNowPlaying shows the playback controls only while it is true.
     */
    private boolean showNowPlayingFooter;
    /**
     * When false, refreshVolumeState overrides the tint with StringIds.defaultTint and
     * getCurrentArtwork uses the inactive tint.
     */
    private boolean useDefaultTint;

    /**
     * Set from the muted argument of setVolumeState; while true and outside a critical listening
     * zone, refreshVolumeState reapplies volumeLevel instead of resetting the strip.
     */
    private boolean volumeLocked;
    /**
     * Last level given to setVolumeState; reapplied only when it is above 0.
     */
    private int volumeLevel;
    /**
     * Set by setSessionVolumeState; while true in a critical listening zone or group session,
     * refreshVolumeState does not reset the strip's appearance.
     */
    private boolean pendingFlag;
    /**
     * Set by applyVolumeLevel from its mute argument; while true, refreshVolumeState skips the
     * non-critical reset of the strip.
     */
    private boolean volumeMuted;

    private ZoneModuleStore speakerManager;

    /**
     * Device that remote play, pause and next commands go to; also passed to the speaker panel.
     * Replaced by onSessionsUpdated and cleared by onEntriesAdded.
     */
    private DeviceGroup primaryDevice;
    
    /**
     * True when the remote session's primary device reports a group session. refreshVolumeState
     * and getCurrentArtwork then treat the screen as they treat a critical listening zone.
     */
    public boolean sessionFlag;

    // Navigation state for the speaker list panel.
    private int addRemovePanelState = 0;

    /**
     * Restored from saved state and consumed by updateSpeakerPanel, which hands the entries to the
     * panel and clears the list.
     */
    private List linkingDevices = new ArrayList();

    /**
     * Same life cycle as linkingDevices, but handed to the panel as connected devices.
     */
    private List unlinkingDevices = new ArrayList();

    // Device used to update the CLM switch when it is changed.
    private DeviceGroup pendingAddRemoveDevice;

    /**
     * Set by onNextTapped when the player reports a queue; cleared by onProgressChanged for the
     * four podcast-style sources. While set, refreshNowPlaying hides card data for those sources.
     */
    private boolean podcastMode;

    private final String appPackage = "com.solrovia.garrabex";
    private final String logPrefix = "GarraBexAppCompatActivityWithMasterVolume - ";

    /**
     * Opens the sling screen with the transfer data and zone as serializable extras and no
     * transition animation.
     */
    private void launchSlingActivity(SlingData slingInfo, ZoneId currentSlingZoneId) {
        Bundle extras = new Bundle();
        extras.putSerializable("extra_sling_data", slingInfo);
        extras.putSerializable("extra_zone", currentSlingZoneId);

        ActivityTransitions.startActivityWithExtras(this, SlingActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION, extras);
    }

    /**
     * Resets the application-wide session state only when the zone manager reports an active
     * session, then finishes this activity in either case.
     */
    private void exitRemoteSession() {
        if (zoneManager.hasActiveSession()) {
            ApplicationSingleton.resetSessionState();
        }

        finishWithTransition(ActivityTransitions.TransitionType.DEVICE_DEFAULT);
    }

    /**
     * isSpeakerScreenEnabled returns true here; subclasses can override it to hide the overlay.
     */
    private void updateSpeakerScreen() {
        speakerScreen.setOverlayVisible(isSpeakerScreenEnabled());
    }

    /**
     * In the redistribution zone the title comes from the session's device list through
     * updateSessionDevices; otherwise it is the zone's name, falling back to the unnamed-zone
     * string.
     */
    private void updateSessionName() {
        if (garraBexApp.getCurrentZone() == ZoneId.REDISTRIBUTION_ZONE) {
            updateSessionDevices(deviceList);
        } else {
            String unnamedName = getString(StringResourceIds.unnamedZone);
            String deviceName = SpeakerZoneUtils.getZoneName(garraBexApp.getCurrentZone(), unnamedName);

            speakerScreen.setTitle(deviceName);
        }
    }

    /**
     * Picks one of three paths: local playback (playing or paused) with the footer shown, a remote
     * session, or neither, in which case the controls are hidden. Local playback reads song info
     * and artwork from the player for the current zone.
     */
    private void refreshNowPlaying() {
        if (showNowPlayingFooter && (player.isPlaying(garraBexApp.getCurrentZone()) || player.isPaused(garraBexApp.getCurrentZone()))) {
            SongInfo songInfo = player.getSongInfo(garraBexApp.getCurrentZone());
            Bitmap bitmap = player.getArtwork(false, garraBexApp.getCurrentZone());

            // When the player has no artwork, bundled art is chosen by source: radio and podcast
            // sources of that service get their own art, any other source the default album art.
            if (bitmap == null) {
                MediaSource playbackSource = player.getMediaSource(garraBexApp.getCurrentZone());
                if (playbackSource == MediaSource.BRALAVIO_RADIO) {
                    bitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.bralavioRadioArt);
                } else if (playbackSource == MediaSource.BRALAVIO_PODCAST) {
                    bitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.bralavioPodcastArt);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.defaultAlbumArt);
                }
            }

            MediaSource playbackSource = player.getMediaSource(garraBexApp.getCurrentZone());
            speakerScreen.setControlsVisible(showNowPlayingFooter);

            // Card data is shown as the player reports it unless the podcast rule below turns it
            // off.
            boolean activeCardData = player.hasActiveCardData(garraBexApp.getCurrentZone());

            //determine if there is a queue
            PlaybackResult queueResult = (PlaybackResult) player.queryCommand(391802, "fe23ht2207d99r74oif169a5fwz035h634g65q64", garraBexApp.getCurrentZone(), Boolean.TRUE);
            // Only the type of the result matters: a PlayerQueue instance means a queue exists;
            // any other result, or null, gives false.
            boolean queueBoolean = queueResult instanceof PlayerQueue;

            // For these podcast-style sources, card data is hidden while podcastMode is set.
            // onNextTapped sets podcastMode, and onProgressChanged clears it for the same sources.
            if (playbackSource.equals(MediaSource.TUNEIN_PODCAST) || playbackSource.equals(MediaSource.BRALAVIO_PODCAST) || playbackSource.equals(MediaSource.JALSALIN_CUSTOM_TALK) || playbackSource.equals(MediaSource.EVBEDEX_PODCAST)) {
                if (podcastMode) {
                    activeCardData = false;
                }
            }

            speakerScreen.updateNowPlaying(songInfo, bitmap, player.isPlaying(garraBexApp.getCurrentZone()), playbackSource, activeCardData, queueBoolean);
        } else if (remoteSession != null) {
            if (speakerScreen == null) {
                createSpeakerScreen();
            }

            // Each session type chooses bundled art and how much of the session's metadata reaches
            // the strip; types that show full track info also pass whether the session can be
            // controlled.
            switch (remoteSession.getSessionType()) {
                case GARRABEX_SPOTIFY_SESSION:
                    Bitmap spotifyBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.spotifyArt);

                    String album = remoteSession.getAlbum();
                    String track = remoteSession.getTrack();
                    String artist = remoteSession.getArtist();
                    String artworkUrl = remoteSession.getArtworkUrl();
                    // The song id is left empty; only artist, track, album and artwork URL come
                    // from the session.
                    final SongInfo songInfo = new SongInfo("", artist, track, album, artworkUrl);

                    if (speakerScreen != null) {
                        speakerScreen.updateFullInfo(remoteSession.getSessionType(), songInfo, spotifyBitmap, remoteSession.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING), null, canControlRemoteSession());
                    }
                    break;
                // Both assistant session types share one presentation: a fixed title, the
                // assistant art and the playing flag.
                case GARRABEX_ALEXA_AVS_SESSION:
                case GARRABEX_ALEXA_3PDA_SESSION:
                    Bitmap alexaBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.alexaArt);
                    if (speakerScreen != null) {
                        speakerScreen.updateWithSongInfo(remoteSession.getSessionType(), getString(StringResourceIds.alexa), alexaBitmap, remoteSession.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING));
                    }
                    break;
                case GARRABEX_DIRECT_STREAM_SESSION:
                    Bitmap directStreamBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.directStreamArt);
                    if (speakerScreen != null) {
                        speakerScreen.updateTitleAndArt(remoteSession.getSessionType(), getString(StringResourceIds.directStream), directStreamBitmap);
                    }
                    break;
                // TV multiroom shows the line-in title with the primary device's name as artist.
                case GARRABEX_TV_MULTIROOM_SESSION:
                    ZoneModuleStore.getInstance().getMusicService(ZoneModuleStore.zoneModuleKey(garraBexApp.getCurrentZone()));
                    Bitmap tvBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.lineInArt);
                    if (speakerScreen != null) {
                        speakerScreen.updateWithSongAndArtist(remoteSession.getSessionType(), getString(StringResourceIds.lineIn), remoteSession.getPrimaryDevice().getName(), tvBitmap);
                    }
                    break;
                // Redistribution and video sessions share the line-in presentation used for TV
                // multiroom.
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                    ZoneModuleStore.getInstance().getMusicService(ZoneModuleStore.zoneModuleKey(garraBexApp.getCurrentZone()));
                    Bitmap lineInBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.lineInArt);
                    if (speakerScreen != null) {
                        speakerScreen.updateWithSongAndArtist(remoteSession.getSessionType(), getString(StringResourceIds.lineIn), remoteSession.getPrimaryDevice().getName(), lineInBitmap);
                    }
                    break;
                // An external source session leaves the strip's content as it is; only the control
                // visibility below is updated.
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                    break;
                // Text and source are shown at once; the source comes from the session's display
                // name and can be null when the name matches no source.
                case GARRABEX_REMOTE_VOLUME_SESSION:
                    String albumStr = remoteSession.getAlbum();
                    String trackStr = remoteSession.getTrack();
                    String artistStr = remoteSession.getArtist();
                    String artworkUrlStr = remoteSession.getArtworkUrl();

                    final SongInfo remoteVolumeSongInfo = new SongInfo("", artistStr, trackStr, albumStr, artworkUrlStr);
                    MediaSource mediaSource = MediaSource.fromDisplayName(remoteSession.getSourceName());

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    speakerScreen.updateSessionInfo(remoteSession.getSessionType(), remoteVolumeSongInfo, remoteSession.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING), mediaSource, canControlRemoteSession());

                    // Artwork arrives later; the callback checks that the strip and the session
                    // still exist because onDestroy or onEntriesAdded may have cleared them in
                    // between.
                    imageLoader.fetchAsync(artworkUrlStr, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap loadedArtwork) {
                            if (speakerScreen != null && remoteSession != null) {
                                speakerScreen.updateArtwork(remoteVolumeSongInfo, loadedArtwork);
                            }
                        }
                    });
                    break;
                case GARRABEX_AIRPLAY2_SESSION:
                    Bitmap airPlayBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.airplayArt);

                    album = remoteSession.getAlbum();
                    track = remoteSession.getTrack();
                    artist = remoteSession.getArtist();
                    artworkUrl = remoteSession.getArtworkUrl();
                    final SongInfo airPlaySongInfo = new SongInfo("", artist, track, album, artworkUrl);

                    if (speakerScreen != null) {
                        speakerScreen.updateFullInfo(remoteSession.getSessionType(), airPlaySongInfo, airPlayBitmap, remoteSession.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING), null, canControlRemoteSession());
                    }
                    break;
                // DMR sessions use the session's source name as title.
                case GARRABEX_DMR_SESSION:
                    Bitmap dmrBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.dmrArt);
                    if (speakerScreen != null) {
                        speakerScreen.updateWithSongInfo(remoteSession.getSessionType(), remoteSession.getSourceName(), dmrBitmap, remoteSession.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING));
                    }
                    break;
                case GARRABEX_QPLAY_DMR_SESSION:
                    Bitmap qPlayDmrBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.qplayArt);
                    if (speakerScreen != null) {
                        speakerScreen.updateWithSongInfo(remoteSession.getSessionType(), remoteSession.getSourceName(), qPlayDmrBitmap, remoteSession.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING));
                    }
                    break;
                case GARRABEX_GOOGLE_CAST_SESSION:
                    Bitmap googleCastBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.googleCastArt);

                    album = remoteSession.getAlbum();
                    track = remoteSession.getTrack();
                    artist = remoteSession.getArtist();
                    artworkUrl = remoteSession.getArtworkUrl();
                    final SongInfo googleCastSongInfo = new SongInfo("", artist, track, album, artworkUrl);

                    if (speakerScreen != null) {
                        speakerScreen.updateFullInfo(remoteSession.getSessionType(), googleCastSongInfo, googleCastBitmap, remoteSession.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING), null, canControlRemoteSession());
                    }
                    break;
                // Any session type not handled above ends in an exception instead of leaving stale
                // content on the strip.
                default:
                    throw new IllegalStateException("Unexpected value: " + remoteSession.getSessionType());
            }
            // For every handled remote type, control visibility follows the footer flag.
            speakerScreen.setControlsVisible(showNowPlayingFooter);
        } else {
            speakerScreen.setControlsVisible(false);
        }
    }

    /**
     * After the searching dialog is shown enough times, show the no speakers found dialog.
     */
    private void checkSearchingDialog() {
        // Each polling tick either extends the run of ticks that saw the dialog showing or starts
        // the run again at 0.
        if (searchingDialog != null) {
            if (searchingDialog.isShowing()) {
                ++searchingDialogCounter;
            } else {
                searchingDialogCounter = 0;
            }
        }

        // After the timeout, hide the dialog and show the user a notification
        if (searchingDialogCounter > 13) {
            searchingDialogCounter = 0;
            if (searchingDialog != null) {
                pollingThread.stopPolling();

                searchingDialog.dismiss();
            }

            showNoSpeakersFoundDialog();
        }

        // For notifications that don't happen twice in a row after being dismissed
        if (noSpeakersFoundDialog != null) {
            if (!noSpeakersFoundDialog.isShowing()) {
                // Lets showNoSpeakersFoundDialog show the dialog again on a later timeout after
                // the user closed it.
                noSpeakersDialogShowing = false;
            }
        }

        // Any non-empty device list while the spinner is showing ends the search.
        if (searchingDialog != null && searchingDialog.isShowing()) {
            List groups = zoneManager.getDeviceList();
            if (groups != null) {
                if (groups.size() > 0) {
                    pollingThread.stopPolling();
                    searchingDialog.dismiss();

                    // Leaves the screen, since speakers are now known; exitRemoteSession finishes
                    // this activity.
                    exitRemoteSession();
                }
            }
        }
    }

    /**
     * The long-click listener is attached only when a source handler exists for the current source
     * and reports that it supports that source.
     */
    private void refreshZoneBinding() {
        SourceFactory sourceFactory = PlaybackUtils.createSourceHandler(player.getMediaSource(garraBexApp.getCurrentZone()));
        if (sourceFactory != null && sourceFactory.isPlayerSupported(player.getMediaSource(garraBexApp.getCurrentZone()))) {
            speakerScreen.attachArtworkLoader(zoneSelectListener, garraBexApp.getCurrentZone());
        }
    }

    /**
     * Decides by the session type's position in its enum, not by name. Positions 0, 3, 4 and 8 can
     * never be controlled and 9 to 12 always can. At 6 and 7, a session whose type is one of the
     * two assistant types or the Spotify type and that has skip options is controllable only when
     * one option is named "next", compared without case; every other session at 6 or 7, and every
     * position not listed, follows the permissions' isControllable.
     */
    private boolean canControlSession(PlaybackState playbackSession, PlaybackOptions playbackPermissions) {
        boolean canControl;

        SessionType sessionType = playbackSession.getSessionType();
        // Session types are matched by their position in the enum.
        switch (sessionType.ordinal()) {
            case 0:
            case 4:
                canControl = false;
                break;
            case 6:
            case 7:
                if ((sessionType == SessionType.GARRABEX_ALEXA_AVS_SESSION
                        || sessionType == SessionType.GARRABEX_ALEXA_3PDA_SESSION
                        || sessionType == SessionType.GARRABEX_SPOTIFY_SESSION) && playbackSession.hasSkipOptions()) {
                    List<SelectableOption> skipOptions = playbackSession.getSkipOptions();
                    canControl = false;
                    for (SelectableOption skipOption : skipOptions) {
                        // For example, options named "Previous" and "NEXT" give true; options
                        // named only "Previous" give false.
                        if ("next".equalsIgnoreCase(skipOption.getName())) {
                            canControl = true;
                            break;
                        }
                    }
                } else {
                    canControl = playbackPermissions.isControllable();
                }
                break;
            case 3:
            case 8:
                canControl = false;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                canControl = true;
                break;
            default:
                canControl = playbackPermissions.isControllable();
                break;
        }

        return canControl;
    }

    /**
     * Presence of a session is the only test; its type or state is not checked.
     */
    private boolean hasRemoteSession() {
        return remoteSession != null;
    }

    /**
     * True when the intent carries the external-launch flag or any sign-in username, including an
     * empty one. An intent without extras counts as not launched externally.
     */
    private boolean isLaunchedExternally() {
        Intent intent = getIntent();
        boolean launchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        boolean externalSignInSuccess = intent.getStringExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username") != null;
        return (launchedExternally || externalSignInSuccess);
    }

    /**
     * Drops the extras isLaunchedExternally() reads, so the activity no longer counts as opened
     * for an external sign-in.
     */
    protected void clearSignInState() {
        // Used after the user cancels sign-in, so later taps and the back key no longer open the
        // cancel dialog.
        Intent intent = getIntent();
        intent.removeExtra("com.solrovia.garrabex.extra.login.launched_externally");
        intent.removeExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
    }

    /**
     * With no remote session the zone transfer dialog opens; during a remote session only an info
     * dialog is shown and nothing is transferred.
     */
    private void onTransferZoneLongClick(final ZoneId currentSlingZoneId) {
        String.format("SlingLongClickInterface - showTransferDialog - %s", currentSlingZoneId);
        if (!hasRemoteSession()) {
            showTransferDialog(currentSlingZoneId);
        } else {
            PlaybackDialogs.createInfoDialog(this).show();
        }
    }

    /**
     * Runs on a worker thread started by onNextTapped and simply asks the player to skip to the
     * next item in that zone.
     */
    private void disconnectZone(ZoneId currentSlingZoneId) {
        player.skipNext(currentSlingZoneId);
    }

    /**
     * Runs the application's post-setup initialisation again with the controller, player, update
     * manager and setup controller, then restarts polling so the searching spinner shows again.
     */
    private void onUpdateDialogConfirm(DialogInterface dialogInterface, int i) {
        garraBexApp.initializeAfterSetup(zoneManager, player, UpdateManager.getInstance(), WifiSetupController.getInstance(), this, false);

        //Start the searching dialog again.
        startSpeakerPolling();

        // Cleared so a later timeout may show the no-speakers dialog again.
        noSpeakersDialogShowing = false;
    }

    private void onUpdateDialogCancel(DialogInterface dialogInterface, int i) {
        noSpeakersDialogShowing = false;
    }

    /**
     * Used as a dialog key listener: returning true consumes the key, so the first press of the
     * Search key does nothing to the dialog, while repeats and other keys take the default
     * handling.
     */
    private static boolean isSearchKeyEvent(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH &&
                event.getRepeatCount() == 0;
    }

    /**
     * Opens the wireless settings screen when the application asks for it, otherwise the Wi-Fi
     * settings screen, with request code 0.
     */
    private void onWifiSettingsClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Launch settings dialog.
        startActivityForResult(garraBexApp.useWirelessSettings() ? new Intent(Settings.ACTION_WIRELESS_SETTINGS
        ) : intent, 0);
    }

    /**
     * The three sling dialog buttons below each only fade out the blur that was under the dialog.
     */
    private void onLocalMediaDialogClick(DialogInterface dialog, int which) {
        hideBlurView();
    }

    private void onNotSupportedDialogClick(DialogInterface dialog, int which) {
        hideBlurView();
    }

    private void onPrimaryUnsupportedDialogClick(DialogInterface dialog, int which) {
        hideBlurView();
    }

    /**
     * Shows a short toast, then starts the main activity with a left slide.
     */
    private void returnToMainScreen() {
        //Return to main activity
        Toast.makeText(this, StringResourceIds.returningToMain, Toast.LENGTH_SHORT).show();
        if (getApplicationContext() != null) {
            ActivityTransitions.startActivity(this, MainActivity.class, ActivityTransitions.TransitionType.SLIDE_LEFT);
        }
    }

    /**
     * Launch the line in activity for the given devices
     *
     * @param dgPrimaryDevice the device group pertaining to the zone
     * @param deviceList      the device list pertaining to the zone
     */
    private void launchLineInActivity(DeviceGroup dgPrimaryDevice, ArrayList deviceList) {

        // The primary device and the device list are stored under two sets of keys, one read by
        // music-service screens and one by the line-in screen, together with two flags set to
        // true.
        Bundle extras = new Bundle();
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", dgPrimaryDevice);
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list", deviceList);
        extras.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", true);
        extras.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", true);

        extras.putSerializable("com.solrovia.garrabex.linein.ui.primary_device_extra", dgPrimaryDevice);
        extras.putSerializable("com.solrovia.garrabex.linein.ui.device_list_extra", deviceList);

        ActivityTransitions.startActivityWithExtras(this, LineInActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
    }

    /**
     * Needs a remote session. The label defaults to "Unknown" and is replaced per session type
     * before the event is logged with the action and the session's device count.
     */
    private void sendRemoteSessionAnalytic(String action) {
        int deviceListSize = remoteSession.getDevices().size();
        String sessionName = "Unknown";

        switch (remoteSession.getSessionType()) {
            case GARRABEX_SPOTIFY_SESSION:
                sessionName = "Spotify Connect";
                break;
            case GARRABEX_ALEXA_AVS_SESSION:
                sessionName = "Alexa Avs";
                break;
            case GARRABEX_ALEXA_3PDA_SESSION:
                sessionName = "Alexa 3pda";
                break;
            case GARRABEX_TV_MULTIROOM_SESSION:
                sessionName = "TV Multiroom";
                break;
            case GARRABEX_REMOTE_VOLUME_SESSION:
                // A remote-volume session is labelled with the display name of its music service;
                // when the source name or its service type cannot be resolved, the label stays
                // "Unknown".
                MediaSource mediaSource = MediaSource.fromDisplayName(remoteSession.getSourceName());

                if (mediaSource != null) {
                    ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.musicServiceTypeFor(mediaSource);

                    if (serviceType != null) {
                        sessionName = garraBexApp.getMusicServiceInfo(serviceType).getDisplayName();
                    }
                }
                break;
            case GARRABEX_DIRECT_STREAM_SESSION:
                sessionName = "Direct Stream";
                break;
            case GARRABEX_EXTERNAL_SOURCE_SESSION:
                sessionName = "External Source";
                break;
            case GARRABEX_REDISTRIBUTION_SESSION:
                sessionName = "Line In";
                break;
            case GARRABEX_WINDOWS_VIDEO_SESSION:
                sessionName = "Video";
                break;
            case GARRABEX_QPLAY_DMR_SESSION:
                sessionName = "QPLAY-DMR";
                break;
            case GARRABEX_DMR_SESSION:
                sessionName = "DMR";
                break;
            case GARRABEX_AIRPLAY2_SESSION:
                sessionName = "AirPlay2";
                break;
            case GARRABEX_GOOGLE_CAST_SESSION:
                sessionName = "GooegleCast";
                break;
            default:
                break;
        }

        new StringBuilder().append(remoteSessionId).append(" sendRemoteSessionAnalytic for ").append(action).append(" and ")
                .append(sessionName).append(" with ").append(deviceListSize).append(" devices.");
        zoneManager.logAnalyticsEvent("remote-session", action, sessionName, deviceListSize);
    }

    /**
     * Hook for subclasses; here it returns false, which keeps canShowVolumePanel false.
     */
    protected boolean isPlaybackBlocked() {
        return false;
    }

    /**
     * True only when the current zone is neither playing nor paused and isPlaybackBlocked is true;
     * onPlayTapped then disables the controls and calls onVolumeOnlyPlay.
     */
    private boolean canShowVolumePanel() {
        return !(player.isPlaying(garraBexApp.getCurrentZone())
                || player.isPaused(garraBexApp.getCurrentZone()))
                && isPlaybackBlocked();
    }

    /**
     * Needs a non-null remoteSession; callers check that first. Remote-only sessions do not accept
     * play, pause or next from this screen.
     */
    private boolean canTogglePlayback() {
        return !remoteSession.isRemote();
    }

    /**
     * Acts only when the restored panel state is expanded, so a panel that was open before
     * recreation opens again; the state is set back to 0 at the end so this runs once per restore.
     */
    private void updateSpeakerPanel() {
        View speakerPanel = findViewById(ViewIds.addRemovePanel);

        if (addRemovePanel == null) {
            addRemovePanel = new SpeakerDeviceList(this, speakerPanel, this);
            addRemovePanel.initViews();
        }

        if (addRemovePanelState == BottomSheetBehavior.STATE_EXPANDED) {
            // The restored device goes to the panel as pending in a critical listening zone and as
            // linking otherwise, then is dropped.
            if(pendingAddRemoveDevice != null) {
                if (SpeakerZoneUtils.isCriticalListeningZone(zoneManager.getSelectedZone())) {
                    addRemovePanel.setPendingDevice(pendingAddRemoveDevice);
                } else {
                    addRemovePanel.setLinkingDevice(pendingAddRemoveDevice);
                }
                pendingAddRemoveDevice = null;
            }

            // Drop devices that already joined from the linking & unlinking progress lists
            if (this.remoteSession != null) {
                List<DeviceGroup> sessionDeviceList = remoteSession.getDevices();

                for (DeviceGroup device : sessionDeviceList) {
                    if(linkingDevices != null)
                        linkingDevices.remove(device);
                    if(unlinkingDevices != null)
                        unlinkingDevices.remove(device);
                }
            } else {
                // This local list shadows the field only inside this block; the check further down
                // reads the field again.
                List<DeviceGroup> deviceList = zoneManager.getZoneDevices(zoneManager.getSelectedZone());

                if (deviceList != null) {
                    for (DeviceGroup device : deviceList) {
                        if(linkingDevices != null)
                            linkingDevices.remove(device);
                        if(unlinkingDevices != null)
                            unlinkingDevices.remove(device);
                    }
                }
            }

            // Entries left after the filtering above are still in progress and are handed to the
            // panel before the list is emptied.
            if (linkingDevices.size() > 0) {
                addRemovePanel.addPendingLinks(linkingDevices);
                linkingDevices.clear();
            }

            if (unlinkingDevices.size() > 0) {
                addRemovePanel.addConnectedDevices(unlinkingDevices);
                unlinkingDevices.clear();
            }

            // This is the session's device list field: when present the panel opens in its session
            // view, otherwise for the current zone.
            if (deviceList != null) {
                showBlurBackground();
                addRemovePanel.showForSession(remoteSession, deviceList, primaryDevice, sessionFlag);
            } else {
                showBlurBackground();
                addRemovePanel.onZoneChanged(garraBexApp.getCurrentZone());
            }

            addRemovePanelState = 0;
        }
    }

    /**
     * Hands the level straight to the strip's background tint, building the strip first if needed.
     */
    private void setSpeakerVolume(int level) {
        if (speakerScreen  == null) {
            createSpeakerScreen();
        }
        speakerScreen.setBackgroundTint(level);
    }

    /**
     * Records the mute flag for refreshVolumeState. In a critical listening zone text and tint are
     * forced to white; elsewhere the given value is used as the color for both.
     */
    private void applyVolumeLevel(int level, boolean mute) {
        if (speakerScreen  == null) {
            createSpeakerScreen();
        }
        volumeMuted = mute;

        if (SpeakerZoneUtils.isCriticalListeningZone(ApplicationSingleton.getInstance().getCurrentZone())) {
            speakerScreen.setTextColorAll(Color.WHITE);
            speakerScreen.setTintColor(Color.WHITE);
        } else {
            speakerScreen.setTextColorAll(level);
            speakerScreen.setTintColor(level);
        }
    }

    /**
     * Builds the volume panel on first use and, if it is already expanded, shows the selected zone
     * again with the panel's current scope behind the blur.
     */
    private void setupZoneVolumePanel() {
        View speakerListPanel = findViewById(ViewIds.zoneVolumePanel);

        if (zoneVolumePanel == null) {
            zoneVolumePanel = new ZoneVolumePanel(this, speakerListPanel, this);
            zoneVolumePanel.setupViews();
        }

        if (zoneVolumePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
            showBlurBackground();
            zoneVolumePanel.showZone(zoneManager.getSelectedZone(), zoneVolumePanel.getScope());
        }
    }

    /**
     * Show sign in dialog if sign in was canceled by user.
     */
    private void showSignInCancelDialog() {
        // Needs the intent to carry extras; the service name fills the message.
        String serviceName = getIntent().getExtras().getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name");

        // Any earlier cancel dialog is closed first so only one exists.
        if(cancelSignInDialog != null) {
            cancelSignInDialog.dismiss();
            cancelSignInDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setTitle(StringResourceIds.cancelSignInTitle);
        builder.setMessage(getString(StringResourceIds.cancelSignInMessage, serviceName));
        builder.setCancelable(false); // Not cancelable.

        // Swallows the first Search key press, as in the Wi-Fi dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return isSearchKeyEvent(dialog, keyCode, event);
            }
        });

        // Continue keeps the sign-in going and only removes the blur.
        builder.setPositiveButton(StringResourceIds.continueSignIn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideBlurView();
            }
        });

        // Cancel broadcasts the primary speaker's id so the start panel can show, drops the
        // sign-in extras so this screen no longer counts as externally launched, and closes the
        // activity.
        builder.setNegativeButton(StringResourceIds.cancelSignIn,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideBlurView();

                Bundle bundle = getIntent().getExtras();
                DeviceGroup deviceGroup = (DeviceGroup) bundle.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device");

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel");
                intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", deviceGroup.getId());
                localBroadcastManager.sendBroadcast(intent);

                clearSignInState();
                finish();
            }
        });

        cancelSignInDialog = builder.create();
        // Together with setCancelable(false), neither Back nor a touch outside closes the dialog;
        // only its two buttons do.
        cancelSignInDialog.setCanceledOnTouchOutside(false);
        showBlurBackground();
        cancelSignInDialog.show();
    }

    private void showNotYetSupportedDialog() {
        // On retry the blur is removed.
        slingNotYetSupportedDialog = PlaybackDialogs.createRetryDialog(this, (dialogInterface, i) -> {
            onNotSupportedDialogClick(dialogInterface, i);
        });
        slingNotYetSupportedDialog.show();
        
    }

    private void showPrimaryUnsupportedDialog() {
        slingPrimaryUnsupportedDialog = PlaybackDialogs.createAlertDialog(this, (dialogInterface, i) -> {
            onPrimaryUnsupportedDialogClick(dialogInterface, i);
        });
        slingPrimaryUnsupportedDialog.show();
    }

    private void showTransferFailedDialog() {
        slingTransferFailedDialog = PlaybackDialogs.createErrorDialog(this);
        slingTransferFailedDialog.show();
    }

    private void showLocalMediaUnsupportedDialog() {
        slingLocalMediaUnsupportedDialog = PlaybackDialogs.createConfirmDialog(this, (dialogInterface, i) -> {
            onLocalMediaDialogClick(dialogInterface, i);
        });
        slingLocalMediaUnsupportedDialog.show();
    }

    /**
     * The zone is kept so a recreated activity can reopen this dialog. Each outcome of the
     * transfer dialog leads to one follow-up: a ready source opens the sling screen, and local
     * media, a failed source, no source or a refused playback each open their own dialog.
     */
    private void showTransferDialog(final ZoneId currentSlingZoneId) {
        this.slingZone = currentSlingZoneId;
        slingTransferDialog = PlaybackDialogs.createZoneDialog(this, currentSlingZoneId, new PlaybackDialogs.SourceCallback() {
            @Override
            public void onSourceReady(ZoneId zoneId, SlingData slingInfo) {
                String.format("TransferOnClickListener - onTransfer - %s - \n%s", zoneId, slingInfo);
                launchSlingActivity(slingInfo, zoneId);
            }

            @Override
            public void onLocalMedia() {
                showLocalMediaUnsupportedDialog();
            }

            @Override
            public void onSourceFailed() {
                showNotYetSupportedDialog();
            }

            @Override
            public void onNoSourceFound() {
                showPrimaryUnsupportedDialog();
            }

            @Override
            public void onPlaybackRefused() {
                showTransferFailedDialog();
            }
        });
        slingTransferDialog.show();
    }

    /**
     * A running poll is stopped before a new thread replaces it, so only one thread feeds
     * pollingHandler; the searching spinner is shown after the thread starts.
     */
    private void startSpeakerPolling() {
        if (pollingThread.isPolling()) {
            pollingThread.stopPolling();
        }
        pollingThread = new PollingThread(pollingHandler, VOLUME_UPDATE_DELAY_MS, "SpeakerPollingThread");
        pollingThread.start();
        searchingDialog.show();
    }

    @Override
    public void onArtworkTapped() {

    }

    /**
     * Calls createSpeakerScreen unconditionally, which reruns the whole strip and panel setup even
     * when the strip exists.
     */
    protected void ensureSpeakerScreen() {
        createSpeakerScreen();
    }

    @Override
    public void onSheetOpened() {
        // Opening the sheet passes this activity to SpeakerUtils.handleRequest.
        SpeakerUtils.handleRequest(this);
    }

    /**
     * Flag first, so the rebuilt strip and the explicit call below both hide the controls.
     */
    protected void hideNowPlayingFooter() {
        showNowPlayingFooter = false;
        createSpeakerScreen();
        speakerScreen.setControlsVisible(showNowPlayingFooter);
    }

    @Override
    public void onSheetClosed() {
        // Closing either sheet removes the blur that was shown with it.
        hideBlurView();
    }

    /**
     * @return true if no overlay was open; otherwise the overlays are closed and false is returned
     */
    public boolean closeOverlaysIfOpen() {
        if (addRemovePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED
                || zoneVolumePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
            // Both sheets are closed, not only the one that was expanded.
            addRemovePanel.hideSheet();
            zoneVolumePanel.hide();
            return false;
        }
        return true;
    }

    /**
     * Changing the flag redraws the strip at once so the tint override takes effect.
     */
    public void setDefaultTintEnabled(boolean enabled) {
        this.useDefaultTint = enabled;
        refreshVolumeState();
    }

    @Override
    public void setChromeHidden(boolean hidden) {
        if (speakerScreen == null) {
            createSpeakerScreen();
        }
        // The hidden flag is passed on unchanged as the source-enabled flag.
        speakerScreen.setSourceEnabled(hidden);
    }

    protected void onSpeakerScreenReady() {
        createSpeakerScreen();
    }

    @Override
    public Drawable getDefaultArtwork() {
        return ContextCompat.getDrawable(this, ResourceIds.defaultArtwork);
    }

    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        // Any player event in any zone redraws the volume state of the strip.
        refreshVolumeState();
    }

    /**
     * Sets the flag, rebuilds the strip and redraws the volume state so the controls can show
     * again.
     */
    protected void showNowPlayingFooter() {
        showNowPlayingFooter = true;
        createSpeakerScreen();
        refreshVolumeState();
    }

    protected boolean isSpeakerScreenEnabled() {
        return true;
    }

    /**
     * The level feeds the background tint, the color resource becomes the text and tint color, and
     * muted is stored both as volumeLocked and, through applyVolumeLevel, as volumeMuted. For
     * example level 40 with muted true leaves the strip at level 40 on the next refresh outside a
     * critical listening zone.
     */
    public void setVolumeState(int level, int colorId, boolean muted) {
        volumeLocked = muted;
        volumeLevel = level;

        setSpeakerVolume(level);
        applyVolumeLevel(ContextCompat.getColor(this, colorId), muted);
        refreshVolumeState();
    }

    /**
     * Length of the launch countdown started in onResume, 5000 ms here; subclasses may change it.
     */
    protected int getSearchTimeoutMs() {
        return 5 * 1000;
    }

    /**
     * The overlay is made from the bitmap and the strip's background layout and set only when the
     * activity background view exists.
     */
    public void setBlurredBackground(Bitmap bitmap) {
        CoordinatorLayout activityBackground = (CoordinatorLayout) findViewById(ViewIds.activityBackground);
        RelativeLayout speakerScreen = (RelativeLayout) findViewById(ViewIds.speakerScreenBackground);

        ImageLoader imageLoader = ImageLoader.getInstance();

        if (activityBackground != null) {
            activityBackground.setBackground(imageLoader.createOverlay(this, bitmap, speakerScreen, true));
        }
    }

    /**
     * Subclasses return a ViewModel class to have onCreate create one.
     */
    protected Class getViewModelClass() {
        return null;
    }

    /**
     * A null list leaves the title and the cached list unchanged. A Spotify session on a single
     * device shows the session name; otherwise the title comes from the device list, and a null
     * title is not applied.
     */
    public void updateSessionDevices(List deviceList) {
        if (speakerScreen == null) {
            createSpeakerScreen();
        }

        if (deviceList != null) {
            this.deviceList = deviceList;
            String unnamedTitle = SpeakerZoneUtils.getDeviceListName(deviceList);
            String title = unnamedTitle;
            if (remoteSession != null && remoteSession.getSessionType().equals(SessionType.GARRABEX_SPOTIFY_SESSION) && SpeakerZoneUtils.hasSingleDevice(deviceList)) {
                title = remoteSession.getSessionName();
            }
            if (title != null) {
                speakerScreen.setTitle(title);
            }
        }
    }

    @Override
    public void onEntriesUpdated(List entries, String tag) {

    }

    @Override
    public void onVolumeChanged(String ipAddress) {
    }

    @Override
    public void onEntriesRemoved(List entries, String subjectIdToSync) {
        // Do nothing
    }

    /**
     * Only the four podcast-style sources react: progress re-enables next and play and clears
     * podcastMode, undoing what onNextTapped set.
     */
    @Override
    public void onProgressChanged(ZoneId zoneId, MediaSource mediaSource, long elapsed, long total) {
        if (speakerScreen == null) {
            createSpeakerScreen();
        }

        if (mediaSource.equals(MediaSource.TUNEIN_PODCAST) || mediaSource.equals(MediaSource.BRALAVIO_PODCAST) || mediaSource.equals(MediaSource.JALSALIN_CUSTOM_TALK) || mediaSource.equals(MediaSource.EVBEDEX_PODCAST)) {
            speakerScreen.setNextEnabled(true);
            speakerScreen.setPlayEnabled(true);
            podcastMode = false;
        }
    }

    protected void onVolumeOnlyPlay() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();

        // Volume keys are always consumed, on press and release, so the system volume never
        // changes here; the session's volume handlers run only on release.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    onVolumeUpKey(remoteSession);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    onVolumeDownKey(remoteSession);
                }
                return true;
            default:
                return super.dispatchKeyEvent(keyEvent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the blur is up, a touch that one of the panels takes as an outside touch is not
        // passed on; if the volume panel takes it, the speaker panel is not asked.
        boolean consumed = false;
        if (blurView != null && blurView.getVisibility() == View.VISIBLE) {
            if (zoneVolumePanel.handleOutsideTouch(event) || addRemovePanel.onTouchOutside(event)) {
                consumed = true;
            }
        }
        return consumed ? false : super.dispatchTouchEvent(event);
    }

    /**
     * Ignored while the selected zone is connecting or when no primary device is known, either
     * from the zone manager or the remote session.
     */
    @Override
    public void onCoverTapped() {
        ZoneModuleStore zoneModuleStore = ZoneModuleStore.getInstance();
        String zoneModuleKey = ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone());

        if (zoneModuleStore.getLaunchAction(zoneModuleKey) != ConnectionState.CONNECTING_STATE
                && (zoneManager.getPrimaryDevice(zoneManager.getSelectedZone()) != null || primaryDevice != null)) {
            if (isLaunchedExternally()) {
                Toast.makeText(this, StringResourceIds.unavailableWhileSigningIn, Toast.LENGTH_SHORT).show();
            } else {
                showBlurBackground();

                // A zone with no modules stored, or with the unnamed fallback name, opens the
                // volume panel for all speakers; a named zone opens it for that zone only; a
                // remote session opens it for the session's speakers.
                boolean zoneCreated = zoneModuleStore.getModuleCount() != 0;
                String unnamedZoneName = getString(StringResourceIds.unnamedZone);
                String deviceName = SpeakerZoneUtils.getZoneName(garraBexApp.getCurrentZone(), unnamedZoneName);

                if (remoteSession == null) {
                    if (!zoneCreated || deviceName.equals(unnamedZoneName)) {
                        zoneVolumePanel.showZoneWithVolume(garraBexApp.getCurrentZone(), ZoneVolumePanel.ZoneScope.ALL, false);
                    } else {
                        zoneVolumePanel.showZone(garraBexApp.getCurrentZone(), ZoneVolumePanel.ZoneScope.ZONE);
                    }
                } else {
                    zoneVolumePanel.showSessionZones(deviceList, remoteSession, ZoneVolumePanel.ZoneScope.SESSION_ZONE, true);
                }
            }
        }
    }

    @Override
    public void onOperationResult(OperationState operation, String info) {
        // Only successful play, pause, next and previous results redraw the now-playing strip.
        switch (operation) {
            case STATE_RTC_PLAY_SUCCEED:
            case STATE_RTC_PAUSE_SUCCEED:
            case STATE_RTC_NEXT_TRACK_SUCCEED:
            case STATE_RTC_PREVIOUS_TRACK_SUCCEED:
                refreshNowPlaying();
                break;
            //Ignore all other operation results.
            default:
                break;
        }
    }

    /**
     * When the player reports a queue, skipNext runs on a worker thread. Next and play stay
     * disabled with podcastMode set until onProgressChanged reports progress for a podcast source. A
     * remote session sends next only when it is not remote-only.
     */
    @Override
    public void onNextTapped() {
        final ZoneId currentZoneId = garraBexApp.getCurrentZone();
        MediaSource mediaSource = player.getMediaSource(currentZoneId);

        // Same queue query as refreshNowPlaying; its result is also what the toast shows when
        // nothing else applies.
        PlaybackResult queueResult = (PlaybackResult) player.queryCommand(391802, "fe23ht2207d99r74oif169a5fwz035h634g65q64", currentZoneId, Boolean.TRUE);
        if (queueResult instanceof PlayerQueue) {
            // The skip runs off the UI thread; the UI change below happens at once.
            new Thread(() -> disconnectZone(currentZoneId)).start();
            podcastMode = true;
            speakerScreen.setNextEnabled(false);
            speakerScreen.setPlayEnabled(false);

            // The panel color comes from the theme; setPanelBackground with false also shows the
            // footer and redraws the volume state.
            int colorId = ApplicationSingleton.resolveThemeResourceId(this, AttrIds2.podcastBackground);
            setPanelBackground(new ColorDrawable(ContextCompat.getColor(this, colorId)), false);
        } else if (remoteSession != null) {
            if (canTogglePlayback()) {
                zoneManager.sendNextTrack(primaryDevice);
                sendRemoteSessionAnalytic("next");
            }
        } else if (mediaSource != null) {
            SpeakerViewUtils.showSpeakerToast(this, queueResult);
        }
    }

    /**
     * Critical listening zones and group sessions reset the strip to its session look unless a
     * change is pending. Other zones reset to the normal look unless volumeLocked or volumeMuted
     * is set; when locked, a positive volumeLevel is reapplied. For example volumeLocked false and
     * volumeMuted true leaves the look unchanged apart from the title icon.
     */
    public void refreshVolumeState() {
        if (speakerScreen == null) {
            createSpeakerScreen();
        }

        if (SpeakerZoneUtils.isCriticalListeningZone(ApplicationSingleton.getInstance().getCurrentZone()) || sessionFlag) {
            if (!pendingFlag) {
                speakerScreen.resetAppearance(true);
                updateSessionName();
            } else if (!sessionFlag) {
                speakerScreen.updateTitleIcon(true);
            }
        } else {
            speakerScreen.updateTitleIcon(false);
            if (!volumeLocked) {
                if (!volumeMuted) {
                    speakerScreen.resetAppearance(false);
                    updateSessionName();
                }
            } else {
                speakerScreen.updateTitleIcon(false);
                if (volumeLevel > 0) {
                    setSpeakerVolume(volumeLevel);
                }
            }
        }

        // Applied last so it wins over any level set above.
        if (!useDefaultTint) {
            setSpeakerVolume(StringIds.defaultTint);
        }

        // isLaunchedExternally reads the sign-in extras of getIntent(); an intent without extras
        // counts as not launched externally.
        if (isLaunchedExternally()) {
            speakerScreen.refreshScreenState();
        }
    }

    /**
     * Ignored while the selected zone is connecting or when no primary device is known.
     */
    @Override
    public void onMenuTapped() {
        ZoneModuleStore zoneModuleStore = ZoneModuleStore.getInstance();
        String zoneModuleKey = ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone());

        if (zoneModuleStore.getLaunchAction(zoneModuleKey) == ConnectionState.CONNECTING_STATE
                || (zoneManager.getPrimaryDevice(zoneManager.getSelectedZone()) == null && primaryDevice == null)) {
            return;
        }

        ZoneId selectedZoneId = zoneManager.getSelectedZone();
        // A stream-from service on the selected zone with nothing selected opens the line-in
        // screen for the zone's speakers instead of the panel.
        if (selectedZoneId != null
                && zoneModuleStore.getMusicService(ZoneModuleStore.zoneModuleKey(selectedZoneId)) != null
                && zoneModuleStore.getMusicService(ZoneModuleStore.zoneModuleKey(selectedZoneId)).getServiceType() == ApplicationSingleton.MusicServiceType.STREAM_FROM
                && zoneModuleStore.getLaunchAction(ZoneModuleStore.zoneModuleKey(selectedZoneId)) == ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT) {

            hideBlurView();
            // This local shadows the field and asks the zone manager for its primary device.
            DeviceGroup primaryDevice = zoneManager.getPrimaryDevice();
            List deviceList = zoneManager.getSortedDevices(selectedZoneId, SortOrder.CONNECTED_TO_ZONE);
            // The primary device is removed from the list so the line-in screen gets it only as
            // primary.
            if (deviceList != null && deviceList.size() > 0 && deviceList.contains(primaryDevice)) {
                deviceList.remove(primaryDevice);
            }
            launchLineInActivity(primaryDevice, (ArrayList) deviceList);
            return;
        }

        // Launch the line in session for TV, line in and video sessions,
        // otherwise show the speaker list panel.
        boolean remoteSessionCheck = (remoteSession != null && remoteSession.getSessionType() != null &&
                (remoteSession.getSessionType().equals(SessionType.GARRABEX_REDISTRIBUTION_SESSION) ||
                        remoteSession.getSessionType().equals(SessionType.GARRABEX_TV_MULTIROOM_SESSION) ||
                        remoteSession.getSessionType().equals(SessionType.GARRABEX_WINDOWS_VIDEO_SESSION)));

        String currentZoneKey = ZoneModuleStore.zoneModuleKey(garraBexApp.getCurrentZone());

        // The operators group as remoteSessionCheck or all three service checks together; these
        // checks use the current zone, while the block above used the selected zone.
        if (remoteSessionCheck ||
                zoneModuleStore.getMusicService(currentZoneKey) != null &&
                        zoneModuleStore.getMusicService(currentZoneKey).getServiceType() == ApplicationSingleton.MusicServiceType.STREAM_FROM &&
                        zoneModuleStore.getLaunchAction(currentZoneKey) == ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT) {

            // This is so we can enable music service browsing for TV and LineIn sources
            launchLineInSession(remoteSession);

        } else {
            showBlurBackground();

            // A remote session with a known device list opens the panel in its session view;
            // otherwise the panel shows the current zone.
            if (remoteSession != null && deviceList != null) {
                addRemovePanel.showForSession(remoteSession, deviceList, primaryDevice, sessionFlag);
                return;
            }
            addRemovePanel.onZoneChanged(garraBexApp.getCurrentZone());
        }
    }

    public void onGarraBexStateChanged(ZoneId zoneId) {
        if (speakerScreen == null) {
            createSpeakerScreen();
        }

        // Only a critical listening zone resets the strip; other zone types leave it unchanged.
        if (ZoneModuleStore.getInstance().getZoneType(ZoneModuleStore.zoneModuleKey(zoneId)) == ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE) {
            speakerScreen.resetAppearance(true);
        }
    }

    /**
     * The line-in screen gets the session alone; it may be null when reached through the zone
     * check in onMenuTapped.
     */
    void launchLineInSession(PlaybackState session) {
        Bundle extras = new Bundle();
        extras.putSerializable("com.solrovia.garrabex.linein.ui.session_extra", session);

        ActivityTransitions.startActivityWithExtras(this, LineInActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
    }

    /**
     * @return the devices of the remote session, or null if there is none
     */
    @Override
    public List getDevices() {
        return remoteSession != null ? remoteSession.getDevices() : null;
    }

    @Override
    public void onSheetExpanded() {
        // Opening the volume sheet registers this activity with PanelCallbackUtil.
        PanelCallbackUtil.registerListener(this);
    }

    @Override
    public void onSheetHidden() {
        hideBlurView();
    }

    @Override
    public void onZoneEvent(ControllerEvent controllerEvent, String uniqueUdn, ZoneId zoneId) {
        // A network change redraws the volume state; a paired zone is stored in the module store,
        // then the title is updated.
        switch (controllerEvent) {
            case NETWORK_HAS_CHANGED:
                refreshVolumeState();
                break;
            case STATE_PAIRED:
                onZonePaired(zoneId);
                updateSessionName();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnected() {
        // Dismissed without the argument set, since the false flag is passed.
        busyIndicator.dismiss(false);
    }

    @Override
    public void onDisconnected() {
        //Do nothing
    }

    @Override
    public int getArtworkPlaceholderId() {
        return 2;
    }

    /**
     * Both the activity background and the strip background are cleared, each only if its view
     * exists.
     */
    public void clearBlurBackground() {
        View activityBackground = (CoordinatorLayout) findViewById(ViewIds.activityBackground);
        View speakerScreen = (RelativeLayout) findViewById(ViewIds.speakerScreenBackground);

        if (activityBackground != null) {
            activityBackground.setBackground(null);
        }
        if (speakerScreen != null) {
            speakerScreen.setBackground(null);
        }
    }

    /**
     * Fades the blur out over 350 ms and sets it to GONE at the end, leaving its alpha at 0 for
     * the next showBlurBackground.
     */
    public void hideBlurView() {
        blurView = (BlurView) findViewById(ViewIds.blurView);
        if (blurView != null) {
            if (blurView.getVisibility() == View.VISIBLE) {
                blurView.animate().alpha(0).setDuration(350).withEndAction(() -> hideBlurOverlay());
            }
        }
    }

    /**
     * Runs at the end of the fade; the field points at the view looked up in hideBlurView.
     */
    private void hideBlurOverlay() {
        blurView.setVisibility(View.GONE);
    }

    /**
     * The blur samples the content root and paints the window background behind it, using a box
     * blur of radius 10 with automatic updates turned off; the view then fades from its current
     * alpha to 1 over 350 ms.
     */
    public void showBlurBackground() {
        final View decorView = getWindow().getDecorView();
        final ViewGroup rootView = decorView.findViewById(android.R.id.content);
        final Drawable windowBackground = decorView.getBackground();

        blurView = findViewById(ViewIds.blurView);
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new BoxBlur(this))
                .setBlurRadius(10f)
                .setBlurAutoUpdate(false)
                .setHasFixedTransformationMatrix(false);
        blurView.setVisibility(View.VISIBLE);
        blurView.animate().alpha(1).setDuration(350);
    }

    /**
     * The layout is made visible on every call, but NowPlayingView is created and bound only once.
     * The field is assigned before any refresh runs, so the refresh methods that call back here
     * see a non-null strip and do not recurse. Each call then sets up both panels, rebinds long
     * clicks, and redraws title, now playing and volume state.
     */
    public void createSpeakerScreen() {
        LinearLayout speakerScreen = (LinearLayout) findViewById(ViewIds.speakerScreen);
        speakerScreen.setVisibility(View.VISIBLE);

        if (this.speakerScreen == null) {
            this.speakerScreen = new NowPlayingView(this, speakerScreen, this, this);
            this.speakerScreen.bindViews();
            if (remoteSession != null) {
                refreshNowPlaying();
            }
            refreshVolumeState();
        }

        setupZoneVolumePanel();
        updateSpeakerPanel();
        refreshZoneBinding();

        updateSessionName();
        refreshNowPlaying();
        refreshLayout();
        updateSpeakerScreen();
    }

    @Override
    public void onPlayTapped() {
        // Local playback: pause when playing, resume when paused, nothing when idle, unless the
        // volume-only hook applies first.
        if (remoteSession == null) {
            if (canShowVolumePanel()) {
                speakerScreen.setNextEnabled(false);
                speakerScreen.setPlayEnabled(false);
                speakerScreen.setPlaybackEnabled(false);
                onVolumeOnlyPlay();
                return;
            }

            if (player.isPlaying(garraBexApp.getCurrentZone())) {
                player.pause(garraBexApp.getCurrentZone());
            } else if (player.isPaused(garraBexApp.getCurrentZone())) {
                player.resume(garraBexApp.getCurrentZone());
            }
        } else if (canTogglePlayback()) {
            switch (remoteSession.getPlaybackStatus()) {
                case PAUSED:
                case NOT_PLAYING:
                    zoneManager.sendPlay(primaryDevice);
                    sendRemoteSessionAnalytic("play");
                    break;
                case PLAYING:
                    zoneManager.sendPause(primaryDevice);
                    sendRemoteSessionAnalytic("pause");
                    break;
                default:
                    Toast.makeText(this, "Play state not known", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onLayoutTapped() {
        // Externally launched with a non-empty username opens the cancel dialog; a set flag with
        // an empty username falls through to the main screen.
        if (isLaunchedExternally()) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String username = extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) extras.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
                if (StringUtils.isNotEmpty(username)) {
                    showSignInCancelDialog();
                    return;
                }
            }
        }

        if (getApplicationContext() != null) {
            ActivityTransitions.startActivity(this, MainActivity.class, ActivityTransitions.TransitionType.SLIDE_LEFT);
        }
    }

    /**
     * Does nothing before the strip exists, so a configuration change before createSpeakerScreen
     * is harmless.
     */
    public void refreshLayout() {
        if (speakerScreen != null) {
            updateSessionName();
            refreshNowPlaying();
            refreshVolumeState();
        }
    }

    @Override
    public void onBackPressed() {
        // An open sheet is closed first; Back leaves the screen only when both sheets are closed
        // and no sign-in is in progress.
        if (addRemovePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED
                || zoneVolumePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED)
        {
            addRemovePanel.hideSheet();
            zoneVolumePanel.hide();
        } else {
            // If launched from preset selection and sign in is in progress, show dialog to confirm canceling the login.
            Bundle bundle = getIntent().getExtras();
            // An empty or missing username counts as no sign-in in progress.
            if (bundle != null) {
                String username = bundle.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                if (StringUtils.isNotEmpty(username)) {
                    showSignInCancelDialog();
                    return;
                }
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only references are set up here; the strip and panels are built later by
        // createSpeakerScreen.
        garraBexApp = ApplicationSingleton.getInstance();
        speakerManager = ZoneModuleStore.getInstance();
        blurView = (BlurView) findViewById(ViewIds.blurView);

        final Class viewModelClass = getViewModelClass();
        if (viewModelClass != null) {
            viewModel = androidx.lifecycle.ViewModelProviders.of(this).get(viewModelClass);
        }

        new StringBuilder().append("GarraBexAppCompatActivityWithMasterVolume - ").append(getLocalClassName())
                .append(" onCreate - About to setCurrentlyViewedZone to ").append(garraBexApp.getCurrentZone());

        setCurrentlyViewedZone(garraBexApp.getCurrentZone());

        // Defaults: footer shown, not muted, default tint in use, not in podcast mode.
        showNowPlayingFooter = true;

        volumeMuted = false;
        useDefaultTint = true;
        podcastMode = false;

        //Set searching dialog text.
        searchingDialog = new ProgressDialog(this);
        searchingDialog.setMessage(getString(StringResourceIds.searchingForSpeakers));
        searchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The thread gets the handler and the 2000 ms delay but is not started until
        // startSpeakerPolling.
        pollingHandler = new WeakVolumeHandler(this);
        pollingThread = new PollingThread(pollingHandler, VOLUME_UPDATE_DELAY_MS, "SpeakerPollingThread");
        busyIndicator = new TapTargetHelper();

        speakerManager = ZoneModuleStore.getInstance();
    }

    @Override
    public void onDestroy() {
        // Each dialog is dismissed and its field cleared, polling stops, and the three view
        // helpers are released before the blur is hidden.
        super.onDestroy();

        if (signInDialog != null) {
            signInDialog.dismiss();
            signInDialog = null;
        }

        if (noSpeakersFoundDialog != null) {
            noSpeakersFoundDialog.dismiss();
            noSpeakersFoundDialog = null;
        }

        if (searchingDialog != null) {
            searchingDialog.dismiss();
            searchingDialog = null;
        }

        if (pollingThread != null) {
            pollingThread.stopPolling();
            pollingThread = null;
        }

        if (slingTransferDialog != null) {
            slingTransferDialog.dismiss();
            slingTransferDialog = null;
        }

        if (slingPrimaryUnsupportedDialog != null) {
            slingPrimaryUnsupportedDialog.dismiss();
            slingPrimaryUnsupportedDialog = null;
        }

        if (slingNotYetSupportedDialog != null) {
            slingNotYetSupportedDialog.dismiss();
            slingNotYetSupportedDialog = null;
        }

        if (slingLocalMediaUnsupportedDialog != null) {
            slingLocalMediaUnsupportedDialog.dismiss();
            slingLocalMediaUnsupportedDialog = null;
        }

        if (slingTransferFailedDialog != null) {
            slingTransferFailedDialog.dismiss();
            slingTransferFailedDialog = null;
        }

        if (zoneVolumePanel != null) {
            zoneVolumePanel.release();
            zoneVolumePanel = null;
        }

        if (addRemovePanel != null) {
            addRemovePanel.release();
            addRemovePanel = null;
        }

        if (speakerScreen != null) {
            speakerScreen.release();
            speakerScreen = null;
        }

        hideBlurView();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Stored first so getIntent, used below and by later reads, returns the new intent.
        setIntent(newIntent);

        if (newIntent != null) {
            ArrayList deviceList = (ArrayList) newIntent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
            DeviceGroup deviceGroup = (DeviceGroup) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");

            // Unlike handleLaunchIntent, a new intent without a session clears the cached session
            // and its group flag.
            remoteSession = (PlaybackState) newIntent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
            if (remoteSession != null) {
                remoteSessionId = remoteSession.getSessionId();
                sessionFlag = remoteSession.getPrimaryDevice().isGroupSession();
            } else {
                sessionFlag = false;
            }

            // Device list and primary device are taken only when both are present.
            if (deviceList != null && deviceGroup != null) {
                this.deviceList = deviceList;
                primaryDevice = deviceGroup;
                updateSessionDevices(deviceList);
            }

            refreshVolumeState();
            hideBlurView();
            zoneVolumePanel.setupViews();

            // The zone from the extras replaces the viewed zone whenever the intent has extras,
            // even when that key is missing.
            if (newIntent.getExtras() != null) {
                ZoneId currentZoneId = (ZoneId) newIntent.getExtras().getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");
                setCurrentlyViewedZone(currentZoneId);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Undoes the registrations made in onResume so callbacks stop while the screen is in the
        // background.
        player.removePlaybackListener(this, garraBexApp.getCurrentZone());
        PlayerFacade.getInstance().removeProgressListener(this, garraBexApp.getCurrentZone());
        GarraBexController.getInstance().removeZoneEventListener(this);
        zoneManager.removeSessionListener(this);
        zoneManager.removeOperationListener(this);

        // Hide the speaker list panel if it is visible
        if (addRemovePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
            addRemovePanel.hideSheet();
        }

        if (zoneVolumePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
            zoneVolumePanel.hide();
        }

        // Stops the launch countdown so its teardown cannot fire after the screen has left the
        // foreground.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Missing keys read as false, 0 or null.
        boolean netDisabled = savedInstanceState.getBoolean("isEnableBaseWifiDialogShowing");
        searchingDialogCounter = savedInstanceState.getInt("mSearchingForSpeakersDialogCounter");
        boolean isCancelSigningInDialogShowing = savedInstanceState.getBoolean("cancel_signing_in_dialog", false);
        noSpeakersDialogShowing = savedInstanceState.getBoolean("mbNoSpeakersFoundDialogIsShowing");
        boolean speakersSearching = savedInstanceState.getBoolean("mSearchingForSpeakersDialog");
        showNowPlayingFooter = savedInstanceState.getBoolean("mbShowModularNowPlayingFooter");

        ZoneVolumePanel.ZoneScope speakerListState = (ZoneVolumePanel.ZoneScope)savedInstanceState.getSerializable("zone_volume_panel_speaker_list_state");
        if (zoneVolumePanel == null) {
            refreshVolumeState();
        }
        if (zoneVolumePanel != null && speakerListState != null) {
            zoneVolumePanel.setScope(speakerListState);
        }

        //Check to see if a sling dialog was showing on screen.
        boolean wasSlingTransferDialogShown = savedInstanceState.getBoolean("sling_transfer_dialog", false);
        slingData = (SlingData) savedInstanceState.getSerializable("sling_data");
        slingZone = (ZoneId) savedInstanceState.getSerializable("sling_zone_enum");
        boolean wasPrimaryUnsupportedDialogShown = savedInstanceState.getBoolean("sling_primary_unsupported_dialog", false);
        boolean wasNotSupportedDialogShown = savedInstanceState.getBoolean("sling_not_yet_supported_dialog", false);
        boolean wasLocalMediaDialogShown = savedInstanceState.getBoolean("sling_local_media_unsupported_dialog", false);
        boolean wasTransferFailedDialogShown = savedInstanceState.getBoolean("sling_transfer_failed_dialog", false);

        //Show the dialogs if they were present before.
        if (netDisabled) {
            showSignInDialog();
        } else if (noSpeakersDialogShowing) {
            // Cleared first because showNoSpeakersFoundDialog refuses to show while the flag is
            // set.
            noSpeakersDialogShowing = false;
            showNoSpeakersFoundDialog();
        } else if (speakersSearching) {
            startSpeakerPolling();
        } else if (wasSlingTransferDialogShown && slingZone != null) {
            showTransferDialog(slingZone);
        } else if (wasPrimaryUnsupportedDialogShown) {
            showPrimaryUnsupportedDialog();
        } else if (wasNotSupportedDialogShown) {
            showNotYetSupportedDialog();
        } else if (wasLocalMediaDialogShown) {
            showLocalMediaUnsupportedDialog();
        } else if (wasTransferFailedDialogShown) {
            showTransferFailedDialog();
        } else if (isCancelSigningInDialogShowing) {
            showSignInCancelDialog();
        }

        // updateSpeakerPanel reads these on the next createSpeakerScreen and reopens the speaker
        // panel if it was expanded.
        addRemovePanelState = savedInstanceState.getInt("com.solrovia.garrabex.add_remove_panel_state");
        pendingAddRemoveDevice = (DeviceGroup) savedInstanceState.getSerializable("com.solrovia.garrabex.add_remove_panel_clm_switch_device");
        linkingDevices = (List) savedInstanceState.getSerializable("com.solrovia.garrabex.add_remove_panel_linking_progress_device");
        unlinkingDevices = (List) savedInstanceState.getSerializable("com.solrovia.garrabex.add_remove_panel_unlinking_progress_device");

        refreshVolumeState();
    }


    /**
     * Reads the extras of the intent that opened this activity (onNewIntent stores a new one
     * first): the remote session and its speakers, and the zone to show. Runs at every resume;
     * screens with launch extras of their own read them after calling this.
     */
    protected void handleLaunchIntent() {
        if (getIntent() != null) {
            // Launch extras are read only when the controller knows no primary device for the
            // current zone; otherwise the cached session stays as it is.
            if (GarraBexController.getInstance().getPrimaryDevice(garraBexApp.getCurrentZone()) == null) {
                ArrayList deviceList = (ArrayList) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
                DeviceGroup deviceGroup = (DeviceGroup) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
                PlaybackState session = (PlaybackState) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");

                if (session != null) {
                    remoteSession = session;
                    remoteSessionId = remoteSession.getSessionId();
                    // Registers this activity as device list provider; getDevices then returns the
                    // session's speakers.
                    ZonePairing.register(this);
                    sessionFlag = remoteSession.getPrimaryDevice().isGroupSession();
                } else {
                    sessionFlag = false;
                }

                if (deviceList != null && deviceGroup != null) {
                    this.deviceList = deviceList;
                    primaryDevice = deviceGroup;
                    updateSessionDevices(deviceList);
                }
            }

            // The zone from the extras replaces the viewed zone whenever the intent has extras.
            if (getIntent().getExtras() != null) {
                ZoneId currentSlingZone = (ZoneId) getIntent().getExtras().getSerializable("com.solrovia.garrabex.speaker.extra.current_zone");
                setCurrentlyViewedZone(currentSlingZone);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        new StringBuilder().append("GarraBexAppCompatActivityWithMasterVolume - ").append(getLocalClassName())
                .append(" onResume - About to setCurrentlyViewedZone to ").append(garraBexApp.getCurrentZone());
        setCurrentlyViewedZone(garraBexApp.getCurrentZone());

        // Runs before the countdown check so a session from the launch intent prevents the
        // countdown.
        handleLaunchIntent();

        Intent intent = getIntent();
        boolean launchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        // Null when the intent has no extras or no username.
        String username = intent.getStringExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");

        // Start the countdown timer if there is no session info
        if (remoteSession == null && !launchedExternally && username == null &&
                (zoneManager.getZoneSession(zoneManager.getSelectedZone()) == null || speakerManager.getLaunchAction(ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone())).equals(ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT))) {
            // With the default 5000 ms timeout and 1000 ms interval, the readiness check runs
            // about once a second; the first tick that finds a primary device and a zone not
            // connecting cancels the timer, so onFinish never runs.
            countdownTimer = new CountDownTimer(getSearchTimeoutMs(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (zoneManager.getPrimaryDevice(zoneManager.getSelectedZone()) != null && speakerManager.getModuleState(ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone())) != ZoneConnectionState.CONNECTING) {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // Checked again at the end because a session or device may have appeared after
                    // the last tick.
                    if (remoteSession != null
                            || (zoneManager.getPrimaryDevice(zoneManager.getSelectedZone()) != null
                            && speakerManager.getModuleState(ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone())) != ZoneConnectionState.CONNECTING)) {
                        return;
                    }

                    // Teardown order: the player command first, then playback is cleared and the
                    // zone stopped, before any unpairing.
                    PlayerFacade.getInstance().sendCommand(391808, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneManager.getSelectedZone());
                    PlayerFacade.getInstance().clearPlayback(zoneManager.getSelectedZone());
                    zoneManager.stopZone(zoneManager.getSelectedZone());

                    // Check for pending operations before unpairing
                    boolean stillPairing = false;
                    if (zoneManager.getPairedCount() > 0) {
                        stillPairing = true;
                    }
                    boolean bAttemptingToPair = false;
                    if(zoneManager.getPairingCount() > 0) {
                        bAttemptingToPair = true;
                    }
                    boolean containsControllerSearchBlockingActions = garraBexApp.hasPendingRequests();
                    ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone());
                    new StringBuilder().append("stopZone - unpairing zone: ").append(zoneManager.getSelectedZone())
                            .append(", bPairedStill: ").append(stillPairing).append(", bAttemptingToPair: ").append(bAttemptingToPair)
                            .append(", containsControllerSearchBlockingActions: ").append(containsControllerSearchBlockingActions);
                    // Unpairing is skipped while any zone is still paired or pairing, or while the
                    // application has pending requests.
                    if (!stillPairing && !bAttemptingToPair && !containsControllerSearchBlockingActions) {
                        ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone());
                        zoneManager.unpairZone();
                    }

                    // Remove the zone from the store.
                    speakerManager.removeModule(ZoneModuleStore.zoneModuleKey(zoneManager.getSelectedZone()));

                    Intent panelIntent = new Intent();
                    panelIntent.setAction("com.solrovia.garrabex.speaker.action.launch_start_panel");
                    // The broadcast is sent only when the broadcast manager exists; the return to
                    // the main screen happens in any case.
                    if (localBroadcastManager != null) {
                        localBroadcastManager.sendBroadcast(panelIntent);
                    }
                    returnToMainScreen();
                }
            }.start();
        }

        // The strip is built before the listeners are added, so early callbacks find it in place.
        createSpeakerScreen();
        player.addPlaybackListener(this, garraBexApp.getCurrentZone());
        GarraBexController.getInstance().addZoneEventListener(this);
        zoneManager.addSessionListener(this);
        zoneManager.addOperationListener(this);
        PlayerFacade.getInstance().addProgressListener(this, garraBexApp.getCurrentZone());
        refreshVolumeState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here match those read in onRestoreInstanceState; each dialog flag is
        // written only when its dialog was created.
        if (signInDialog != null) {
            outState.putBoolean("isEnableBaseWifiDialogShowing", signInDialog.isShowing());
        }

        outState.putBoolean("mbNoSpeakersFoundDialogIsShowing", noSpeakersDialogShowing);
        outState.putInt("mSearchingForSpeakersDialogCounter", searchingDialogCounter);

        if (searchingDialog != null) {
            outState.putBoolean(
                    "mSearchingForSpeakersDialog", searchingDialog.isShowing());
        }

        outState.putBoolean("mbShowModularNowPlayingFooter", showNowPlayingFooter);

        // Remote Session State
        outState.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list", (Serializable) deviceList);
        outState.putSerializable("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", remoteSession);

        // Add/Remove Panel State
        if (addRemovePanel != null) {
            // Restored into addRemovePanelState and compared with STATE_EXPANDED by updateSpeakerPanel.
            outState.putInt("com.solrovia.garrabex.add_remove_panel_state", addRemovePanel.getSheetState());
            outState.putSerializable("com.solrovia.garrabex.add_remove_panel_clm_switch_device", addRemovePanel.getActiveDevice());
            outState.putSerializable("com.solrovia.garrabex.add_remove_panel_linking_progress_device", (Serializable) addRemovePanel.getPendingLinkList());
            outState.putSerializable("com.solrovia.garrabex.add_remove_panel_unlinking_progress_device", (Serializable) addRemovePanel.getUnlinkingList());
        }

        //Handle Sling dialogs showing
        outState.putSerializable("sling_data", slingData);
        // The zone is saved only with the transfer dialog, which is also the only dialog that
        // needs it on restore.
        if (slingTransferDialog != null) {
            outState.putBoolean("sling_transfer_dialog", slingTransferDialog.isShowing());
            outState.putSerializable("sling_zone_enum", slingZone);
        }
        if (slingPrimaryUnsupportedDialog != null) {
            outState.putBoolean("sling_primary_unsupported_dialog", slingPrimaryUnsupportedDialog.isShowing());
        }
        if (slingNotYetSupportedDialog != null) {
            outState.putBoolean("sling_not_yet_supported_dialog", slingNotYetSupportedDialog.isShowing());
        }
        if (slingLocalMediaUnsupportedDialog != null) {
            outState.putBoolean("sling_local_media_unsupported_dialog", slingLocalMediaUnsupportedDialog.isShowing());
        }
        if (slingTransferFailedDialog != null) {
            outState.putBoolean("sling_transfer_failed_dialog", slingTransferFailedDialog.isShowing());
        }

        if (cancelSignInDialog != null) {
            outState.putBoolean("cancel_signing_in_dialog", cancelSignInDialog.isShowing());
        }

        if (zoneVolumePanel != null) {
            outState.putSerializable("zone_volume_panel_speaker_list_state", zoneVolumePanel.getScope());
        }

        // Called last, after this class's keys are written.
        super.onSaveInstanceState(outState);
    }

    /**
     * The pending flag is also stored as the mute flag by applyVolumeLevel, and the default tint
     * is applied before the redraw.
     */
    public void setSessionVolumeState(int color, boolean pending) {
        applyVolumeLevel(color, pending);
        this.pendingFlag = pending;
        setSpeakerVolume(StringIds.defaultTint);
        refreshVolumeState();
    }

    @Override
    public void onSessionsUpdated(List currentSessions, String reason) {
        // Only the session whose id matches the cached session id is taken over; other sessions
        // are ignored.
        for (PlaybackState activeSession : (List<PlaybackState>) currentSessions) {
            String uniqueId = activeSession.getSessionId();

            if (remoteSession != null && remoteSessionId != null && uniqueId.contentEquals(remoteSessionId)) {
                //If the device list of the session differs from the cached copy, use the session's device list
                if(!deviceList.equals(activeSession.getDevices())){
                    deviceList = activeSession.getDevices();
                }

                primaryDevice = activeSession.getPrimaryDevice();
                remoteSession = activeSession;
                // These run after the updated session is stored just above.
                updateSessionDevices(deviceList);
                refreshNowPlaying();
            }
        }
    }

    @Override
    public void onEntriesAdded(List entries, String subjectIdToSync) {
        if(entries != null) {
            // When the cached session is among the added entries, the session state and its intent
            // extras are dropped, so handleLaunchIntent does not read them again.
            if (entries.contains(remoteSession)) {
                remoteSession = null;
                deviceList = null;
                remoteSessionId = null;
                sessionFlag = false;

                Intent exitIntent = getIntent();
                exitIntent.removeExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
                exitIntent.removeExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
                exitIntent.removeExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");

                boolean forceExitSession = false;
                // The result is true only when at least one zone is active and none of the active
                // zones is led by the session's primary device. For example, active zones led by
                // devices A and B with primary device B give false; active zones led only by A
                // give true; no active zone gives false.
                for (ZoneId activeZone : ZoneId.values()) {
                    //Exit the session unless an active zone is led by the session's primary device
                    if (player.isZoneActive(activeZone)) {
                        if (zoneManager.getPrimaryDevice(activeZone) != null &&
                                zoneManager.getPrimaryDevice(activeZone).getId().equals(primaryDevice.getId())) {
                            forceExitSession = false;
                            break;
                        } else {
                            forceExitSession = true;
                        }
                    }
                }

                if(forceExitSession) {
                    exitRemoteSession();
                }
                // Cleared after the loop because the loop compares against it.
                primaryDevice = null;
            }
        }
    }

    /**
     * resetToDefault true hides the footer and sets the drawable with the second flag set; false
     * sets it with the first flag and shows the footer. Both end in a redraw of the volume state.
     */
    public void setPanelBackground(Drawable drawable, boolean resetToDefault) {
        if (resetToDefault) {
            hideNowPlayingFooter();
            speakerScreen.setControlsVisible(showNowPlayingFooter);
            speakerScreen.setBackgroundDrawable(drawable, false, true);
        } else {
            speakerScreen.setBackgroundDrawable(drawable, true, false);
            showNowPlayingFooter();
        }

        refreshVolumeState();
    }

    @Override
    public Drawable getCurrentArtwork() {
        // Tint order: critical listening zone or group session use the session tint; otherwise an
        // external sign-in uses its own tint; otherwise the theme tint or, with useDefaultTint
        // off, the inactive tint.
        Drawable artwork = ContextCompat.getDrawable(this, ResourceIds.speakerIcon);
        if (artwork != null) {
            if (!SpeakerZoneUtils.isCriticalListeningZone(ApplicationSingleton.getInstance().getCurrentZone()) && !sessionFlag) {
                if (isLaunchedExternally()) {
                    DrawableCompat.setTint(artwork, ContextCompat.getColor(this, StringIds.externalLoginTint));
                    return artwork;
                }

                int tintColorId = ApplicationSingleton.resolveThemeResourceId(this, AttrIds2.speakerIconTint);
                DrawableCompat.setTint(artwork, ContextCompat.getColor(this, useDefaultTint ? tintColorId : StringIds.inactiveTint));
            } else {
                DrawableCompat.setTint(artwork, ContextCompat.getColor(this, StringIds.sessionTint));
            }
        }
        return artwork;
    }

    @Override
    public Drawable getArtwork() {
        return ZoneDrawableHelper.getDefaultDrawable(this);
    }

    @Override
    public ScreenType getScreenType() {
        // An external sign-in makes the strip report the login screen type; any other launch
        // reports the source browser type.
        return isLaunchedExternally() ? ScreenType.SCENES_MUSIC_SERVICE_LOGIN_SCREEN : ScreenType.SOURCE_BROWSER_SCREEN;
    }

    /**
     * Passes the color to the strip's overlay; the strip must already exist.
     */
    public void setSpeakerVolumeLevel(int color) {
        speakerScreen.setOverlayColor(color);
    }

    /**
     * A tinted speaker icon becomes the cover image when the resource loads, then the volume state
     * is redrawn.
     */
    public void setTintColor(int colorId) {
        Drawable speakerIcon = ContextCompat.getDrawable(this, ResourceIds.speakerIcon);

        if (speakerIcon != null) {
            DrawableCompat.setTint(speakerIcon, ContextCompat.getColor(this, colorId));
            speakerScreen.setCoverImage(speakerIcon);
        }

        refreshVolumeState();
    }

    /**
     * Show the dialog with a message that WiFi is not connected.
     */
    protected void showSignInDialog() {
        // Built once and reused on later calls.
        if (signInDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
            builder.setIcon(ResourceIds.dialogIcon);
            builder.setTitle(StringResourceIds.wifiDisabledTitle);
            builder.setMessage(StringResourceIds.wifiDisabledMessage);
            builder.setCancelable(false); // Not cancelable.

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return isSearchKeyEvent(dialog, keyCode, event);
                }
            });
            builder.setPositiveButton(StringResourceIds.wifiSettings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onWifiSettingsClick(dialog, which);
                }
            });
            // Cancel has no listener; the dialog just closes.
            builder.setNegativeButton(android.R.string.cancel, null);

            signInDialog = builder.create();
        }
        signInDialog.show();
    }

    protected void showNoSpeakersFoundDialog() {
        // Does nothing while the flag says the dialog is up, so repeated timeouts do not stack
        // dialogs.
        if (!noSpeakersDialogShowing) {
            String messagePartOne = getString(StringResourceIds.noSpeakersMessageStart);
            String messagePartTwo = getString(StringResourceIds.noSpeakersMessageEnd);

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // The network name is HTML-encoded before it goes into the colored font tag, so
            // characters in it are shown as text and not read as markup.
            Spanned message = Html.fromHtml(messagePartOne
                    + " <font color=\"" + ContextCompat.getColor(GarraBexAppCompatActivityWithMasterVolume.this, StringIds.ssidHighlight) + "\">"
                    + TextUtils.htmlEncode(garraBexApp.formatSsid(wifiInfo.getSSID()))
                    + "</font>. " + messagePartTwo);

            // Created on the first call; later calls only replace the message, since the network
            // may have changed.
            if (noSpeakersFoundDialog == null) {
                AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
                builder.setIcon(ResourceIds.dialogIcon);

                builder.setTitle(StringResourceIds.noSpeakersTitle);
                builder.setMessage(message);
                builder.setCancelable(false); // Not cancelable.
                builder.setPositiveButton(StringResourceIds.searchAgain, (dialogInterface, i) -> onUpdateDialogConfirm(dialogInterface, i));
                builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> onUpdateDialogCancel(dialogInterface, i));

                noSpeakersFoundDialog = builder.create();
            } else {
                noSpeakersFoundDialog.setMessage(message);
            }

            noSpeakersFoundDialog.show();
            noSpeakersDialogShowing = true;
        }
    }

    /**
     * Determine if the remote session can be controlled.
     * @return true if the player can be controlled
     */
    protected boolean canControlRemoteSession(){
        final String remoteVolumeDisplayName = remoteSession.getSourceName();
        final MediaSource remoteVolumeMediaSource = MediaSource.fromDisplayName(remoteVolumeDisplayName);
        // An unknown source name falls back to external streaming media, and player support is
        // passed as true; the result then goes through the session-type rules of
        // canControlSession.
        MediaSource mediaSource = remoteVolumeMediaSource != null ? remoteVolumeMediaSource : MediaSource.EXTERNAL_STREAMING_MEDIA;
        boolean supportsPlayer = true;
        SessionType sessionType = remoteSession.getSessionType();
        PlaybackOptions playbackPermissions = garraBexApp.buildPlaybackCapabilities(mediaSource, supportsPlayer, sessionType);

        return canControlSession(remoteSession, playbackPermissions);
    }

    /**
     * Adds a module for the zone when the store has none and returns the zone; when the store
     * already has one, nothing changes and null is returned.
     */
    public ZoneId onZonePaired(ZoneId zoneId) {
        if (!speakerManager.containsModule(ZoneModuleStore.zoneModuleKey(zoneId))) {
            String zoneModuleKey = ZoneModuleStore.zoneModuleKey(zoneId);
            if (!speakerManager.containsModule(zoneModuleKey)) {
                speakerManager.addModule(zoneModuleKey);
            }
            return zoneId;
        }
        return null;
    }
}
