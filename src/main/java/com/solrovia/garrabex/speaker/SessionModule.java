/*
 * Drives one session card in the speaker browser. It renders a PlaybackState as metadata, source
 * icon, accent color and playback buttons, and while editing it steps through a
 * RedistributionState machine that pairs a primary speaker, picks an input channel or input
 * source, and links or unlinks other speakers. User actions and dialog buttons end in controller
 * calls such as pairDevice, linkDevice, stopRedistribution or connectTvMultiroomDevice. Their
 * results come back through onZoneEvent and onOperationResult, which move the state forward, while
 * pairing and link timers close attempts that never get an answer. Dialogs are kept in fields with
 * their arguments so saveState can record which were showing and restoreState can show them again,
 * and a static per-color usage count shared by all instances hands out and takes back card colors.
 */
package com.solrovia.garrabex.speaker;

import playback.PlaybackDialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.linein.LineInSourceResolver;
import listeners.SimpleClickListener;
import app.ui.PremiumDialog;
import app.ui.MediumPriorityAsyncTask;
import app.update.state.UpdateAvailability;
import app.zone.control.PlaybackOptions;
import app.zone.control.SpeakerZoneUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.MessageListener;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ReportField;
import com.solrovia.garrabex.sdk.controller.SelectableOption;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.AudioQuality;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers itself with the controller in three roles at different times: as operation listener
 * around stop, connect, playback commands and restore; as zone event listener while pairing or
 * editing, removed again by onResume and resetRedistribution; and as message listener in
 * updateMultiroomStatus, which passes the current volumes along.
 */
class SessionModule extends AbstractSpeakerModule implements MessageListener, ZoneEventListener, OperationListener {
    /**
     * One usage count per entry of SpeakerStatusResolver.speakerTypeIdsView, position for
     * position. Shared by every instance and changed only by allocateColor (increment) and cleanUp
     * (decrement).
     */
    private static final List<Integer> colorUsageCounts = new ArrayList<>();
    private PremiumDialog spotifyDialog;
    /**
     * These fields hold the arguments of the last compatibility, device info, update, take over or
     * confirm dialog so saveState can write them and restoreState can rebuild the same dialog.
     */
    private DeviceGroup.CompatibilityState dialogCompatibility;
    private DeviceGroup dialogDevice;
    private SessionCommand dialogCommand;
    private UpdateAvailability dialogUpdateType;
    private AlertDialog transferDirectDialog;
    private AlertDialog transferMobileDialog;
    private PairingTimerTask pairingTimerTask;
    private LinkingTimerTask linkingTimerTask;
    /**
     * Wall clock time in ms of the last counted FOUND_DEVICES event; onZoneEvent advances it only
     * when more than 3000 ms have passed since the stored value.
     */
    private long lastFoundDevicesTime;
    /**
     * Saved and restored with the bundle; handleDialogCommand, recoverState and
     * handleRedistributionStop set it to record whether the last stop request went through the
     * compatibility check.
     */
    private boolean checkCompatibility;
    /**
     * Set to true when recoverState stops a TV multiroom setup that already had a session or
     * devices, and to false after handleRedistributionStop stops a remote session; persisted
     * across restarts.
     */
    private boolean explicitModuleClose;
    /**
     * Copy of the flag last passed to setupPlaybackControls; isShowingControls returns it as is.
     */
    private boolean commandPending;
    /**
     * Recomputed on every updateUi from the session and forced to true for the redistribution, TV
     * multiroom and video session types; onDisplayed then requires canStartRedistribution before
     * it opens the speaker panel.
     */
    private boolean speakerChangeRestricted;
    /**
     * Value last stored by getThemeResId; onPause compares it with a fresh call to decide whether
     * the card must be rebuilt.
     */
    private int themeResId;
    /**
     * Current playback state. It is null only while a setup is being edited that has no session
     * yet; most rendering and control methods dereference it without a null check, so they must
     * not run before a session is applied.
     */
    private PlaybackState session;
    /**
     * Set once this module has sent a stop request itself, so bindZoneClose does not also show the
     * session closed message.
     */
    private boolean sessionClosed;
    /**
     * Set by destroy; onZoneEvent returns at once afterwards so late events do not touch a torn
     * down card.
     */
    private boolean destroyed;
    /**
     * Set to CONTROL_STATE by applySession the first time a group builder capable session arrives;
     * canProceed checks it against EDIT_STATE.
     */
    private GroupBuilderState groupBuilderState;
    /**
     * Speaker that owns the session or the setup being edited. resetRedistribution,
     * getOtherDevices and the multiroom calls read it, so it must be set before any of them run.
     */
    private DeviceGroup primaryDevice;
    /**
     * Group name and size from the last applied session; setSession compares the incoming state
     * with them before applySession overwrites them, to decide whether open menu dialogs must
     * close.
     */
    private String lastGroupName;
    private int lastGroupSize;
    /**
     * Input channel known to be active on the primary speaker; switchInputChannel skips the
     * controller call when the requested channel equals it ignoring case.
     */
    private String activeInputChannel;
    private String primaryDeviceName;
    /**
     * Channel or input source chosen by the user or by loadInputChannels; it becomes
     * activeInputChannel only after a switch or input source set has succeeded.
     */
    private String selectedInputChannel;
    /**
     * External input the controller reports for the primary speaker; loadInputChannels switches
     * straight to it when it is non-empty, not "off" and among the offered channels.
     */
    private String deviceExternalInput;
    private AlertDialog updateDialog;
    private AlertDialog takeOverDialog;
    private AlertDialog mcuUpdateDialog;
    private AlertDialog linkedSpeakerMandatoryDialog;
    private AlertDialog inputChannelMandatoryDialog;
    private AlertDialog appUpdateDialog;
    private AlertDialog maxLinkedDevicesDialog;
    /**
     * Count shown in the max linked devices dialog, kept so saveState can write it and
     * restoreState can show the same message again.
     */
    private int maxLinkedDevicesNumber;
    private AlertDialog editProgressDialog;
    private AlertDialog deviceInfoDialog;
    private AlertDialog groupBuilderUpdateDialog;
    private AlertDialog limitedSpeakerDialog;
    /**
     * -666 is both the initial value and the value written back after cleanUp has released the
     * color; cleanUp decrements a usage count only when the field holds something else.
     */
    private int assignedColor = -666;
    /**
     * Channel names parsed from the controller's comma separated list; its size decides in
     * loadInputChannels whether to switch at once or ask, and in onInputSourceFailed which
     * selection screen to return to.
     */
    private ArrayList<String> inputChannels = new ArrayList<>();
    /**
     * Speakers ticked in the linked speaker selection; persisted through GarraBexDeviceWrapper
     * because DeviceGroup is only written as Serializable.
     */
    private List<DeviceGroup> selectedSpeakers = new ArrayList<>();
    /**
     * Ids of speakers whose link or unlink answer is still awaited; onLinkResponse removes each id
     * and ends the setup when the list becomes empty.
     */
    private ArrayList<String> linkProgressDeviceIds = new ArrayList<>();
    /**
     * Per device id, the time in ms a remote link was requested; guarded by synchronizing on the
     * map itself because RemoteLinkingTask clears entries from its runRemoteCommand.
     */
    private final HashMap<String, Long> remoteLinkTimes = new HashMap<>();
    private final HashMap<String, Long> remoteUnlinkTimes = new HashMap<>();
    /**
     * The three TV multiroom lists track device ids by phase: linking until the connect answer or
     * discovery shows them, linked once the session lists them, unlinking until they drop out of
     * the session. addMultiroomDeviceTo caps linked plus linking at four.
     */
    private ArrayList<String> multiroomLinkingDevices = new ArrayList<>();
    private ArrayList<String> multiroomUnlinkingDevices = new ArrayList<>();
    private ArrayList<String> multiroomLinkedDevices = new ArrayList<>();
    /**
     * Starts true so the first update that sees PLAYING broadcasts the loading dialog dismiss
     * intent exactly once; updateUi clears it after sending.
     */
    boolean dismissLoadingDialogPending = true;
    /**
     * elapsedRealtime of the last previous or next click; setupPlaybackControls re-enables both
     * skip buttons for the Spotify session type only after more than 1000 ms have passed.
     */
    private long lastSkipTime = 0L;
    private final GarraBexController controller = GarraBexController.getInstance();
    private final UpdateManager updateManager = UpdateManager.getInstance();
    /**
     * Also the module name. It starts as the id given to the constructor, is replaced by the
     * session's id in applySession and by the primary device id in resetRedistribution, so the
     * module's name can change over its lifetime.
     */
    private String sessionId;
    protected final Activity activity;
    protected final ApplicationSingleton app;
    private final ZoneModuleStore moduleStore;
    /**
     * True while updateUi waits for the metadata layout to settle; isSourceSelected keeps
     * answering true during that window.
     */
    private boolean stateTransitionPending;
    /**
     * Current step of the redistribution or TV multiroom setup; it also picks the theme through
     * getThemeResId while editing without a session.
     */
    private RedistributionState redistributionState;
    /**
     * True while a setup is being edited; it gates saving and restoring of the setup fields,
     * cleanup of timers and pairing, and the resume logic in onPause.
     */
    private boolean editing;
    private SpeakerDialogs speakerDialogs;

    static {
        // Seeds one zero per color id so allocateColor and cleanUp can use the same index in both
        // lists; the loop variable only drives the count.
        for (Integer colorResId : (List<Integer>) SpeakerStatusResolver.speakerTypeIdsView) {
            colorUsageCounts.add(0);
        }
    }

    /**
     * Builds a card either for a known session id or, when state is non-null, for a setup being
     * edited; bundle is the saved state of an earlier instance.
     */
    SessionModule(Activity activity, ViewGroup group, SpeakerBrowserView browserView, String sessionId,
            RedistributionState state, Bundle bundle, Integer color) {
        super(activity, group, browserView);
        this.sessionId = sessionId;
        this.activity = activity;
        this.app = ApplicationSingleton.getInstance();
        this.moduleStore = ZoneModuleStore.getInstance();
        this.stateTransitionPending = false;
        // A null color keeps the -666 marker, so cleanUp will not release any usage count for this
        // card.
        if (color != null) {
            this.assignedColor = color;
        }
        // Restoring runs before the state argument is applied, so a non-null state below overrides
        // the restored redistribution state and forces editing on.
        if (bundle != null) {
            this.restoreState(bundle);
        }
        // Recording this id as the editing session in the shared module store is what lets
        // onZoneEvent route redistribution zone events to this module.
        if (state != null) {
            this.redistributionState = state;
            this.editing = true;
            this.moduleStore.setEditingSessionId(this.sessionId);
        }
        this.speakerDialogs = new SpeakerDialogs(activity);
    }

    /**
     * Builds a card for an existing session and then applies it, so every session-derived field
     * reflects the live state.
     */
    SessionModule(Activity activity, ViewGroup group, SpeakerBrowserView browserView, PlaybackState session,
            Integer color, Bundle bundle) {
        // applySession runs after the delegated constructor, so a session, primary device or input
        // channel restored from the bundle is replaced by the live session's values.
        this(activity, group, browserView, session.getSessionId(), null, bundle, color);
        this.applySession(session);
    }

    /**
     * Decides whether a transport button may be pressed. For the three session types with server
     * supplied custom commands, the first command whose name equals action ignoring case supplies
     * the enabled flag; with no match the flag stays true. The button is then allowed only if no
     * command is pending and the session is not busy. Example: commands [("Next", disabled)] and
     * action "next" give false even when idle.
     */
    private boolean isActionAllowed(PlaybackState state, boolean commandPending, String action) {
        SessionType type = state.getSessionType();
        boolean enabled = true;
        switch (type) {
            case GARRABEX_SPOTIFY_SESSION:
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
                if ((type == SessionType.GARRABEX_ALEXA_AVS_SESSION || type == SessionType.GARRABEX_ALEXA_3PDA_SESSION
                        || type == SessionType.GARRABEX_SPOTIFY_SESSION) && state.hasCustomCommands()) {
                    Iterator iterator = state.getCustomCommands().iterator();
                    while (iterator.hasNext()) {
                        SelectableOption option = (SelectableOption) iterator.next();
                        if (action.equalsIgnoreCase(option.getName())) {
                            enabled = option.isEnabled();
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return !commandPending && this.isSessionIdle() && enabled;
    }

    /**
     * Synchronized on the same map as recordRemoteUnlinkTime so a background clear and a
     * foreground record cannot interleave.
     */
    private void clearRemoteUnlinkTime(DeviceGroup device) {
        synchronized (this.remoteUnlinkTimes) {
            this.remoteUnlinkTimes.remove(device.getId());
        }
    }

    /**
     * Registers as operation listener before asking for input sources so the answer reaches
     * onOperationResult; if the request throws, the listener is removed again and the user is sent
     * back to source speaker selection.
     */
    private void connectDevice(DeviceGroup device) {
        try {
            this.controller.addOperationListener(this);
            this.controller.requestInputSources(device);
        } catch (DeviceGroup.ControllerException e) {
            this.controller.removeOperationListener(this);
            this.enterSourceSelection();
        }
    }

    /**
     * Precondition: session is non-null; the result follows the session's busy flag only.
     */
    private boolean isSessionIdle() {
        return !this.session.isBusy();
    }

    private boolean isNextAllowed(PlaybackState state, boolean commandPending) {
        return this.isActionAllowed(state, commandPending, "next");
    }

    /**
     * Runs the unpair or stop for the given command, reselects this zone in the browser, then
     * stores device, command and flag so saveState can persist them. recoverState passes a null
     * device with the unpair command, which is fine because unpairing works on the whole
     * redistribution zone.
     */
    private void handleDialogCommand(DeviceGroup device, boolean checkCompatibility, SessionCommand command) {
        switch (command) {
            case SOLROVIA_UNPAIR_COMMAND:
                this.unpairDevice();
                break;
            case SOLROVIA_STOP_REDISTRIBUTION:
                this.stopRedistribution(device, checkCompatibility);
                break;
            default:
                break;
        }
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> this.bindZoneCurrent((SpeakerBrowserView) view));
        this.dialogDevice = device;
        this.dialogCommand = command;
        this.checkCompatibility = checkCompatibility;
    }

    /**
     * Tells whether a next button exists at all, independent of whether it is enabled now.
     * Spotify, redistribution, TV multiroom and video sessions never offer it; AirPlay2, Cast, DMR
     * and QPlay always do; other types defer to the playback options.
     */
    private boolean isNextSupported(PlaybackState state, PlaybackOptions options) {
        SessionType type = state.getSessionType();
        switch (type) {
            case GARRABEX_SPOTIFY_SESSION:
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION:
                return false;
            case GARRABEX_AIRPLAY2_SESSION:
            case GARRABEX_GOOGLE_CAST_SESSION:
            case GARRABEX_DMR_SESSION:
            case GARRABEX_QPLAY_DMR_SESSION:
                return true;
            // For the Alexa types, a custom command named "next" ignoring case is enough; its
            // enabled flag is not read here. With custom commands present but none named next the
            // answer is false, without any custom commands the options decide.
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
                if ((type == SessionType.GARRABEX_ALEXA_AVS_SESSION || type == SessionType.GARRABEX_ALEXA_3PDA_SESSION
                        || type == SessionType.GARRABEX_SPOTIFY_SESSION) && state.hasCustomCommands()) {
                    Iterator iterator = state.getCustomCommands().iterator();
                    while (iterator.hasNext()) {
                        SelectableOption option = (SelectableOption) iterator.next();
                        if ("next".equalsIgnoreCase(option.getName())) {
                            return true;
                        }
                    }
                    return false;
                }
                return options.supportsNext();
            default:
                return options.supportsNext();
        }
    }

    /**
     * Shows the incompatible version dialog with a message chosen by the compatibility state;
     * states other than the two listed keep the generic incompatible version text, which is also
     * always the title.
     */
    private void showCompatibilityDialog(DeviceGroup.CompatibilityState state) {
        int message = StringResourceIds.incompatible_app_version;
        switch (state) {
            case INCOMPATIBLE_SDK_NEEDS_UPDATE:
                message = StringResourceIds.sdk_needs_update_message;
                break;
            case INCOMPATIBLE_DEVICE_NO_LONGER_SUPPORTED:
                message = StringResourceIds.device_no_longer_supported_message;
                break;
            default:
                break;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setIcon(ContextCompat.getDrawable(this.context, ResourceIds.ic_warning));
        builder.setTitle(StringResourceIds.incompatible_app_version);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes only the first, non-repeated press of the search key.
                // Repeats and all other keys are left to the dialog, so back still cancels it.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        // Only one compatibility dialog exists at a time: the old one is dismissed before the
        // field is replaced, and saveState reads the field.
        if (this.appUpdateDialog != null) {
            this.appUpdateDialog.dismiss();
        }
        // Stored so saveState can write the state and restoreState can show the same message
        // again.
        this.dialogCompatibility = state;
        (this.appUpdateDialog = builder.create()).show();
    }

    /**
     * Returns true as soon as one input of the device reports the status string "1";
     * canStartRedistribution refuses to start while that holds.
     */
    private boolean hasActiveFlag(DeviceGroup device) {
        for (String input : (List<String>) device.getInputNames()) {
            if (device.getInputStatus(input).equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows address, first input and details for a device, with an icon picked from the signal
     * strength. The device is stored so the dialog can be restored.
     */
    private void showDeviceInfoDialog(DeviceGroup device) {
        this.dialogDevice = device;
        int signalStrength = this.controller.getSignalStrength(device);
        this.getModuleName();
        new StringBuilder().append("showDeviceInfoDialog ").append(device.getName()).append(", signalStrength: ")
                .append(signalStrength);
        int icon = SpeakerViewUtils.getSignalStrengthIcon(signalStrength);
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setIcon(icon);
        builder.setTitle(device.getName());
        // Expects at least one input name; the first one is shown with its first six characters
        // dropped, so it must be at least six characters long.
        String firstInput = (String) device.getInputNames().get(0);
        String input = firstInput != null ? firstInput.substring(6) : "";
        builder.setMessage(this.context.getString(StringResourceIds.device_info_address_label) + ": "
                + this.controller.getDeviceAddress(device) + "\n"
                + this.context.getString(StringResourceIds.device_info_input_label) + ": " + input + "\n"
                + this.controller.getDeviceDetails(device));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        (this.deviceInfoDialog = builder.create()).show();
    }

    private boolean isPlayPauseAllowed(PlaybackState state, boolean commandPending) {
        return this.isActionAllowed(state, commandPending, "playpause");
    }

    /**
     * Asks the user to update for the group builder; the update button's UpdateClickListener
     * receives this module.
     */
    private void showGroupBuilderUpdateDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setIcon(ContextCompat.getDrawable(this.context, ResourceIds.ic_warning));
        builder.setTitle(StringResourceIds.update_required_title);
        builder.setMessage(StringResourceIds.group_builder_update_message);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(StringResourceIds.update_button, new UpdateClickListener(this));
        if (this.groupBuilderUpdateDialog != null) {
            this.groupBuilderUpdateDialog.dismiss();
        }
        (this.groupBuilderUpdateDialog = builder.create()).show();
    }

    /**
     * Same shape as isNextSupported, except that the Spotify session type goes through the custom
     * command lookup here instead of always being unsupported, and redistribution, TV multiroom
     * and video types are never supported.
     */
    private boolean isPlayPauseSupported(PlaybackState state, PlaybackOptions options) {
        SessionType type = state.getSessionType();
        switch (type) {
            case GARRABEX_SPOTIFY_SESSION:
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
                if ((type == SessionType.GARRABEX_ALEXA_AVS_SESSION || type == SessionType.GARRABEX_ALEXA_3PDA_SESSION
                        || type == SessionType.GARRABEX_SPOTIFY_SESSION) && state.hasCustomCommands()) {
                    Iterator iterator = state.getCustomCommands().iterator();
                    while (iterator.hasNext()) {
                        SelectableOption option = (SelectableOption) iterator.next();
                        if ("playpause".equalsIgnoreCase(option.getName())) {
                            return true;
                        }
                    }
                    return false;
                }
                return options.supportsPlayPause();
            case GARRABEX_AIRPLAY2_SESSION:
            case GARRABEX_GOOGLE_CAST_SESSION:
            case GARRABEX_DMR_SESSION:
            case GARRABEX_QPLAY_DMR_SESSION:
                return true;
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION:
                return false;
            default:
                return options.supportsPlayPause();
        }
    }

    /**
     * Picks one message in priority order: the group builder update dialog first, then a busy
     * toast, else the one speaker limit dialog. Example: (false, true) from canStartRedistribution
     * shows only the busy toast.
     */
    private void showSpeakerBusyMessage(boolean groupBuilderNeedsUpdate, boolean speakerBusy) {
        if (groupBuilderNeedsUpdate) {
            this.showGroupBuilderUpdateDialog();
        } else if (speakerBusy) {
            Toast.makeText(this.context.getApplicationContext(), StringResourceIds.speaker_busy_message, Toast.LENGTH_LONG).show();
        } else {
            this.showLimitedSpeakerDialog();
        }
    }

    private boolean isPreviousAllowed(PlaybackState state, boolean commandPending) {
        return this.isActionAllowed(state, commandPending, "previous");
    }

    /**
     * The same single instance rule applies to this and the following dialogs: an older copy is
     * dismissed before the new one replaces the field that saveState and destroy read.
     */
    private void showInputChannelDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setTitle(StringResourceIds.input_channel_title);
        builder.setMessage(StringResourceIds.input_channel_mandatory_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        if (this.inputChannelMandatoryDialog != null) {
            this.inputChannelMandatoryDialog.dismiss();
        }
        (this.inputChannelMandatoryDialog = builder.create()).show();
    }

    /**
     * Mirror of isNextSupported for the previous button: the same always-false and always-true
     * types, and for Alexa types a custom command named "previous" ignoring case.
     */
    private boolean isPreviousSupported(PlaybackState state, PlaybackOptions options) {
        SessionType type = state.getSessionType();
        switch (type) {
            case GARRABEX_SPOTIFY_SESSION:
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION:
                return false;
            case GARRABEX_AIRPLAY2_SESSION:
            case GARRABEX_GOOGLE_CAST_SESSION:
            case GARRABEX_DMR_SESSION:
            case GARRABEX_QPLAY_DMR_SESSION:
                return true;
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
                if ((type == SessionType.GARRABEX_ALEXA_AVS_SESSION || type == SessionType.GARRABEX_ALEXA_3PDA_SESSION
                        || type == SessionType.GARRABEX_SPOTIFY_SESSION) && state.hasCustomCommands()) {
                    Iterator iterator = state.getCustomCommands().iterator();
                    while (iterator.hasNext()) {
                        SelectableOption option = (SelectableOption) iterator.next();
                        if ("previous".equalsIgnoreCase(option.getName())) {
                            return true;
                        }
                    }
                    return false;
                }
                return options.supportsPrevious();
            default:
                return options.supportsPrevious();
        }
    }

    /**
     * Shown when a speaker can hold only one session; saveState persists its showing flag.
     */
    private void showLimitedSpeakerDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setIcon(ContextCompat.getDrawable(this.context, ResourceIds.ic_warning));
        builder.setTitle(StringResourceIds.limited_one_speaker_title);
        builder.setMessage(StringResourceIds.limited_one_speaker_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        if (this.limitedSpeakerDialog != null) {
            this.limitedSpeakerDialog.dismiss();
        }
        (this.limitedSpeakerDialog = builder.create()).show();
    }

    /**
     * True for AirPlay2 and Cast sessions and for primary speakers that are non-standard or
     * restricted; updateUi then paints the volume bar with the primary accent.
     */
    private boolean usesPrimaryAccent() {
        return this.session.getSessionType().equals(SessionType.GARRABEX_AIRPLAY2_SESSION)
                || this.session.getSessionType().equals(SessionType.GARRABEX_GOOGLE_CAST_SESSION)
                || !this.session.getPrimaryDevice().isStandardSpeaker()
                || this.session.getPrimaryDevice().isRestrictedDevice();
    }

    /**
     * Dialog telling the user a linked speaker must be chosen; restoreState reopens it from the
     * LinkedSpeakerMandatory flag.
     */
    private void showLinkedSpeakerMandatoryDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setTitle(StringResourceIds.linked_speaker_title);
        builder.setMessage(StringResourceIds.linked_speaker_mandatory_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        if (this.linkedSpeakerMandatoryDialog != null) {
            this.linkedSpeakerMandatoryDialog.dismiss();
        }
        (this.linkedSpeakerMandatoryDialog = builder.create()).show();
    }

    /**
     * A recognized source other than NO_MUSIC_SOURCE makes a session playable; the listed session
     * types are playable even without one. Example: a DMR session with a null source still counts
     * as playable.
     */
    private boolean isPlayableSession(MediaSource source, SessionType type) {
        return source != null && source != MediaSource.NO_MUSIC_SOURCE
                || type == SessionType.GARRABEX_ALEXA_AVS_SESSION || type == SessionType.GARRABEX_ALEXA_3PDA_SESSION
                || type == SessionType.GARRABEX_QPLAY_DMR_SESSION || type == SessionType.GARRABEX_DMR_SESSION
                || type == SessionType.GARRABEX_AIRPLAY2_SESSION || type == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                || type == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION || type == SessionType.GARRABEX_REDISTRIBUTION_SESSION
                || type == SessionType.GARRABEX_GOOGLE_CAST_SESSION;
    }

    /**
     * Asks for an MCU update before running command on device. The dialog comes from the
     * application object and may be null; the field is replaced either way after the old dialog is
     * dismissed, and only a real dialog is shown and recorded for restore.
     */
    private void showConfirmDialog(final DeviceGroup device, final SessionCommand command) {
        AlertDialog dialog = this.app.createMcuUpdateDialog(this.activity, device, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The up-to-date check runs again on confirm; if the speaker still needs an update
                // that check shows the update dialog instead, and the command only runs once it
                // passes. Commands are re-run with the compatibility check off so they do not come
                // back here.
                if (SessionModule.this.checkDeviceUpToDate(device)) {
                    switch (command) {
                        case SOLROVIA_STOP_REDISTRIBUTION:
                            SessionModule.this.stopRedistribution(device, false);
                            break;
                        case SOLROVIA_PAIR_COMMAND:
                        case SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL:
                            SessionModule.this.pairDevice(device, false, false, command);
                            break;
                        case SOLROVIA_LINK_COMMAND:
                            SessionModule.this.linkDevice(device, false, false);
                            break;
                        case SOLROVIA_LINK_SPEAKER_SELECTION:
                            // Selection commands only change the local list of ticked speakers;
                            // nothing is sent to the controller.
                            SessionModule.this.selectedSpeakers.add(device);
                            break;
                        case SOLROVIA_UNLINK_SPEAKER_SELECTION:
                            SessionModule.this.selectedSpeakers.remove(device);
                            break;
                        case SOLROVIA_UNLINK_COMMAND:
                            SessionModule.this.unlinkDevice(device, false);
                            break;
                        case SOLROVIA_STOP_REMOTE_SESSION_COMMAND:
                            SessionModule.this.refreshRedistribution(true);
                            break;
                        case SOLROVIA_REMOTE_LINK_COMMAND:
                            SessionModule.this.remoteLinkDevice(device);
                            break;
                        case SOLROVIA_REMOTE_UNLINK_COMMAND:
                            SessionModule.this.remoteUnlinkDevice(device);
                            break;
                        case SOLROVIA_MULTIROOM_SOURCE_SPEAKER_COMMAND:
                            SessionModule.this.changePrimaryDevice(device);
                            break;
                        case SOLROVIA_MULTIROOM_DESTINATION_SPEAKER_COMMAND:
                            SessionModule.this.addMultiroomDevice(device);
                            break;
                        default:
                            break;
                    }
                }
            }
        }, StringResourceIds.mcu_update_title, StringResourceIds.mcu_update_message, StringResourceIds.mcu_update_button);
        // The previous MCU dialog is dismissed before the field is overwritten, even when the new
        // dialog is null.
        if (this.mcuUpdateDialog != null) {
            this.mcuUpdateDialog.dismiss();
        }
        this.mcuUpdateDialog = dialog;
        if (dialog != null) {
            this.dialogDevice = device;
            this.dialogCommand = command;
            dialog.show();
        }
    }

    /**
     * Selects this module's own zone card in the browser.
     */
    private void bindCurrentZone(SpeakerBrowserView view) {
        view.selectZone(this.getModuleName(), true);
    }

    /**
     * External source sessions never count. A redistribution session counts if the primary speaker
     * is included or any device is listed; every other type counts. Example: redistribution,
     * primary excluded, zero devices gives false.
     */
    private boolean isRedistributable(PlaybackState state) {
        SessionType type = state.getSessionType();
        return type != SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION
                && (type != SessionType.GARRABEX_REDISTRIBUTION_SESSION || state.isPrimaryIncluded()
                        || state.getDevices().size() != 0);
    }

    /**
     * Selects this module's own zone card in the browser, used by recoverState when nothing of a
     * TV multiroom setup remains.
     */
    private void bindZoneSelection(SpeakerBrowserView view) {
        view.selectZone(this.getModuleName(), true);
    }

    /**
     * Remembers maxDevices for saveState before building the dialog.
     */
    private void showMaxLinkedDevicesDialog(int maxDevices) {
        this.maxLinkedDevicesNumber = maxDevices;
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setIcon(ContextCompat.getDrawable(this.context, ResourceIds.ic_warning));
        builder.setTitle(StringResourceIds.max_linked_devices_title);
        // The message resource is a format string filled with the device count.
        builder.setMessage(String.format(this.context.getText(StringResourceIds.max_linked_devices_message).toString(),
                Integer.valueOf(maxDevices)));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        if (this.maxLinkedDevicesDialog != null) {
            this.maxLinkedDevicesDialog.dismiss();
        }
        (this.maxLinkedDevicesDialog = builder.create()).show();
    }

    /**
     * Removes the session card keyed by the primary device id; destroy uses it when a setup or TV
     * multiroom or video session is being removed.
     */
    private void bindPrimaryDevice(SpeakerBrowserView view) {
        view.removeSession(this.primaryDevice.getId());
    }

    /**
     * Shows the speaker update dialog. The message differs for stopping a remote session; device,
     * command and update type are stored so restoreState can rebuild it.
     */
    private void showUpdateDialog(final DeviceGroup device, final UpdateAvailability updateType, final SessionCommand command) {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setIcon(ContextCompat.getDrawable(this.context, ResourceIds.ic_warning));
        builder.setTitle(StringResourceIds.update_required_title);
        builder.setMessage(command == SessionCommand.SOLROVIA_STOP_REMOTE_SESSION_COMMAND
                ? StringResourceIds.stop_session_update_message : StringResourceIds.speaker_update_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // The positive slot carries the cancel label and the negative slot the update action,
        // handled by ZoneClickListener with the update type.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setNegativeButton(StringResourceIds.update_button, new ZoneClickListener(this, updateType));
        // A continue without update button is offered only when there is a command to continue
        // with and the update type is not one of the four listed blocking types.
        if (command != null && updateType != UpdateAvailability.MANDATORY_UPDATE
                && updateType != UpdateAvailability.NO_LONGER_SUPPORTED
                && updateType != UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY
                && updateType != UpdateAvailability.RECOVERY_UPDATE) {
            builder.setNeutralButton(StringResourceIds.continue_without_update_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same dispatch as the MCU confirm dialog except that the two multiroom
                    // speaker commands fall to the default and do nothing.
                    switch (command) {
                        case SOLROVIA_STOP_REDISTRIBUTION:
                            SessionModule.this.stopRedistribution(device, false);
                            break;
                        case SOLROVIA_PAIR_COMMAND:
                        case SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL:
                            SessionModule.this.pairDevice(device, false, false, command);
                            break;
                        case SOLROVIA_LINK_COMMAND:
                            SessionModule.this.linkDevice(device, false, false);
                            break;
                        case SOLROVIA_LINK_SPEAKER_SELECTION:
                            SessionModule.this.selectedSpeakers.add(device);
                            break;
                        case SOLROVIA_UNLINK_SPEAKER_SELECTION:
                            SessionModule.this.selectedSpeakers.remove(device);
                            break;
                        case SOLROVIA_UNLINK_COMMAND:
                            SessionModule.this.unlinkDevice(device, false);
                            break;
                        case SOLROVIA_STOP_REMOTE_SESSION_COMMAND:
                            SessionModule.this.refreshRedistribution(true);
                            break;
                        case SOLROVIA_REMOTE_LINK_COMMAND:
                            SessionModule.this.remoteLinkDevice(device);
                            break;
                        case SOLROVIA_REMOTE_UNLINK_COMMAND:
                            SessionModule.this.remoteUnlinkDevice(device);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        if (this.updateDialog != null) {
            this.updateDialog.dismiss();
        }
        this.dialogDevice = device;
        this.dialogCommand = command;
        this.dialogUpdateType = updateType;
        (this.updateDialog = builder.create()).show();
    }

    /**
     * Shows the communication lost state on the zone card and then selects it.
     */
    private static void bindDeviceZone(String zoneId, SpeakerBrowserView view) {
        view.showCommunicationLost(zoneId);
        view.selectZone(zoneId, true);
    }

    private void showEditProgressDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setTitle(StringResourceIds.edit_in_progress_title);
        builder.setMessage(StringResourceIds.edit_in_progress_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        if (this.editProgressDialog != null) {
            this.editProgressDialog.dismiss();
        }
        (this.editProgressDialog = builder.create()).show();
    }

    /**
     * Variant without a command, so the update dialog it may show has no continue without update
     * button.
     */
    private boolean checkDeviceUpToDate(DeviceGroup device) {
        return this.checkDeviceUpToDate(device, null);
    }

    /**
     * Selects the zone card after the speaker was taken over by the MCU.
     */
    private static void bindMcuTakeOverZone(String zoneId, SpeakerBrowserView view) {
        view.selectZone(zoneId, true);
    }

    /**
     * Keeps the premium dialog so saveState can query isShowing and destroy can dismiss it.
     */
    private void showSpotifyDialog() {
        (this.spotifyDialog = new PremiumDialog()).show(this.activity);
    }

    /**
     * Returns false and shows the update dialog, with the update session the update manager
     * reports for the device, when the device needs an update; command decides whether that dialog
     * can offer to continue anyway.
     */
    private boolean checkDeviceUpToDate(DeviceGroup device, SessionCommand command) {
        boolean upToDate;
        if (ApplicationSingleton.needsUpdate(device)) {
            this.showUpdateDialog(device, this.updateManager.getUpdateSession(device), command);
            upToDate = false;
        } else {
            upToDate = true;
        }
        return upToDate;
    }

    /**
     * Refreshes the session card keyed by the primary device id after an input source was set.
     */
    private void bindRedistributionPrimary(SpeakerBrowserView view) {
        view.updateSession(this.primaryDevice.getId());
    }

    /**
     * Asks whether to take over a speaker that belongs to someone else; device and command are
     * stored for restore.
     */
    private void showPairRequiredDialog(final DeviceGroup device, final SessionCommand command) {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.context);
        builder.setIcon(ContextCompat.getDrawable(this.context, ResourceIds.ic_warning));
        builder.setTitle(StringResourceIds.take_over_title);
        builder.setMessage(StringResourceIds.take_over_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setNegativeButton(StringResourceIds.take_over_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taking over re-runs pairing or linking with the compatibility check on, so an
                // outdated speaker still gets the MCU or update dialogs. Other commands, including
                // pairing without cancel, do nothing here.
                switch (command) {
                    case SOLROVIA_PAIR_COMMAND:
                        SessionModule.this.pairDevice(device, false, true, SessionCommand.SOLROVIA_PAIR_COMMAND);
                        break;
                    case SOLROVIA_LINK_COMMAND:
                        SessionModule.this.linkDevice(device, false, true);
                        break;
                    case SOLROVIA_LINK_SPEAKER_SELECTION:
                        SessionModule.this.selectedSpeakers.add(device);
                        break;
                    default:
                        break;
                }
            }
        });
        if (this.takeOverDialog != null) {
            this.takeOverDialog.dismiss();
        }
        this.dialogDevice = device;
        this.dialogCommand = command;
        (this.takeOverDialog = builder.create()).show();
    }

    /**
     * Moves to the link or unlink phase after redistribution started. With answers still pending,
     * a 60 tick link timer starts from zero; with none pending the setup ends at once by unpairing
     * and resetting.
     */
    private void finishLinkUnlink() {
        this.redistributionState = RedistributionState.LINK_UNLINK_IN_PROGRESS_STATE;
        if (this.linkProgressDeviceIds.size() > 0) {
            this.startLinkUnlinkTimer(0);
        } else {
            this.unpairDevice();
            this.resetRedistribution();
        }
    }

    /**
     * Removes the old primary's session card when changePrimaryDevice switches to another speaker.
     */
    private void bindPrimaryDeviceAlt(SpeakerBrowserView view) {
        view.removeSession(this.primaryDevice.getId());
    }

    /**
     * Keeps the dialog so saveState and destroy can reach it.
     */
    private void showTransferDirectDialog() {
        (this.transferDirectDialog = PlaybackDialogs.createInfoDialog(this.activity)).show();
    }

    /**
     * Counts one link or unlink answer. Only the link or unlink and start phases react: the id is
     * removed once, and when the pending list is empty the timer stops and the setup ends.
     * Example: pending [a, b], answers for a then b end the setup after b. An answer arriving with
     * the list already empty also ends it.
     */
    private void onLinkResponse(String deviceId) {
        new StringBuilder().append("Link/Unlink Response received for device [").append(deviceId).append("] in State [")
                .append(this.redistributionState).append("]");
        switch (this.redistributionState) {
            case LINK_UNLINK_IN_PROGRESS_STATE:
            case START_REDISTRIBUTION_IN_PROGRESS_STATE:
                this.linkProgressDeviceIds.remove(deviceId);
                if (this.linkProgressDeviceIds.size() == 0) {
                    this.stopLinkUnlinkTimer();
                    this.unpairDevice();
                    this.resetRedistribution();
                }
                break;
            default:
                break;
        }
    }

    private static void bindPowerOffZone(String zoneId, SpeakerBrowserView view) {
        view.selectZone(zoneId, true);
    }

    private void showTransferMobileDialog() {
        (this.transferMobileDialog = PlaybackDialogs.createWarningDialog(this.activity)).show();
    }

    /**
     * Replays the controller's linked and unlinked device ids through onLinkResponse, so answers
     * that arrived while the module was paused are still counted.
     */
    private void resumeLinkStates() {
        List linkedIds = this.controller.getLinkedDeviceIds();
        List unlinkedIds = this.controller.getUnlinkedDeviceIds();
        for (String deviceId : (List<String>) linkedIds) {
            this.onLinkResponse(deviceId);
        }
        for (String deviceId : (List<String>) unlinkedIds) {
            this.onLinkResponse(deviceId);
        }
    }

    /**
     * Selects the zone and shows the closed message only if this module did not request the stop
     * itself.
     */
    private void bindZoneClose(String zoneId, SpeakerBrowserView view) {
        view.selectZone(zoneId, true);
        if (!this.sessionClosed) {
            view.showSessionClosed(zoneId);
        }
    }

    /**
     * Any running link timer is stopped first, so at most one exists; timeout is the tick count to
     * resume from, zero for a fresh start.
     */
    private void startLinkUnlinkTimer(int timeout) {
        new StringBuilder().append("Start Link/Unlink Timer Session Id [").append(this.sessionId).append("] Instance [")
                .append(this).append("], Timeout [").append(timeout).append("]");
        this.stopLinkUnlinkTimer();
        (this.linkingTimerTask = new LinkingTimerTask(timeout)).execute(new Void[0]);
    }

    /**
     * Reads the controller's state of the redistribution zone. For the six terminal events it runs
     * the same handling as onZoneEvent and returns false so onPause does not resume the setup; a
     * null or other state returns true.
     */
    private boolean checkStateOnResume() {
        ControllerEvent state = this.controller.getZoneState(ZoneId.REDISTRIBUTION_ZONE);
        new StringBuilder().append("checkStateOnResume - State [").append(state).append("]");
        if (state != null) {
            String zoneId = this.getModuleName();
            switch (state) {
                case COMMUNICATION_LOST:
                    this.bindCommunicationLost(zoneId);
                    return false;
                case POWER_OFF:
                    this.bindPowerOff(zoneId);
                    return false;
                case STATE_UNPAIRED:
                    this.onUnpairedState();
                    return false;
                case TAKEN_OVER_MCU:
                    this.bindTakenOverMcu(zoneId);
                    return false;
                case TAKEN_OVER:
                    this.bindTakenOver(zoneId);
                    return false;
                case REDISTRIBUTION_STOPPED:
                    this.bindRedistributionStopped(zoneId);
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Clears the redistribution zone card when the zone reports it was unpaired.
     */
    private static void clearZoneOnUnpaired(SpeakerBrowserView view) {
        view.clearZone(ZoneId.REDISTRIBUTION_ZONE);
    }

    /**
     * Replaces any running pairing timer; timeout is the tick count already elapsed, so a restored
     * timer ends after the remaining ticks of its 25.
     */
    private void startPairingTimer(int timeout) {
        this.stopPairingTimer();
        (this.pairingTimerTask = new PairingTimerTask(timeout)).execute(new Void[0]);
        new StringBuilder().append("Start Pairing Timer Session Id [").append(this.sessionId).append("] Instance [")
                .append(this).append("], Timeout [").append(timeout).append("], Object [").append(this.pairingTimerTask)
                .append("]");
    }

    /**
     * Shows the taken over state on the zone card and selects it.
     */
    private static void bindTakenOverZone(String zoneId, SpeakerBrowserView view) {
        view.showTakenOver(zoneId);
        view.selectZone(zoneId, true);
    }

    /**
     * Clearing the field after cancelling lets the next startLinkUnlinkTimer or saveState see that
     * no timer is running.
     */
    private void stopLinkUnlinkTimer() {
        if (this.linkingTimerTask != null) {
            new StringBuilder().append("Stop Link/Unlink Timer Session Id [").append(this.sessionId).append("] at [")
                    .append(this.linkingTimerTask.getCounter()).append("] Instance[ ").append(this).append(" ]");
            this.linkingTimerTask.cancel2(true);
            this.linkingTimerTask = null;
        }
    }

    /**
     * Undoes the setup in progress when the user chooses stop while editing. Redistribution steps
     * stop the session if one exists, else unpair. TV multiroom steps either just select the zone
     * when nothing was set up, or stop the remote session and mark the close as explicit. Waiting
     * stops redistribution through the session or the stored primary device.
     */
    private void recoverState() {
        boolean hasSession = this.session != null;
        switch (this.redistributionState) {
            case PAIRING_IN_PROGRESS_STATE:
            case INPUT_CHANNEL_SELECTION_STATE:
            case LINKED_SPEAKER_SELECTION_STATE:
            case INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE:
            case LINK_UNLINK_IN_PROGRESS_STATE:
            case START_REDISTRIBUTION_IN_PROGRESS_STATE:
                if (hasSession) {
                    this.stopRedistribution(this.session.getPrimaryDevice(), false);
                    this.checkCompatibility = false;
                    break;
                }
                this.handleDialogCommand(null, false, SessionCommand.SOLROVIA_UNPAIR_COMMAND);
                break;
            case INPUT_SOURCE_SET_PROGRESS_STATE:
            case PRIMARY_SPEAKER_SELECTION_STATE:
            case INPUT_SOURCE_SELECTION_STATE:
            case SOURCE_SPEAKER_SELECTION_STATE:
            case DESTINATION_SPEAKER_SELECTION_STATE:
            case INPUT_SOURCE_FETCH_PROGRESS_STATE:
            case LISTENING_STATE:
                // Nothing to undo only when there is no session and all three multiroom lists are
                // empty; any linked, linking or unlinking id means the remote session must be
                // stopped.
                if (this.session == null && this.multiroomLinkedDevices.size() <= 0
                        && this.multiroomUnlinkingDevices.size() <= 0 && this.multiroomLinkingDevices.size() <= 0) {
                    WeakReferenceHelper.invokeIfAlive(this.presenterRef,
                            view -> this.bindZoneSelection((SpeakerBrowserView) view));
                } else {
                    this.refreshRedistribution(true);
                    WeakReferenceHelper.invokeIfAlive(this.presenterRef,
                            view -> this.bindCurrentZone((SpeakerBrowserView) view));
                    this.explicitModuleClose = true;
                }
                // Both TV multiroom branches leave the operation listener removed, since no
                // further input source answers are wanted.
                this.controller.removeOperationListener(this);
                break;
            case WAITING_STATE:
                if (hasSession) {
                    this.stopRedistribution(this.session.getPrimaryDevice(), false);
                    this.checkCompatibility = false;
                    break;
                }
                this.handleDialogCommand(this.primaryDevice, false, SessionCommand.SOLROVIA_STOP_REDISTRIBUTION);
                break;
            default:
                break;
        }
    }

    /**
     * Renames the card from the temporary setup id to the primary device id; resetRedistribution
     * calls it before replacing sessionId, so the old id is still the one passed.
     */
    private void bindLinkState(SpeakerBrowserView view) {
        view.renameSession(this.sessionId, this.primaryDevice.getId());
    }

    /**
     * Cancels the pairing task if one runs and forgets it, so a later start or saveState sees no
     * timer.
     */
    private void stopPairingTimer() {
        if (this.pairingTimerTask != null) {
            boolean cancelled = this.pairingTimerTask.cancel2(true);
            new StringBuilder().append("Stop Pairing Timer Session Id [").append(this.sessionId).append("] at [")
                    .append(this.pairingTimerTask.getCounter()).append("] Instance [").append(this).append("], Object [")
                    .append(this.pairingTimerTask).append("] Result [").append(cancelled).append("]");
            this.pairingTimerTask = null;
        }
    }

    /**
     * Returns the application's MCU update required flag for the device; checkLinkAllowed shows
     * the MCU confirm dialog when it is true.
     */
    private boolean canPairDevice(DeviceGroup device) {
        return this.app.isMcuUpdateRequired(device);
    }

    /**
     * Shows the external source device in the browser after the external source module was
     * switched off.
     */
    private void bindSourceDevice(SpeakerBrowserView view) {
        view.showExternalSource(this.controller.getExternalSourceDevice());
    }

    /**
     * Sends the stop only when the compatibility check passes. The operation listener is added
     * first so STATE_REDISTRIBUTION_STOP_SUCCEED or FAILED reaches onOperationResult;
     * sessionClosed is set only when the call did not throw.
     */
    private void stopRedistribution(DeviceGroup device, boolean checkCompatibility) {
        if (this.checkLinkAllowed(device, false, checkCompatibility, SessionCommand.SOLROVIA_STOP_REDISTRIBUTION)) {
            try {
                this.controller.addOperationListener(this);
                this.controller.stopRedistribution(device);
                this.sessionClosed = true;
            } catch (DeviceGroup.ControllerException e) {
            }
        }
    }

    /**
     * Closes the edit in progress and max linked devices dialogs; nulling the fields keeps
     * saveState from recording them as open.
     */
    private void dismissMenuDialogs() {
        if (this.editProgressDialog != null) {
            this.editProgressDialog.dismiss();
            this.editProgressDialog = null;
        }
        if (this.maxLinkedDevicesDialog != null) {
            this.maxLinkedDevicesDialog.dismiss();
            this.maxLinkedDevicesDialog = null;
        }
    }

    /**
     * Selects this module's own zone card after handleDialogCommand ran its command.
     */
    private void bindZoneCurrent(SpeakerBrowserView view) {
        view.selectZone(this.getModuleName(), true);
    }

    /**
     * Requesting the channel already active, ignoring case, skips the switch and goes straight to
     * linked speaker selection with all available speakers ticked. Otherwise the switch is sent
     * and the answer arrives later as a channel switch zone event, or is polled in onPause.
     */
    private void switchInputChannel(String channel) {
        if (this.activeInputChannel != null && this.activeInputChannel.equalsIgnoreCase(channel)) {
            this.enterLinkedSpeakerSelection(true);
        } else {
            this.controller.switchInputChannel(channel);
            this.setState(RedistributionState.INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE);
        }
    }

    /**
     * Returns the index of the first color id that resolves to color in this context. If none
     * matches, the index ends at the list size, so callers must pass a color that allocateColor
     * handed out.
     */
    private static int findColorSlot(Context context, int color) {
        Iterator iterator = SpeakerStatusResolver.speakerTypeIdsView.iterator();
        int slot = 0;
        while (iterator.hasNext() && ContextCompat.getColor(context, ((Integer) iterator.next()).intValue()) != color) {
            slot++;
        }
        return slot;
    }

    /**
     * Tells the browser the redistribution zone changed state after pairing succeeded.
     */
    private static void notifyZonePaired(SpeakerBrowserView view) {
        view.onGarraBexStateChanged(ZoneId.REDISTRIBUTION_ZONE);
    }

    /**
     * Stops the remote session on the current primary device; callers that switch speakers must
     * call it before primaryDevice changes. sessionClosed is set only when asked and only if the
     * call did not throw.
     */
    private void refreshRedistribution(boolean closeSession) {
        try {
            this.controller.stopRemoteSession(this.primaryDevice);
            if (closeSession) {
                this.sessionClosed = true;
            }
        } catch (DeviceGroup.ControllerException e) {
        }
    }

    /**
     * The controller fills several holders; only the session list is read, and it may be null when
     * the controller set nothing.
     */
    private List fetchSessionList() {
        TreeMap map = new TreeMap<>();
        AtomicReference sessions = new AtomicReference<>();
        AtomicReference firstReference = new AtomicReference<>();
        AtomicReference secondReference = new AtomicReference<>();
        AtomicReference thirdReference = new AtomicReference<>();
        this.controller.getSessions(map, sessions, secondReference, firstReference, thirdReference);
        return (List) sessions.get();
    }

    /**
     * Clears the redistribution zone card after the zone was unpaired.
     */
    private static void clearRedistributionZone(SpeakerBrowserView view) {
        view.clearZone(ZoneId.REDISTRIBUTION_ZONE);
    }

    /**
     * Sends an analytics event with a service label derived from the session type and the number
     * of devices. Example: a DMR session with three devices sends MUSIC_SERVICE "DMR" and
     * CONNECTED_DEVICE_COUNT "3". Types not listed keep "Unknown".
     */
    private void trackSessionEvent(String event) {
        int deviceCount = this.session.getDevices().size();
        String serviceName = "Unknown";
        switch (this.session.getSessionType()) {
            // Remote volume sessions name the music service behind the audio source; an unknown
            // source or service keeps "Unknown".
            case GARRABEX_REMOTE_VOLUME_SESSION: {
                MediaSource source = MediaSource.fromString(this.session.getAudioSource());
                if (source != null) {
                    ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getMusicServiceType(source);
                    if (serviceType != null) {
                        serviceName = this.app.getMusicServiceInfo(serviceType).getName();
                    }
                }
                break;
            }
            case GARRABEX_SPOTIFY_SESSION:
                serviceName = "Spotify Connect";
                break;
            case GARRABEX_AIRPLAY2_SESSION:
                serviceName = "AirPlay2";
                break;
            case GARRABEX_GOOGLE_CAST_SESSION:
                serviceName = "GooegleCast";
                break;
            case GARRABEX_ALEXA_AVS_SESSION:
                serviceName = "Alexa Avs";
                break;
            case GARRABEX_DMR_SESSION:
                serviceName = "DMR";
                break;
            case GARRABEX_DIRECT_STREAM_SESSION:
                serviceName = "Direct Stream";
                break;
            case GARRABEX_REDISTRIBUTION_SESSION:
                serviceName = "Line In";
                break;
            case GARRABEX_ALEXA_3PDA_SESSION:
                serviceName = "Alexa 3pda";
                break;
            case GARRABEX_TV_MULTIROOM_SESSION:
                serviceName = "TV Multiroom";
                break;
            case GARRABEX_EXTERNAL_SOURCE_SESSION:
                serviceName = "External Source";
                break;
            case GARRABEX_WINDOWS_VIDEO_SESSION:
                serviceName = "Video";
                break;
            case GARRABEX_QPLAY_DMR_SESSION:
                serviceName = "QPLAY-DMR";
                break;
            default:
                break;
        }
        new StringBuilder().append(this.sessionId).append(" trackApplicationRemoteSessionEventViaFirebaseAnalytics for ")
                .append(event).append(" and ").append(serviceName).append(" with ").append(deviceCount)
                .append(" devices.");
        Map<String, String> params = new HashMap<>();
        params.put(ReportField.MUSIC_SERVICE.getLabel(), serviceName);
        params.put(ReportField.CONNECTED_DEVICE_COUNT.getLabel(), String.valueOf(deviceCount));
        this.controller.trackRemoteSessionEvent(event, params);
    }

    /**
     * Plain getter used by canProceed.
     */
    private GroupBuilderState getGroupBuilderState2() {
        return this.groupBuilderState;
    }

    /**
     * Non-metadata and always-show types force the playback indicator on. Otherwise it shows only
     * for a recognized audio source whose status is PLAYING or PAUSED.
     */
    private void bindPlaybackState(boolean nonMetadataType, boolean alwaysShowIndicator, SpeakerBrowserView view) {
        if (!nonMetadataType && !alwaysShowIndicator) {
            view.setPlaybackIndicatorVisible(MediaSource.fromString(this.session.getAudioSource()) != null
                    && (this.session.getPlaybackStatus() == PlaybackState.PlaybackStatus.PLAYING
                            || this.session.getPlaybackStatus() == PlaybackState.PlaybackStatus.PAUSED));
        } else {
            view.setPlaybackIndicatorVisible(true);
        }
    }

    /**
     * Sends the unlink for the redistribution zone once the compatibility check passes; the answer
     * comes back as UNLINK_ATTEMPT_COMPLETE.
     */
    private void unlinkDevice(DeviceGroup device, boolean checkCompatibility) {
        if (this.checkLinkAllowed(device, false, checkCompatibility, SessionCommand.SOLROVIA_UNLINK_COMMAND)) {
            try {
                this.controller.unlinkDevice(device, ZoneId.REDISTRIBUTION_ZONE);
            } catch (DeviceGroup.ControllerException e) {
            }
        }
    }

    /**
     * Lists the redistribution zone's devices other than the primary that the controller reports
     * as available for that zone; a null zone list gives an empty result.
     */
    private List getOtherDevices() {
        List devices = new ArrayList<>();
        List zoneDevices = this.controller.getDevicesForZone(ZoneId.REDISTRIBUTION_ZONE);
        if (zoneDevices != null) {
            for (DeviceGroup device : (List<DeviceGroup>) zoneDevices) {
                if (device.equals(this.primaryDevice)
                        || !this.controller.isDeviceAvailableForZone(device, ZoneId.REDISTRIBUTION_ZONE)) {
                    continue;
                }
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Sends the link for the redistribution zone once the compatibility check passes; the answer
     * comes back as LINK_ATTEMPT_COMPLETE.
     */
    private void linkDevice(DeviceGroup device, boolean confirmed, boolean checkCompatibility) {
        if (this.checkLinkAllowed(device, confirmed, checkCompatibility, SessionCommand.SOLROVIA_LINK_COMMAND)) {
            try {
                this.controller.linkDevice(device, ZoneId.REDISTRIBUTION_ZONE);
            } catch (DeviceGroup.ControllerException e) {
            }
        }
    }

    /**
     * Unpairs the redistribution zone, stops any pairing timer and clears the zone card. When no
     * paired zone remains, device search is restarted so speakers show up again.
     */
    private void unpairDevice() {
        this.controller.unpairZone(ZoneId.REDISTRIBUTION_ZONE);
        this.stopPairingTimer();
        if (this.controller.getPairedZoneCount() == 0) {
            new StringBuilder().append(this.sessionId).append(" unpair() - startSearchingForGarraBexDevices()");
            this.controller.startSearchingForGarraBexDevices();
        }
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> clearRedistributionZone((SpeakerBrowserView) view));
    }

    /**
     * Hands out the least used color. indexOf returns the first minimum, so ties go to the lowest
     * index. Example: counts [1, 0, 1] pick index 1 and become [1, 1, 1]; the next call picks
     * index 0. The caller must pass the result back so cleanUp can decrement it.
     */
    static int allocateColor(Context context) {
        List<Integer> counts = colorUsageCounts;
        int index = counts.indexOf(Collections.min(counts));
        counts.set(index, counts.get(index).intValue() + 1);
        return ContextCompat.getColor(context, (Integer) SpeakerStatusResolver.speakerTypeIdsView.get(index));
    }

    /**
     * Marks every device of the current session as linked, appending without a duplicate check;
     * discovery updates in onZoneEvent later clear and rebuild this list from the live session.
     */
    private void enterDestinationSelection() {
        PlaybackState current = this.session;
        if (current != null) {
            for (DeviceGroup device : (List<DeviceGroup>) current.getDevices()) {
                this.multiroomLinkedDevices.add(device.getId());
            }
        }
        this.redistributionState = RedistributionState.DESTINATION_SPEAKER_SELECTION_STATE;
        this.refreshUi(false);
    }

    /**
     * Ends a failed or abandoned pairing. Without a session the setup restarts at primary speaker
     * selection with the primary and active channel forgotten; with one the setup is reset to
     * waiting.
     */
    private void resetToPrimarySelection() {
        this.unpairDevice();
        this.selectedInputChannel = null;
        this.inputChannels.clear();
        if (this.session == null) {
            this.primaryDevice = null;
            this.activeInputChannel = null;
            this.applyState(RedistributionState.PRIMARY_SPEAKER_SELECTION_STATE, false);
        } else {
            this.resetRedistribution();
        }
    }

    /**
     * The pre-selection starts at the active channel so the list opens on it.
     */
    private void enterInputChannelSelection() {
        this.selectedInputChannel = this.activeInputChannel;
        this.redistributionState = RedistributionState.INPUT_CHANNEL_SELECTION_STATE;
        this.refreshUi(false);
    }

    /**
     * Replaces the channel list with the comma separated tokens; StringTokenizer skips empty
     * tokens, so "A,,B" yields [A, B].
     */
    private void parseInputChannels(String channels) {
        this.inputChannels.clear();
        StringTokenizer tokenizer = new StringTokenizer(channels, ",");
        while (tokenizer.hasMoreTokens()) {
            this.inputChannels.add(tokenizer.nextToken());
        }
    }

    /**
     * The pre-selection starts at the active input.
     */
    private void enterInputSourceSelection() {
        this.selectedInputChannel = this.activeInputChannel;
        this.redistributionState = RedistributionState.INPUT_SOURCE_SELECTION_STATE;
        this.refreshUi(false);
    }

    /**
     * With selectAvailable, every available other speaker is ticked, and the primary as well when
     * there is no session or the session includes it. Existing ticks are kept and never
     * duplicated.
     */
    private void enterLinkedSpeakerSelection(boolean selectAvailable) {
        this.redistributionState = RedistributionState.LINKED_SPEAKER_SELECTION_STATE;
        if (selectAvailable) {
            for (DeviceGroup device : (List<DeviceGroup>) this.getOtherDevices()) {
                if (!this.selectedSpeakers.contains(device)) {
                    this.selectedSpeakers.add(device);
                }
            }
            PlaybackState current = this.session;
            // The primary is ticked only if there is no session yet or the session includes it.
            if ((current == null || current.isPrimaryIncluded()) && !this.selectedSpeakers.contains(this.primaryDevice)) {
                this.selectedSpeakers.add(this.primaryDevice);
            }
        }
        this.refreshUi(false);
    }

    /**
     * Copies the session and the values derived from it; it also replaces sessionId, which is this
     * module's name.
     */
    private void applySession(PlaybackState session) {
        this.session = session;
        this.primaryDevice = session.getPrimaryDevice();
        this.lastGroupName = this.session.getGroupName();
        this.lastGroupSize = this.session.getGroupSize();
        new StringBuilder().append("updateModuleState Primary Device [").append(this.primaryDevice).append("]");
        this.activeInputChannel = this.session.getInputChannel();
        this.sessionId = this.session.getSessionId();
        SessionType type = session.getSessionType();
        // A redistribution-like session seen outside editing is only marked discovered; an edit in
        // progress keeps its own state.
        if (!this.editing && (type == SessionType.GARRABEX_REDISTRIBUTION_SESSION
                || type == SessionType.GARRABEX_TV_MULTIROOM_SESSION || type == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION)) {
            this.redistributionState = RedistributionState.DISCOVERED_STATE;
        }
        // The group builder state is set once; later sessions leave an existing value alone.
        if ((type.supportsGroupBuilder() || type == SessionType.GARRABEX_QPLAY_DMR_SESSION
                || type == SessionType.GARRABEX_AIRPLAY2_SESSION || type == SessionType.GARRABEX_GOOGLE_CAST_SESSION)
                && this.groupBuilderState == null) {
            this.groupBuilderState = GroupBuilderState.CONTROL_STATE;
        }
    }

    /**
     * Shows communication lost on the zone card and selects it.
     */
    private void bindCommunicationLost(String zoneId) {
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> bindDeviceZone(zoneId, (SpeakerBrowserView) view));
    }

    /**
     * Reads the primary's channels and chooses the next step. Zero channels: a toast and back to
     * primary selection. No session and an external input that is non-empty, not "off" and among
     * the channels: switch to it. One channel: switch to it. Example: channels "A,B" with external
     * input "B" and no session switch to B; with external input "off" the user picks.
     */
    private void loadInputChannels() {
        this.parseInputChannels(this.controller.getInputChannels());
        int count = this.inputChannels.size();
        if (count == 0) {
            Toast.makeText(this.context, "Speaker doesn't have any input channels", Toast.LENGTH_SHORT).show();
            this.resetToPrimarySelection();
        } else if (this.session == null && !TextUtils.isEmpty(this.deviceExternalInput)
                && !this.deviceExternalInput.equalsIgnoreCase("off") && this.inputChannels.contains(this.deviceExternalInput)) {
            this.switchInputChannel(this.selectedInputChannel = this.deviceExternalInput);
        } else if (count == 1) {
            this.switchInputChannel(this.selectedInputChannel = this.inputChannels.get(0));
        } else {
            this.enterInputChannelSelection();
        }
    }

    /**
     * Refreshes without marking a command as pending.
     */
    private void refreshUi(boolean rebuild) {
        this.updateUi(rebuild, false);
    }

    /**
     * Forgets the active channel so a retry of the same channel is really sent instead of being
     * skipped by switchInputChannel.
     */
    private void showRedistributionFailed() {
        new StringBuilder().append("Redistribution to [").append(this.selectedInputChannel).append("] failed");
        this.activeInputChannel = null;
        Toast.makeText(this.context, "Redistribution to [" + this.selectedInputChannel + "] failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Enters primary speaker selection and redraws the card.
     */
    private void enterPrimarySelection() {
        this.redistributionState = RedistributionState.PRIMARY_SPEAKER_SELECTION_STATE;
        this.refreshUi(false);
    }

    /**
     * Renders the session on the card. It rebuilds the view if asked, picks title, album art,
     * source icon and accent color by session type, handles the metadata layout transition, paints
     * the volume bar, then shows metadata, a status message or source info. Precondition: session
     * is non-null.
     */
    private void updateUi(boolean rebuild, boolean commandPending) {
        // Default accent; the Spotify and line-in branches below replace it, and it is passed on
        // as the accent of the track info.
        int accentColor = ContextCompat.getColor(this.context, StringIds.default_accent);
        if (rebuild) {
            this.recreateView(this.activity);
        }
        SessionType type = this.session.getSessionType();
        String title = this.session.getTitle();
        int albumArt = ResourceIds.default_album_art;
        NonMetadataSession nonMetadataSession = new NonMetadataSession();
        int sourceIcon;
        // Only this switch sets sourceIcon, and every branch assigns it, so it is definitely
        // assigned below.
        switch (type) {
            case GARRABEX_REMOTE_VOLUME_SESSION: {
                sourceIcon = ResourceIds.ic_source_default;
                MediaSource source = MediaSource.fromString(this.session.getAudioSource());
                if (source != null) {
                    ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getMusicServiceType(source);
                    albumArt = serviceType != null
                            ? ApplicationSingleton.getInstance().getMusicServiceInfo(serviceType).getAlbumArtResId()
                            : ApplicationSingleton.getDefaultAlbumArt(source);
                }
                break;
            }
            case GARRABEX_SPOTIFY_SESSION:
                sourceIcon = ResourceIds.ic_source_default;
                accentColor = ContextCompat.getColor(this.context, StringIds.spotify_accent);
                albumArt = ResourceIds.spotify_album_art;
                // A Spotify session with devices uses their joined names as title instead of the
                // session title.
                if (!SpeakerZoneUtils.isNullOrEmpty(this.session.getDevices())) {
                    title = SpeakerZoneUtils.joinDeviceNames(this.session.getDevices());
                }
                break;
            case GARRABEX_AIRPLAY2_SESSION:
                sourceIcon = ResourceIds.ic_source_airplay;
                albumArt = ResourceIds.airplay_album_art;
                break;
            case GARRABEX_GOOGLE_CAST_SESSION:
                sourceIcon = ResourceIds.ic_source_cast;
                albumArt = ResourceIds.cast_album_art;
                break;
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
                sourceIcon = ResourceIds.ic_source_alexa;
                albumArt = ResourceIds.alexa_album_art;
                break;
            case GARRABEX_DMR_SESSION:
                sourceIcon = ResourceIds.ic_source_dmr;
                albumArt = ResourceIds.dmr_album_art;
                break;
            case GARRABEX_DIRECT_STREAM_SESSION:
                nonMetadataSession.setSessionType(type);
                nonMetadataSession.setBackgroundDrawable(ResourceIds.direct_stream_background);
                nonMetadataSession.setFloatingArtDrawable(ResourceIds.direct_stream_image);
                nonMetadataSession.setSelectable(false);
                sourceIcon = ResourceIds.ic_source_default;
                break;
            // Redistribution-like sessions have no metadata; a status block built here holds
            // primary name, line-in subtitle, background and floating art.
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION: {
                String primaryName = this.session.getPrimaryDevice().getName();
                nonMetadataSession.setSessionType(type);
                nonMetadataSession.setTitleText(primaryName);
                nonMetadataSession.setSubTitleText(this.context.getString(StringResourceIds.line_in_label));
                nonMetadataSession.setBackgroundDrawable(ResourceIds.line_in_background);
                if (type == SessionType.GARRABEX_TV_MULTIROOM_SESSION && !this.session.getPrimaryDevice().hasTvInput()) {
                    nonMetadataSession.setSubTitle2Text(this.context.getString(StringResourceIds.tv_input_unavailable_message));
                } else {
                    nonMetadataSession.setSubTitle2Text("");
                }
                // The primary is removed from the list getDevices returned, so the title names
                // only the linked speakers.
                List devices = this.session.getDevices();
                devices.remove(this.session.getPrimaryDevice());
                // With no linked speaker and no TV input on the primary the session has nothing
                // left to play, so it is stopped and the rest of the update is skipped.
                if (devices.isEmpty() && !this.session.getPrimaryDevice().hasTvInput()) {
                    this.handleRedistributionStop();
                    return;
                }
                title = SpeakerZoneUtils.joinDeviceNames(devices);
                // TV multiroom with a TV input and video sessions use the TV audio icon;
                // everything else in this group uses the music line-in icon.
                if (type == SessionType.GARRABEX_TV_MULTIROOM_SESSION && this.session.getPrimaryDevice().hasTvInput()
                        || type == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION) {
                    nonMetadataSession.setFloatingArtDrawable(LineInSourceResolver.getSourceIconId(this.context,
                            this.session.getPrimaryDevice(), false, LineInModeEnum.LINE_IN_MODE_TV_AUDIO));
                } else {
                    nonMetadataSession.setFloatingArtDrawable(LineInSourceResolver.getSourceIconId(this.context,
                            this.session.getPrimaryDevice(), false, LineInModeEnum.LINE_IN_MODE_MUSIC));
                }
                nonMetadataSession.setSelectable(false);
                accentColor = ContextCompat.getColor(this.context, StringIds.line_in_accent);
                nonMetadataSession.setSourceIndex(accentColor);
                sourceIcon = ResourceIds.ic_source_line_in;
                break;
            }
            case GARRABEX_EXTERNAL_SOURCE_SESSION:
                title = this.context.getString(StringResourceIds.external_source_name);
                sourceIcon = ResourceIds.ic_source_default;
                break;
            case GARRABEX_QPLAY_DMR_SESSION:
                sourceIcon = ResourceIds.ic_source_qplay;
                albumArt = ResourceIds.qplay_album_art;
                break;
            default:
                sourceIcon = ResourceIds.ic_source_default;
                break;
        }
        // The metadata container exists only when the current layout shows metadata; its presence
        // is compared with the session's hasMetadata below.
        final View metadataView = this.cardView.findViewById(ViewIds.metadata_container);
        boolean hasMetadata = this.session.hasMetadata();
        if (!rebuild) {
            boolean metadataShown = metadataView != null;
            // The card layout does not match the session yet; wait for the metadata to settle.
            if (hasMetadata && !metadataShown || !hasMetadata && metadataShown) {
                // While this flag is set, isSourceSelected keeps answering true for metadata
                // session types that briefly report no metadata. The countdown runs up to 3000 ms
                // in 1000 ms ticks. onFinish clears the flag and refreshes the controls.
                this.stateTransitionPending = true;
                new CountDownTimer(3000L, 1000L) {
                    @Override
                    public void onFinish() {
                        SessionModule.this.stateTransitionPending = false;
                        SessionModule.this.updateControls();
                    }

                    // metadataView is captured once when the timer starts, so each tick compares
                    // the live metadata flag with the layout as it was then. Cancelling skips
                    // onFinish, so updateControls then only runs from a later update.
                    @Override
                    public void onTick(long millisUntilFinished) {
                        boolean hasMetadataNow = SessionModule.this.session.hasMetadata();
                        boolean shown = metadataView != null;
                        if (hasMetadataNow == shown) {
                            SessionModule.this.stateTransitionPending = false;
                            cancel();
                        }
                    }
                }.start();
            }
        }
        // A rebuilt card needs its controls set up again.
        if (rebuild) {
            this.updateControls();
        }
        // The session's restriction flag is overridden for the three redistribution-like types,
        // which always count as restricted.
        this.speakerChangeRestricted = this.session.isSpeakerChangeRestricted();
        SessionType currentType = this.session.getSessionType();
        if (currentType.equals(SessionType.GARRABEX_REDISTRIBUTION_SESSION)
                || this.session.getSessionType().equals(SessionType.GARRABEX_TV_MULTIROOM_SESSION)
                || this.session.getSessionType().equals(SessionType.GARRABEX_WINDOWS_VIDEO_SESSION)) {
            this.speakerChangeRestricted = true;
        }
        // Volume bar color: unrestricted sessions use the primary or line-in accent chosen by
        // usesPrimaryAccent; restricted ones use the primary accent when it applies, then the
        // Spotify accent, else the default.
        if (!this.speakerChangeRestricted) {
            if (this.session != null && this.session.getPrimaryDevice() != null) {
                this.setVolume(ContextCompat.getColor(this.context,
                        this.usesPrimaryAccent() ? StringIds.primary_accent : StringIds.line_in_accent));
            } else {
                this.setVolume(ContextCompat.getColor(this.context, StringIds.default_accent));
            }
        } else if (this.session != null && this.session.getPrimaryDevice() != null && this.usesPrimaryAccent()) {
            this.setVolume(ContextCompat.getColor(this.context, StringIds.primary_accent));
        } else if (type == SessionType.GARRABEX_SPOTIFY_SESSION) {
            this.setVolume(ContextCompat.getColor(this.context, StringIds.spotify_accent));
        } else {
            this.setVolume(ContextCompat.getColor(this.context, StringIds.default_accent));
        }
        // Passes whether the primary speaker is restricted.
        this.setPlaying(this.session.getPrimaryDevice().isRestrictedDevice());
        // Types that never carry track metadata; the indicator is forced on for them.
        boolean nonMetadataType = type == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                || type == SessionType.GARRABEX_REDISTRIBUTION_SESSION || type == SessionType.GARRABEX_DIRECT_STREAM_SESSION
                || type == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION || type == SessionType.GARRABEX_GOOGLE_CAST_SESSION;
        // Also forces the indicator on: Alexa AVS without an audio source, AirPlay2, and remote
        // volume sessions whose audio source is "Cast_Media".
        boolean alwaysShowIndicator = type == SessionType.GARRABEX_ALEXA_AVS_SESSION && this.session.getAudioSource() == null
                || type == SessionType.GARRABEX_AIRPLAY2_SESSION
                || type == SessionType.GARRABEX_REMOTE_VOLUME_SESSION && this.session.getAudioSource() != null
                        && this.session.getAudioSource().equals("Cast_Media");
        WeakReferenceHelper.invokeIfAlive(this.presenterRef,
                view -> this.bindPlaybackState(nonMetadataType, alwaysShowIndicator, (SpeakerBrowserView) view));
        // With metadata, track info is shown; a non-empty station name selects the SongInfo
        // variant that carries it.
        if (hasMetadata) {
            String albumName = this.session.getAlbumName();
            String artistName = this.session.getArtistName();
            String trackName = this.session.getTrackName();
            String stationName = this.session.getStationName();
            String albumArtUrl = this.session.getAlbumArtUrl();
            MediaSource source = MediaSource.fromString(this.session.getAudioSource());
            boolean liveRadio = source != null && ApplicationSingleton.isLiveRadio(source);
            this.showTrackInfo(stationName != null && !TextUtils.isEmpty(stationName)
                    ? new SongInfo("", trackName, artistName, albumName, stationName, albumArtUrl)
                    : new SongInfo("", trackName, artistName, albumName, albumArtUrl),
                    albumArtUrl, albumArt, accentColor, liveRadio);
            this.setSourceSelected(commandPending);
        } else if (nonMetadataType && nonMetadataSession.getSessionType() != null) {
            this.showStatusMessage(nonMetadataSession);
            this.setSourceSelected(nonMetadataSession.isSelectable());
        } else if (!alwaysShowIndicator && MediaSource.fromString(this.session.getAudioSource()) == null) {
            this.clearStatusMessage();
        } else if (this.session.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PLAYING)
                || this.session.getPlaybackStatus().equals(PlaybackState.PlaybackStatus.PAUSED)) {
            this.setSourceSelected(nonMetadataSession.isSelectable());
            this.refreshControls();
        }
        // For these types the music service's own icon replaces the generic source icon, unless
        // the service info reports -1.
        if (type == SessionType.GARRABEX_REMOTE_VOLUME_SESSION || type == SessionType.GARRABEX_ALEXA_AVS_SESSION
                || type == SessionType.GARRABEX_ALEXA_3PDA_SESSION || type == SessionType.GARRABEX_DIRECT_STREAM_SESSION
                || type == SessionType.GARRABEX_QPLAY_DMR_SESSION || type == SessionType.GARRABEX_DMR_SESSION
                || type == SessionType.GARRABEX_AIRPLAY2_SESSION || type == SessionType.GARRABEX_GOOGLE_CAST_SESSION) {
            MediaSource source = MediaSource.fromString(this.session.getAudioSource());
            if (source != null) {
                ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getMusicServiceType(source);
                if (serviceType != null) {
                    int serviceIcon = this.app.getMusicServiceInfo(serviceType).getIconResId();
                    if (serviceIcon != -1) {
                        sourceIcon = serviceIcon;
                    }
                }
            }
        }
        // Controls and the multiroom volume registration are refreshed on every update.
        this.resetControls();
        this.updateMultiroomStatus();
        Drawable drawable = ContextCompat.getDrawable(this.context, sourceIcon);
        // Only the external source placeholder title gets the tint; a session naming a real device
        // keeps its normal icon.
        if (this.session.getSessionType() == SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION
                && title.equals(this.context.getString(StringResourceIds.external_source_name))) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this.context, StringIds.external_source_tint));
        }
        MediaSource source = MediaSource.fromString(this.session.getAudioSource());
        // A recognized source shows the icon with the title. Otherwise source info is shown with a
        // flag telling whether any of previous, next or play/pause exists, falling back to
        // external streaming media options when the source is unknown.
        if (source != null && source != MediaSource.NO_MUSIC_SOURCE) {
            this.showIcon(drawable, title);
        } else {
            PlaybackOptions options = this.app.getPlaybackOptions(
                    source == null ? MediaSource.EXTERNAL_STREAMING_MEDIA : source, true, type);
            boolean previousSupported = this.isPreviousSupported(this.session, options);
            boolean nextSupported = this.isNextSupported(this.session, options);
            boolean playPauseSupported = this.isPlayPauseSupported(this.session, options);
            this.showSourceInfo(sourceIcon, title, previousSupported || nextSupported || playPauseSupported);
            // The title is set only when the module store has no saved configuration for this
            // module.
            if (this.moduleStore.getModuleConfig(this.getModuleName()) == null) {
                this.setTitle(title);
            }
        }
        // Tells the recent and scenes screen once that playback has started on this primary
        // speaker, so its loading dialog can close.
        if (this.dismissLoadingDialogPending && this.session.getPlaybackStatus() == PlaybackState.PlaybackStatus.PLAYING) {
            this.dismissLoadingDialogPending = false;
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_dismiss");
            intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id",
                    this.session.getPrimaryDevice().getId());
            LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
        }
    }

    /**
     * Handles a successful channel switch: the selected channel becomes active and linked speaker
     * selection opens with all available speakers ticked.
     */
    private void processRedistributionFailed() {
        new StringBuilder().append("Redistribution to [").append(this.selectedInputChannel).append("] successful");
        this.activeInputChannel = this.selectedInputChannel;
        this.applyState(RedistributionState.LINKED_SPEAKER_SELECTION_STATE, true);
    }

    /**
     * Changes the state without redrawing; callers that need a redraw call refreshUi themselves.
     */
    private void setState(RedistributionState state) {
        this.redistributionState = state;
    }

    /**
     * Wires previous, next and play/pause inside the metadata view for sessions that allow remote
     * control or are among the listed types; other sessions, and sessions that are not playable,
     * get their controls hidden. Adds itself as operation listener so failed commands can redraw
     * the card.
     */
    private void setupPlaybackControls(final View metadataView, boolean commandPending) {
        View controls = metadataView.findViewById(ViewIds.playback_controls);
        // Remote control support alone is not required for the listed types.
        if (this.session.supportsRemoteControl() || this.session.getSessionType() == SessionType.GARRABEX_QPLAY_DMR_SESSION
                || this.session.getSessionType() == SessionType.GARRABEX_DMR_SESSION
                || this.session.getSessionType() == SessionType.GARRABEX_AIRPLAY2_SESSION
                || this.session.getSessionType() == SessionType.GARRABEX_REDISTRIBUTION_SESSION
                || this.session.getSessionType() == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION
                || this.session.getSessionType() == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                || this.session.getSessionType() == SessionType.GARRABEX_GOOGLE_CAST_SESSION) {
            this.commandPending = commandPending;
            this.controller.addOperationListener(this);
            String audioSource = this.session.getAudioSource();
            MediaSource source;
            if (MediaSource.fromString(audioSource) != null) {
                source = MediaSource.fromString(audioSource);
            } else {
                source = MediaSource.EXTERNAL_STREAMING_MEDIA;
            }
            new StringBuilder().append("Audio Source [").append(source).append("], Str [").append(audioSource)
                    .append("], Session Type [").append(this.session.getSessionType()).append("]");
            // The early return at the end of this branch is what keeps the controls visible.
            if (this.isPlayableSession(source, this.session.getSessionType())) {
                final DeviceGroup primary = this.session.getPrimaryDevice();
                SessionType type = this.session.getSessionType();
                ImageButton previousButton = (ImageButton) controls.findViewById(ViewIds.previous_button);
                ImageButton nextButton = (ImageButton) controls.findViewById(ViewIds.next_button);
                final ImageButton playPauseButton = (ImageButton) controls.findViewById(ViewIds.play_pause_button);
                MediaSource liveRadio = MediaSource.JALSALIN_LIVE_RADIO;
                // Next is disabled for live radio and other-media Alexa sources; previous only for
                // the latter. Both still need the command and busy checks in the allowed methods.
                final boolean nextEnabled = source != liveRadio && source != MediaSource.ALEXA_OTHER_MEDIA
                        && this.isNextAllowed(this.session, commandPending);
                boolean playPauseEnabled = this.isPlayPauseAllowed(this.session, commandPending);
                final boolean previousEnabled = source != MediaSource.ALEXA_OTHER_MEDIA
                        && this.isPreviousAllowed(this.session, commandPending);
                nextButton.setEnabled(nextEnabled);
                playPauseButton.setEnabled(playPauseEnabled);
                previousButton.setEnabled(previousEnabled);
                // For the Spotify session type, buttons that are both disabled are turned back on
                // once more than 1000 ms have passed since the last skip; pressing them then shows
                // the premium dialog rather than skipping.
                if (!nextEnabled && !previousEnabled && this.session.getSessionType() == SessionType.GARRABEX_SPOTIFY_SESSION
                        && SystemClock.elapsedRealtime() - this.lastSkipTime > 1000L) {
                    nextButton.setEnabled(true);
                    previousButton.setEnabled(true);
                }
                // Button visibility and icons come from the playback options; next is hidden for
                // live radio even when supported.
                PlaybackOptions options = this.app.getPlaybackOptions(source, true, type);
                this.setButtonStates(this.isPreviousSupported(this.session, options),
                        this.isPlayPauseSupported(this.session, options),
                        this.isNextSupported(this.session, options) && source != liveRadio, options.getPreviousIcon(),
                        options.getPlayPauseIcon(), options.getNextIcon());
                this.resetSourceView();
                previousButton.setOnClickListener(new SimpleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        // Clicks are ignored while the session is busy; the skip time is recorded
                        // before the Spotify premium check so the 1000 ms window restarts either
                        // way.
                        if (SessionModule.this.isSessionIdle()) {
                            SessionModule.this.lastSkipTime = SystemClock.elapsedRealtime();
                            if (!nextEnabled && !previousEnabled
                                    && SessionModule.this.session.getSessionType() == SessionType.GARRABEX_SPOTIFY_SESSION) {
                                SessionModule.this.showSpotifyDialog();
                                return;
                            }
                            SessionModule.this.setSourceSelected(false);
                            SessionModule.this.controller.previousTrack(primary);
                            SessionModule.this.setSourceSelected(true);
                            SessionModule.this.trackSessionEvent(AnalyticsEvent.PREVIOUS.getLabel());
                        }
                    }
                });
                nextButton.setOnClickListener(new SimpleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        if (SessionModule.this.isSessionIdle()) {
                            SessionModule.this.lastSkipTime = SystemClock.elapsedRealtime();
                            if (!nextEnabled && !previousEnabled
                                    && SessionModule.this.session.getSessionType() == SessionType.GARRABEX_SPOTIFY_SESSION) {
                                SessionModule.this.showSpotifyDialog();
                                return;
                            }
                            SessionModule.this.setSourceSelected(false);
                            SessionModule.this.controller.nextTrack(primary);
                            SessionModule.this.setSourceSelected(true);
                            SessionModule.this.trackSessionEvent(AnalyticsEvent.NEXT.getLabel());
                        }
                    }
                });
                // The action follows the current status: paused or not playing sends play, playing
                // sends pause, and the button's selected state is flipped to match. Any other
                // status only shows a toast.
                playPauseButton.setOnClickListener(new SimpleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        if (SessionModule.this.isSessionIdle()) {
                            switch (SessionModule.this.session.getPlaybackStatus()) {
                                case PAUSED:
                                case NOT_PLAYING:
                                    SessionModule.this.setSourceSelected(false);
                                    SessionModule.this.controller.play(primary);
                                    playPauseButton.setSelected(false);
                                    SessionModule.this.trackSessionEvent(AnalyticsEvent.PLAY.getLabel());
                                    break;
                                case PLAYING:
                                    SessionModule.this.setSourceSelected(false);
                                    SessionModule.this.controller.pause(primary);
                                    playPauseButton.setSelected(true);
                                    SessionModule.this.trackSessionEvent(AnalyticsEvent.PAUSE.getLabel());
                                    break;
                                default:
                                    Toast.makeText(SessionModule.this.context, "Play state not known", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                });
                return;
            }
        }
        // Reached for sessions without remote control or without a playable source.
        controls.setVisibility(View.INVISIBLE);
    }

    /**
     * Selects the zone card after the speaker was taken over by the MCU.
     */
    private void bindTakenOverMcu(String zoneId) {
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> bindMcuTakeOverZone(zoneId, (SpeakerBrowserView) view));
    }

    /**
     * Enters source speaker selection for TV multiroom and redraws the card.
     */
    private void enterSourceSelection() {
        this.redistributionState = RedistributionState.SOURCE_SPEAKER_SELECTION_STATE;
        this.refreshUi(false);
    }

    /**
     * With the check off, the command always proceeds. With it on, an MCU update requirement shows
     * the confirm dialog and blocks; otherwise the device must be up to date, else the update
     * dialog is shown and the command blocks until a dialog button runs it again.
     */
    private boolean checkLinkAllowed(DeviceGroup device, boolean confirmed, boolean checkCompatibility, SessionCommand command) {
        boolean allowed;
        if (checkCompatibility) {
            if (this.canPairDevice(device)) {
                this.showConfirmDialog(device, command);
                allowed = false;
            } else {
                allowed = this.checkDeviceUpToDate(device);
            }
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Adds a destination speaker without naming an input channel.
     */
    private void addMultiroomDevice(DeviceGroup device) {
        this.addMultiroomDeviceTo(device, "");
    }

    /**
     * Runs the enter step for the selection states; in-progress and other states are left to the
     * caller, which is why onPause follows with its own switch.
     */
    private void applyState(RedistributionState state, boolean selectAvailable) {
        switch (state) {
            case INPUT_CHANNEL_SELECTION_STATE:
                this.enterInputChannelSelection();
                break;
            case LINKED_SPEAKER_SELECTION_STATE:
                this.enterLinkedSpeakerSelection(selectAvailable);
                break;
            case PRIMARY_SPEAKER_SELECTION_STATE:
                this.enterPrimarySelection();
                break;
            case INPUT_SOURCE_SELECTION_STATE:
                this.enterInputSourceSelection();
                break;
            case SOURCE_SPEAKER_SELECTION_STATE:
                this.enterSourceSelection();
                break;
            case DESTINATION_SPEAKER_SELECTION_STATE:
                this.enterDestinationSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles a TV multiroom destination. Devices already being linked or unlinked only get a
     * toast; a linked device is disconnected and marked unlinking; a new device is accepted only
     * while linked plus linking stay under four. Example: three linked and one linking give four,
     * so a fifth is refused.
     */
    private void addMultiroomDeviceTo(DeviceGroup device, String inputChannel) {
        String deviceId = device.getId();
        if (this.multiroomUnlinkingDevices.contains(deviceId)) {
            Toast.makeText(this.context, "Device [" + device.getName() + "] is being unlinked", Toast.LENGTH_SHORT).show();
        } else if (this.multiroomLinkingDevices.contains(deviceId)) {
            Toast.makeText(this.context, "Device [" + device.getName() + "] is being linked", Toast.LENGTH_SHORT).show();
        } else if (this.multiroomLinkedDevices.contains(deviceId)) {
            this.removeMultiroomDevice(device);
            this.multiroomUnlinkingDevices.add(device.getId());
        } else if (this.multiroomLinkedDevices.size() + this.multiroomLinkingDevices.size() >= 4) {
            Toast.makeText(this.context, "Tv Multiroom feature supports only 4 devices", Toast.LENGTH_SHORT).show();
        } else {
            this.multiroomLinkingDevices.add(deviceId);
            this.setInputChannelForDevice(device, inputChannel);
        }
    }

    /**
     * Ends an edit and returns to waiting. Order matters: the card is renamed while sessionId
     * still holds the temporary id, then sessionId becomes the primary device id. Precondition:
     * primaryDevice is non-null.
     */
    private void resetRedistribution() {
        this.redistributionState = RedistributionState.WAITING_STATE;
        this.editing = false;
        this.moduleStore.setEditingSessionId(null);
        this.selectedInputChannel = null;
        this.selectedSpeakers.clear();
        this.inputChannels.clear();
        this.controller.removeZoneEventListener(this);
        // Only setup ids with this temporary prefix need the card renamed.
        if (this.sessionId.startsWith("REDIST_TEMP_ID_")) {
            WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> this.bindLinkState((SpeakerBrowserView) view));
        }
        this.sessionId = this.primaryDevice.getId();
    }

    /**
     * Offers the input source choice again when there is more than one channel, else goes back to
     * choosing the source speaker.
     */
    private void onInputSourceFailed() {
        Toast.makeText(this.context, "Unable to set input source, please retry", Toast.LENGTH_SHORT).show();
        if (this.inputChannels.size() > 1) {
            this.enterInputSourceSelection();
        } else {
            this.enterSourceSelection();
        }
    }

    /**
     * A failing request rolls back the linking mark at once; otherwise the answer arrives as a TV
     * multiroom connect result in onOperationResult.
     */
    private void setInputChannelForDevice(DeviceGroup device, String inputChannel) {
        try {
            this.controller.connectTvMultiroomDevice(this.primaryDevice, device, inputChannel);
        } catch (DeviceGroup.ControllerException e) {
            this.multiroomLinkingDevices.remove(device.getId());
        }
    }

    /**
     * Refreshes the primary's card, takes the selected input as active, then moves to destination
     * selection, which marks the session's current devices as linked.
     */
    private void onInputSourceSet() {
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> this.bindRedistributionPrimary((SpeakerBrowserView) view));
        this.activeInputChannel = this.selectedInputChannel;
        this.enterDestinationSelection();
    }

    /**
     * Asks the primary to drop a destination speaker; the failure answer arrives in
     * onOperationResult, where the unlinking mark is removed.
     */
    private void removeMultiroomDevice(DeviceGroup device) {
        try {
            this.controller.disconnectTvMultiroomDevice(this.primaryDevice, device);
        } catch (DeviceGroup.ControllerException e) {
        }
    }

    /**
     * Picks the TV multiroom source speaker. Without a session, switching to a different speaker
     * first removes the old card and stops the old remote session while primaryDevice still names
     * the old speaker, then forgets the active input and all multiroom lists. The new speaker's
     * external input is read before editing starts.
     */
    private void changePrimaryDevice(DeviceGroup device) {
        if (this.session == null) {
            DeviceGroup previous = this.primaryDevice;
            if (previous != null && !previous.equals(device)) {
                WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> this.bindPrimaryDeviceAlt((SpeakerBrowserView) view));
                this.refreshRedistribution(false);
                this.activeInputChannel = null;
                this.multiroomLinkedDevices.clear();
                this.multiroomLinkingDevices.clear();
                this.multiroomUnlinkingDevices.clear();
            }
        }
        this.deviceExternalInput = this.controller.getExternalInput(device);
        this.primaryDevice = device;
        this.startEditing(device);
    }

    /**
     * Stops the session in the way its type needs. Remote sessions stop only once the primary is
     * up to date, and pass the stop command so the update dialog can offer to continue.
     * Redistribution goes through the compatibility checked stop. External source switches the
     * feature off in preferences and the controller.
     */
    private void handleRedistributionStop() {
        SessionType type = this.session.getSessionType();
        if (type.isRemoteSession()) {
            if (this.checkDeviceUpToDate(this.primaryDevice, SessionCommand.SOLROVIA_STOP_REMOTE_SESSION_COMMAND)) {
                this.refreshRedistribution(true);
                this.explicitModuleClose = false;
            }
        } else if (type == SessionType.GARRABEX_REDISTRIBUTION_SESSION) {
            this.stopRedistribution(this.session.getPrimaryDevice(), true);
            this.checkCompatibility = true;
        } else if (type == SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION) {
            this.app.putBooleanPreference("com.solrovia.garrabex.preference.external_source_module_preference", false);
            this.controller.setExternalSourceEnabled(false);
            if (this.controller.getExternalSourceDevice() != null) {
                WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> this.bindSourceDevice((SpeakerBrowserView) view));
            }
        }
    }

    /**
     * Rebuilds the card, takes the paired speaker from the controller as primary, stops the
     * pairing timer so it cannot undo the pairing, then loads the input channels.
     */
    private void onPairedSuccessfully() {
        this.refreshUi(true);
        this.primaryDevice = this.controller.getPairedDevice(ZoneId.REDISTRIBUTION_ZONE);
        new StringBuilder().append("Paired successfully with device [").append(this.primaryDevice)
                .append("] for redistribution setup [").append(this.sessionId).append("]");
        this.stopPairingTimer();
        this.loadInputChannels();
    }

    /**
     * Starts pairing only for the two pair commands and only when the link check passes. Editing
     * is marked and this module registered as the editing session before anything is sent. If the
     * pair call throws, the state still becomes pairing and the 25 tick timer started above ends
     * the attempt through its finish handler.
     */
    private void pairDevice(DeviceGroup device, boolean confirmed, boolean checkCompatibility, SessionCommand command) {
        if ((command == SessionCommand.SOLROVIA_PAIR_COMMAND || command == SessionCommand.SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL)
                && this.checkLinkAllowed(device, confirmed, checkCompatibility, command)) {
            this.editing = true;
            this.moduleStore.setEditingSessionId(this.sessionId);
            this.controller.addZoneEventListener(this);
            this.primaryDeviceName = device.getName();
            this.startPairingTimer(0);
            try {
                new StringBuilder().append("Pair with Device [").append(device.getName()).append("] ID [")
                        .append(device.getId()).append("] Command [").append(command).append("] Module [")
                        .append(device.getModuleName()).append("] Caprica ").append(device.getCapricaVersion())
                        .append("] Product [").append(device.getProductName()).append("] Partner [")
                        .append(device.getPartnerName()).append("]");
                if (command == SessionCommand.SOLROVIA_PAIR_COMMAND) {
                    this.deviceExternalInput = this.controller.getExternalInput(device);
                    this.controller.pairDevice(device, InputSource.LINE_IN);
                } else {
                    this.controller.pairDeviceWithoutCancel(device);
                }
            } catch (DeviceGroup.ControllerException e) {
            }
            this.setState(RedistributionState.PAIRING_IN_PROGRESS_STATE);
        }
    }

    /**
     * Tells the user the speaker was powered off and the setup dismissed, then selects the zone
     * card.
     */
    private void bindPowerOff(String zoneId) {
        String message = this.context.getText(StringResourceIds.speaker_powered_off) + " "
                + this.context.getText(StringResourceIds.redistribution_dismissed);
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> bindPowerOffZone(zoneId, (SpeakerBrowserView) view));
    }

    /**
     * Synchronized on the map because RemoteLinkingTask removes entries from its runRemoteCommand.
     */
    private void recordRemoteLinkTime(DeviceGroup device) {
        synchronized (this.remoteLinkTimes) {
            this.remoteLinkTimes.put(device.getId(), System.currentTimeMillis());
        }
    }

    private void bindRedistributionStopped(String zoneId) {
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> this.bindZoneClose(zoneId, (SpeakerBrowserView) view));
    }

    private void recordRemoteUnlinkTime(DeviceGroup device) {
        synchronized (this.remoteUnlinkTimes) {
            this.remoteUnlinkTimes.put(device.getId(), System.currentTimeMillis());
        }
    }

    /**
     * Only informs the user; the setup state is left as it was.
     */
    private void showRedistributionStartFailed() {
        new StringBuilder().append("Start Redistribution from Channel [").append(this.selectedInputChannel)
                .append("] failed");
        Toast.makeText(this.context, "Start Redistribution failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the master volume and each session device's volume and registers this module for
     * messages with them; it runs on every updateUi and again from onMessage.
     */
    private void updateMultiroomStatus() {
        int masterVolume = this.controller.getMasterVolume(this.sessionId);
        Map<String, Integer> volumes = new HashMap<>();
        for (DeviceGroup device : (List<DeviceGroup>) this.session.getDevices()) {
            int volume = this.controller.getDeviceVolume(this.sessionId, device.getId());
            volumes.put(device.getId(), volume);
        }
        this.controller.registerMessageListener(this.sessionId, this, masterVolume, volumes);
    }

    /**
     * A started redistribution continues with the link or unlink phase.
     */
    private void onStartSucceeded() {
        this.finishLinkUnlink();
    }

    /**
     * Records the request time, runs the link in a RemoteLinkingTask and tracks the event; without
     * a primary speaker nothing happens.
     */
    private void remoteLinkDevice(DeviceGroup device) {
        new StringBuilder().append(this.sessionId).append(" remoteLinkDevice: ").append(device.getName());
        if (this.primaryDevice != null) {
            this.recordRemoteLinkTime(device);
            new RemoteLinkingTask(true, this.primaryDevice, device).execute(new Void[0]);
            this.trackSessionEvent(AnalyticsEvent.LINK.getLabel());
        }
    }

    /**
     * Clears the zone card and stops the pairing timer after the zone reports it was unpaired.
     */
    private void onUnpairedState() {
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> clearZoneOnUnpaired((SpeakerBrowserView) view));
        this.stopPairingTimer();
    }

    /**
     * Refuses while the session is edit locked, showing the busy toast, or while any input of the
     * primary reports an active status, showing the input active toast.
     */
    private boolean canStartRedistribution() {
        if (this.session.isEditLocked()) {
            this.showSpeakerBusyMessage(false, true);
            return false;
        }
        if (this.hasActiveFlag(this.primaryDevice)) {
            Toast.makeText(this.context.getApplicationContext(), StringResourceIds.speaker_input_active_message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void bindTakenOver(String zoneId) {
        WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> bindTakenOverZone(zoneId, (SpeakerBrowserView) view));
    }

    /**
     * Same as remoteLinkDevice for unlinking: records the time, runs the task and tracks the event
     * only when a primary speaker is set.
     */
    private void remoteUnlinkDevice(DeviceGroup device) {
        new StringBuilder().append(this.sessionId).append(" remoteUnlinkDevice: ").append(device.getName());
        if (this.primaryDevice != null) {
            this.recordRemoteUnlinkTime(device);
            new RemoteLinkingTask(false, this.primaryDevice, device).execute(new Void[0]);
            this.trackSessionEvent(AnalyticsEvent.UNLINK.getLabel());
        }
    }

    /**
     * True when the group name, compared null-safely, or the group size differ from the last
     * applied session.
     */
    private boolean isInputChanged(PlaybackState state) {
        return !TextUtils.equals(state.getGroupName(), this.lastGroupName) || state.getGroupSize() != this.lastGroupSize;
    }

    /**
     * Tells the host to remove the blur layer added before the high quality audio message.
     */
    private void sendRemoveBlurLayer() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.remove_blur_layer");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Marks editing, listens for zone events and requests the speaker's input sources; the fetch
     * state stays until connectDevice's answer or failure moves it on.
     */
    private void startEditing(DeviceGroup device) {
        this.editing = true;
        this.controller.addZoneEventListener(this);
        this.setState(RedistributionState.INPUT_SOURCE_FETCH_PROGRESS_STATE);
        this.connectDevice(device);
    }

    private void clearRemoteLinkTime(DeviceGroup device) {
        synchronized (this.remoteLinkTimes) {
            this.remoteLinkTimes.remove(device.getId());
        }
    }

    /**
     * Every session type, including unlisted ones, uses the session theme; only editing without a
     * session uses the theme of the current setup state. The result is also stored, which onPause
     * relies on when it compares the old field with a fresh call.
     */
    @Override
    protected int getThemeResId() {
        this.themeResId = ResourceIdsSetSeven.session_module_theme;
        PlaybackState current = this.session;
        if (current != null) {
            switch (current.getSessionType()) {
                case GARRABEX_REMOTE_VOLUME_SESSION:
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                    this.themeResId = ResourceIdsSetSeven.session_module_theme;
                    break;
                default:
                    break;
            }
        } else if (this.editing) {
            this.themeResId = this.redistributionState.getThemeResId();
        }
        return this.themeResId;
    }

    /**
     * Returns the command pending flag last stored by setupPlaybackControls.
     */
    boolean isShowingControls() {
        return this.commandPending;
    }

    boolean isEditing() {
        return this.editing;
    }

    /**
     * Returns the controller's maximum volume for this session id.
     */
    @Override
    protected int getSourceType() {
        return this.controller.getMaxVolume(this.sessionId);
    }

    @Override
    public void updateMenu() {
    }

    @Override
    boolean isPlayVisible() {
        return false;
    }

    @Override
    boolean isStopVisible() {
        return false;
    }

    /**
     * Both branches give true only while the session is PLAYING, whatever the group builder state.
     */
    @Override
    protected boolean canProceed() {
        new StringBuilder().append(this.sessionId).append(" weArePlaying - ").append(this.session.getPlaybackStatus())
                .append(", getGroupBuilderState(): ").append(this.getGroupBuilderState2());
        if (this.getGroupBuilderState2() == GroupBuilderState.EDIT_STATE) {
            return this.session.getPlaybackStatus() == PlaybackState.PlaybackStatus.PLAYING;
        }
        return this.session.getPlaybackStatus() == PlaybackState.PlaybackStatus.PLAYING;
    }

    /**
     * Asks the host to open the now playing screen, passing the session type.
     */
    @Override
    protected void onSourceChanged() {
        super.onSourceChanged();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_now_playing");
        intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", this.session.getSessionType());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * The stop session item undoes an edit in progress through recoverState, or stops a running
     * session by its type.
     */
    @Override
    void onMenuAction(int itemId) {
        if (itemId == ViewIds.menu_stop_session) {
            if (this.editing) {
                this.recoverState();
            } else {
                this.handleRedistributionStop();
            }
        }
    }

    /**
     * Asks the host to open the volume panel with the session's devices and the session itself.
     */
    @Override
    protected void onPlayClick(View view) {
        super.onPlayClick(view);
        Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");
        intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices", (Serializable) this.session.getDevices());
        intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", this.session);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Releases what the module holds. An edit in progress has its timers stopped and the zone
     * unpaired; an assigned color gives its usage count back and the marker is reset so a second
     * call does nothing.
     */
    void cleanUp() {
        new StringBuilder().append("cleanUp Session Id [").append(this.sessionId).append("], Edit Status [")
                .append(this.editing).append("], Instance [").append(this).append("]");
        if (this.editing) {
            this.stopPairingTimer();
            this.stopLinkUnlinkTimer();
            this.unpairDevice();
        }
        int color = this.assignedColor;
        // The color's slot is found by resolving each color id again, so the same context must
        // resolve colors the same way as when allocateColor ran.
        if (color != -666) {
            int slot = findColorSlot(this.context, color);
            List<Integer> counts = colorUsageCounts;
            counts.set(slot, counts.get(slot).intValue() - 1);
            this.assignedColor = -666;
        }
    }

    /**
     * Forwards the new master volume for this session to the controller.
     */
    @Override
    protected void onProgressChanged(int volume) {
        super.onProgressChanged(volume);
        new StringBuilder().append("onMasterVolumeChanged Volume [").append(volume).append("] Session Id [")
                .append(this.sessionId).append("] Instance [").append(this).append("]");
        this.controller.setMasterVolume(this.sessionId, volume);
    }

    /**
     * A refresh only re-registers the message listener with current volumes.
     */
    @Override
    protected void onRefreshRequested() {
        this.updateMultiroomStatus();
    }

    /**
     * On a long press, a restricted primary speaker checks the first four zones for high quality
     * audio. The first match shows a message over a blur layer, removed on confirm or dismiss, and
     * the source browser is not opened.
     */
    @Override
    protected void onAlbumArtLongClicked(View view) {
        super.onAlbumArtLongClicked(view);
        boolean restricted = this.session.getPrimaryDevice().isRestrictedDevice();
        boolean launchBrowser = true;
        if (restricted) {
            // The loop stops at the first zone playing high quality audio, so at most one message
            // dialog is shown.
            for (int i = 0; i < 4; i++) {
                ZoneId zone = this.app.getZoneIdAt(i);
                if (PlayerFacade.getInstance().getAudioQuality(zone) == AudioQuality.HIGH) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.add_blur_layer");
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                    this.speakerDialogs.showMessageDialog(this.context.getString(StringResourceIds.high_quality_audio_title),
                            this.context.getString(StringResourceIds.high_quality_audio_message),
                            new SpeakerDialogs.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    SessionModule.this.sendRemoveBlurLayer();
                                }

                                @Override
                                public void onDismiss() {
                                    SessionModule.this.sendRemoveBlurLayer();
                                }
                            });
                    launchBrowser = false;
                    break;
                }
            }
        }
        // Otherwise the source browser opens for the redistribution zone with the session, its
        // primary and its devices.
        if (launchBrowser) {
            Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_source_browser");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.REDISTRIBUTION_ZONE);
            intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", this.session);
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device",
                    this.session.getPrimaryDevice());
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list",
                    (Serializable) this.session.getDevices());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }

    /**
     * Restricted sessions must pass canStartRedistribution, which may show a toast, before the
     * add, remove or switch speaker panel opens; unrestricted ones always open it.
     */
    @Override
    protected void onDisplayed() {
        super.onDisplayed();
        if (this.speakerChangeRestricted ? this.canStartRedistribution() : true) {
            Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices", (Serializable) this.session.getDevices());
            intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone", this.session.getPrimaryDevice());
            intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", this.session);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }

    /**
     * Stops receiving session messages and zone events for this session.
     */
    @Override
    public void onResume() {
        new StringBuilder().append("pauseModule Session Id [").append(this.sessionId).append("] Instance [").append(this)
                .append("]");
        this.controller.unregisterMessageListener(this.sessionId, this);
        this.controller.removeZoneEventListener(this);
    }

    RedistributionState getRedistributionState() {
        return this.redistributionState;
    }

    @Override
    protected boolean isMusicServiceReady() {
        return this.isSessionIdle();
    }

    /**
     * Handles results of requests this module sent as operation listener. Stop results remove the
     * listener, failed playback commands redraw with commands marked pending, and TV multiroom
     * results advance or roll back the setup only while editing.
     */
    @Override
    public void onOperationResult(OperationState state, String deviceId) {
        switch (state) {
            case STATE_REDISTRIBUTION_STOP_SUCCEED:
                this.controller.removeOperationListener(this);
                break;
            case STATE_REDISTRIBUTION_STOP_FAILED:
                Toast.makeText(this.context, "Stop Redistribution failed", Toast.LENGTH_SHORT).show();
                this.controller.removeOperationListener(this);
                break;
            // Successful playback commands need no action.
            case STATE_RTC_PLAY_SUCCEED:
            case STATE_RTC_PAUSE_SUCCEED:
            case STATE_RTC_NEXT_TRACK_SUCCEED:
            case STATE_RTC_PREVIOUS_TRACK_SUCCEED:
            case STATE_RTC_REPEAT_SUCCEED:
            case STATE_RTC_SHUFFLE_SUCCEED:
                new StringBuilder().append("Command [").append(state).append("] Succeed [").append(this).append("]");
                break;
            // Redrawing with commandPending true disables the transport buttons through the
            // allowed checks.
            case STATE_RTC_PAUSE_FAILED:
            case STATE_RTC_PLAY_FAILED:
            case STATE_RTC_NEXT_TRACK_FAILED:
            case STATE_RTC_PREVIOUS_TRACK_FAILED:
            case STATE_RTC_REPEAT_FAILED:
            case STATE_RTC_SHUFFLE_FAILED:
                new StringBuilder().append("Command [").append(state).append("] Failed [").append(this).append("]");
                this.updateUi(false, true);
                break;
            // Input source answers count only while editing and while still waiting for the input
            // source to be set, so late answers for an abandoned step are ignored.
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_SUCCEED:
                if (this.editing && this.redistributionState == RedistributionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                    this.onInputSourceSet();
                }
                break;
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_FAILED:
                if (this.editing && this.redistributionState == RedistributionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                    this.onInputSourceFailed();
                }
                break;
            // A failed connect always drops the linking mark; it also counts as a failed input
            // source set when that step is still waiting.
            case STATE_TV_MULTIROOM_CONNECT_FAILED:
                if (this.editing) {
                    this.multiroomLinkingDevices.remove(deviceId);
                    if (this.redistributionState == RedistributionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                        this.onInputSourceFailed();
                    }
                }
                break;
            case STATE_TV_MULTIROOM_CONNECT_SUCCEED:
                if (this.editing && this.redistributionState == RedistributionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                    this.onInputSourceSet();
                }
                break;
            // A failed disconnect drops the unlinking mark so the device can be toggled again.
            case STATE_TV_MULTIROOM_DISCONNECT_FAILED:
                if (this.editing) {
                    this.multiroomUnlinkingDevices.remove(deviceId);
                }
                break;
            default:
                break;
        }
    }

    PlaybackState getSession() {
        return this.session;
    }

    /**
     * Applies a new session state and redraws, rebuilding the card when the layout may have
     * changed.
     */
    void setSession(PlaybackState state) {
        PlaybackState current = this.session;
        boolean rebuild;
        // Rebuild when there was no session, the type changed, a redistribution session arrives
        // while waiting, a TV multiroom session arrives while listening, or a redistribution-like
        // session changed whether it counts as redistributable. The null check on current comes
        // first, so isRedistributable is never called with a null session.
        if (current == null || current.getSessionType() != state.getSessionType()
                || state.getSessionType() == SessionType.GARRABEX_REDISTRIBUTION_SESSION
                        && this.redistributionState == RedistributionState.WAITING_STATE
                || state.getSessionType() == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                        && this.redistributionState == RedistributionState.LISTENING_STATE
                || (state.getSessionType() == SessionType.GARRABEX_REDISTRIBUTION_SESSION
                        || state.getSessionType() == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                        || state.getSessionType() == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION)
                        && this.isRedistributable(state) != this.isRedistributable(this.session)) {
            rebuild = true;
        } else {
            rebuild = false;
        }
        // Checked before applySession so the comparison uses the previous group name and size.
        if (this.isInputChanged(state)) {
            this.dismissMenuDialogs();
        }
        this.applySession(state);
        this.refreshUi(rebuild);
    }

    @Override
    protected boolean isConnected() {
        return true;
    }

    int getColorSlot() {
        return this.assignedColor;
    }

    /**
     * Returns whether the previous button is supported for the session's source, falling back to
     * external streaming media options when the source is unknown.
     */
    @Override
    protected boolean isModuleActive() {
        String audioSource = this.session.getAudioSource();
        MediaSource source = MediaSource.fromString(audioSource) != null
                ? MediaSource.fromString(audioSource) : MediaSource.EXTERNAL_STREAMING_MEDIA;
        SessionType type = this.session.getSessionType();
        PlaybackOptions options = this.app.getPlaybackOptions(source, true, type);
        return this.isPreviousSupported(this.session, options);
    }

    /**
     * Any message, whatever its key and value, triggers a redraw and a re-registration with fresh
     * volumes.
     */
    @Override
    public void onMessage(String key, String value) {
        this.refreshUi(false);
        this.updateMultiroomStatus();
    }

    /**
     * Restores what saveState wrote. Setup fields come back only when the edit flag was saved,
     * then shared flags, then every dialog that was showing is opened again. Key strings must
     * match saveState exactly, including their spelling.
     */
    @Override
    public void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        this.sessionClosed = bundle.getBoolean("SessionCloseStatus");
        // Assigns editing from the bundle and tests it in one step; a bundle without the key
        // leaves editing false.
        if (this.editing = bundle.getBoolean("RedistEditStatus")) {
            this.selectedInputChannel = bundle.getString("SelectedInputChannel");
            this.primaryDeviceName = bundle.getString("RedistPrimaryDeviceName");
            this.primaryDevice = (DeviceGroup) bundle.getSerializable("RedistPrimaryDevice");
            new StringBuilder().append("restoreModuleState Primary Device [").append(this.primaryDevice).append("]");
            this.session = (PlaybackState) bundle.getSerializable("RedistSession");
            this.deviceExternalInput = bundle.getString("DeviceExternalInput");
            ArrayList<String> channels = bundle.getStringArrayList("InputChannelList");
            if (channels != null) {
                this.inputChannels = channels;
            }
            // Timers restart from their saved counts: a pairing timer only if the zone is not yet
            // paired, a link timer whenever its count is positive. A missing key reads as zero, so
            // no timer starts.
            this.linkProgressDeviceIds = bundle.getStringArrayList("RedistLinkProgressDeviceIds");
            ArrayList<GarraBexDeviceWrapper> wrappers = bundle.getParcelableArrayList("SelectedSpeakersList");
            if (wrappers != null) {
                this.selectedSpeakers.clear();
                for (GarraBexDeviceWrapper wrapper : wrappers) {
                    this.selectedSpeakers.add(wrapper.device);
                }
            }
            int pairingCounter = bundle.getInt("PairingCounter");
            if (pairingCounter > 0 && !this.controller.isZonePaired(ZoneId.REDISTRIBUTION_ZONE)) {
                this.startPairingTimer(pairingCounter);
            }
            int linkingCounter = bundle.getInt("LinkingCounter");
            if (linkingCounter > 0) {
                this.startLinkUnlinkTimer(linkingCounter);
            }
            // These lists are taken from the bundle as is; saveState always writes them while
            // editing.
            this.multiroomLinkedDevices = bundle.getStringArrayList("MultiroomLinkedDevices");
            this.multiroomLinkingDevices = bundle.getStringArrayList("MultiroomLinkingDevices");
            this.multiroomUnlinkingDevices = bundle.getStringArrayList("MultiroomUnlinkingDevices");
            this.controller.addOperationListener(this);
        }
        this.checkCompatibility = bundle.getBoolean("CheckCompatibility");
        this.explicitModuleClose = bundle.getBoolean("ExplicitModuleClose");
        this.activeInputChannel = bundle.getString("RedistSessionActiveInputChannel");
        this.groupBuilderState = (GroupBuilderState) bundle.getSerializable("GroupBuilderState");
        // Dialog flags are read up front; the dialogs are then shown in a fixed order, each from
        // its own flag.
        boolean speakerNeedsUpdate = bundle.getBoolean("SpeakerNeedsUpdate");
        boolean takeOverDevice = bundle.getBoolean("TaveOverDevice");
        boolean mcuNeedsUpdate = bundle.getBoolean("McuNeedsUpdate");
        boolean linkedSpeakerMandatory = bundle.getBoolean("LinkedSpeakerMandatory");
        boolean inputChannelMandatory = bundle.getBoolean("InputChannelMandatory");
        boolean appNeedsUpdate = bundle.getBoolean("AppNeedsUpdate");
        boolean editProgress = bundle.getBoolean("RedistEditProgress");
        boolean maxLinkedDevices = bundle.getBoolean("MaxLinkedDevicesDialog");
        int maxLinkedDevicesCount = bundle.getInt("MaxLinkedDevicesDialogNumber");
        boolean deviceInfo = bundle.getBoolean("DeviceInfo");
        boolean groupBuilderNeedsUpdate = bundle.getBoolean("GroupBuilderNeedUpdateDialog");
        boolean limitedOneSpeaker = bundle.getBoolean("LimitedOneSpeakerDialog");
        boolean spotify = bundle.getBoolean("SpotifyDialog");
        boolean transferDirect = bundle.getBoolean("transfer_unsupported_direct_dialog");
        boolean transferMobile = bundle.getBoolean("transfer_unsupported_mobile_dialog");
        // Several dialogs share the DialogDevice and DialogCommand keys; saveState fills them from
        // the same dialogDevice and dialogCommand fields, so they hold whatever the last shown
        // dialog recorded.
        if (speakerNeedsUpdate) {
            DeviceGroup device = (DeviceGroup) bundle.getSerializable("DialogDevice");
            SessionCommand command = (SessionCommand) bundle.getSerializable("DialogCommand");
            this.showUpdateDialog(device, (UpdateAvailability) bundle.getSerializable("DialogUpdateType"), command);
        }
        if (takeOverDevice) {
            this.showPairRequiredDialog((DeviceGroup) bundle.getSerializable("DialogDevice"),
                    (SessionCommand) bundle.getSerializable("DialogCommand"));
        }
        if (mcuNeedsUpdate) {
            this.showConfirmDialog((DeviceGroup) bundle.getSerializable("DialogDevice"),
                    (SessionCommand) bundle.getSerializable("DialogCommand"));
        }
        if (appNeedsUpdate) {
            this.showCompatibilityDialog((DeviceGroup.CompatibilityState) bundle.getSerializable("DialogDeviceCompatibility"));
        }
        if (linkedSpeakerMandatory) {
            this.showLinkedSpeakerMandatoryDialog();
        }
        if (inputChannelMandatory) {
            this.showInputChannelDialog();
        }
        if (editProgress) {
            this.showEditProgressDialog();
        }
        if (maxLinkedDevices) {
            this.showMaxLinkedDevicesDialog(maxLinkedDevicesCount);
        }
        if (deviceInfo) {
            this.showDeviceInfoDialog((DeviceGroup) bundle.getSerializable("DialogDevice"));
        }
        if (groupBuilderNeedsUpdate) {
            this.showGroupBuilderUpdateDialog();
        }
        if (limitedOneSpeaker) {
            this.showLimitedSpeakerDialog();
        }
        if (spotify) {
            this.showSpotifyDialog();
        }
        if (transferDirect) {
            this.showTransferDirectDialog();
        }
        if (transferMobile) {
            this.showTransferMobileDialog();
        }
    }

    /**
     * Returns whether the next button is supported for the session's source, falling back to
     * external streaming media options when the source is unknown.
     */
    @Override
    protected boolean isSourceSelectable() {
        String audioSource = this.session.getAudioSource();
        MediaSource source = MediaSource.fromString(audioSource) != null
                ? MediaSource.fromString(audioSource) : MediaSource.EXTERNAL_STREAMING_MEDIA;
        SessionType type = this.session.getSessionType();
        PlaybackOptions options = this.app.getPlaybackOptions(source, true, type);
        return this.isNextSupported(this.session, options);
    }

    /**
     * Redraws the card and, while editing, listens for zone events again, re-enters the current
     * selection step and polls the controller for results that may have arrived while the module
     * was not listening.
     */
    @Override
    public void onPause() {
        new StringBuilder().append("resumeModule Session Id [").append(this.sessionId).append("] Instance [").append(this)
                .append("]");
        // The left operand is read before getThemeResId updates the field, so the comparison is
        // between the old and the newly computed theme.
        this.refreshUi(this.themeResId != this.getThemeResId());
        if (this.editing) {
            this.controller.addZoneEventListener(this);
            new StringBuilder().append("resumeModule Moving to state [").append(this.redistributionState).append("]");
            // Only selection states do anything here; the in-progress states are handled by the
            // switch below.
            this.applyState(this.redistributionState, false);
            switch (this.redistributionState) {
                case PAIRING_IN_PROGRESS_STATE:
                    if (this.controller.isZonePaired(ZoneId.REDISTRIBUTION_ZONE)) {
                        this.onPairedSuccessfully();
                    }
                    break;
                case INPUT_CHANNEL_SELECTION_STATE:
                case LINKED_SPEAKER_SELECTION_STATE:
                    this.checkStateOnResume();
                    break;
                // A switch result of true is handled as a success, false shows the failure toast,
                // and null means no answer yet, so the zone event will still deliver it. The zone
                // must still be paired and in no terminal state.
                case INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE:
                    if (this.checkStateOnResume() && this.controller.isZonePaired(ZoneId.REDISTRIBUTION_ZONE)) {
                        Boolean switched = this.controller.getInputChannelSwitchResult();
                        if (switched != null) {
                            if (switched) {
                                this.processRedistributionFailed();
                                break;
                            }
                            this.showRedistributionFailed();
                        }
                    }
                    break;
                case LINK_UNLINK_IN_PROGRESS_STATE:
                    if (this.checkStateOnResume() && this.controller.isZonePaired(ZoneId.REDISTRIBUTION_ZONE)) {
                        this.resumeLinkStates();
                    }
                    break;
                // Pending link answers are replayed first, then the start result is checked: true
                // moves on to the link or unlink phase, false shows the failure toast.
                case START_REDISTRIBUTION_IN_PROGRESS_STATE:
                    if (this.checkStateOnResume() && this.controller.isZonePaired(ZoneId.REDISTRIBUTION_ZONE)) {
                        this.resumeLinkStates();
                        Boolean started = this.controller.getRedistributionStartResult();
                        if (started != null) {
                            if (started) {
                                this.onStartSucceeded();
                                break;
                            }
                            this.showRedistributionStartFailed();
                        }
                    }
                    break;
                // The input source result is keyed by the primary device id; null means it has not
                // arrived yet.
                case INPUT_SOURCE_SET_PROGRESS_STATE: {
                    Boolean sourceSet = this.controller.getInputSourceSetResult(this.primaryDevice.getId());
                    if (sourceSet != null) {
                        if (sourceSet) {
                            this.onInputSourceSet();
                            break;
                        }
                        this.onInputSourceFailed();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Writes the edit fields only while editing, then shared flags and each dialog's showing flag
     * with its arguments.
     */
    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        if (this.editing) {
            bundle.putString("SelectedInputChannel", this.selectedInputChannel);
            bundle.putString("RedistPrimaryDeviceName", this.primaryDeviceName);
            bundle.putStringArrayList("InputChannelList", this.inputChannels);
            bundle.putSerializable("RedistPrimaryDevice", this.primaryDevice);
            bundle.putSerializable("RedistSession", this.session);
            bundle.putBoolean("RedistEditStatus", this.editing);
            bundle.putStringArrayList("RedistLinkProgressDeviceIds", this.linkProgressDeviceIds);
            bundle.putString("DeviceExternalInput", this.deviceExternalInput);
            ArrayList<GarraBexDeviceWrapper> wrappers = new ArrayList<>();
            for (DeviceGroup device : this.selectedSpeakers) {
                wrappers.add(new GarraBexDeviceWrapper(device));
            }
            bundle.putParcelableArrayList("SelectedSpeakersList", wrappers);
            // Running timers save their elapsed count and are stopped, so the restored instance
            // starts a new timer from that count instead of two timers running.
            PairingTimerTask pairingTask = this.pairingTimerTask;
            if (pairingTask != null) {
                bundle.putInt("PairingCounter", pairingTask.getCounter());
                this.stopPairingTimer();
            }
            LinkingTimerTask linkingTask = this.linkingTimerTask;
            if (linkingTask != null) {
                bundle.putInt("LinkingCounter", linkingTask.getCounter());
                this.stopLinkUnlinkTimer();
            }
            bundle.putStringArrayList("MultiroomLinkingDevices", this.multiroomLinkingDevices);
            bundle.putStringArrayList("MultiroomUnlinkingDevices", this.multiroomUnlinkingDevices);
            bundle.putStringArrayList("MultiroomLinkedDevices", this.multiroomLinkedDevices);
        }
        // These flags are written even outside editing.
        bundle.putBoolean("SessionCloseStatus", this.sessionClosed);
        bundle.putBoolean("CheckCompatibility", this.checkCompatibility);
        bundle.putBoolean("ExplicitModuleClose", this.explicitModuleClose);
        bundle.putString("RedistSessionActiveInputChannel", this.activeInputChannel);
        bundle.putSerializable("GroupBuilderState", this.groupBuilderState);
        // A dialog field that was never set writes no flag, so restoreState reads false for it.
        if (this.updateDialog != null) {
            bundle.putBoolean("SpeakerNeedsUpdate", this.updateDialog.isShowing());
            bundle.putSerializable("DialogDevice", this.dialogDevice);
            bundle.putSerializable("DialogCommand", this.dialogCommand);
            bundle.putSerializable("DialogUpdateType", this.dialogUpdateType);
        }
        if (this.takeOverDialog != null) {
            bundle.putBoolean("TaveOverDevice", this.takeOverDialog.isShowing());
            bundle.putSerializable("DialogDevice", this.dialogDevice);
            bundle.putSerializable("DialogCommand", this.dialogCommand);
        }
        if (this.mcuUpdateDialog != null) {
            bundle.putBoolean("McuNeedsUpdate", this.mcuUpdateDialog.isShowing());
            bundle.putSerializable("DialogDevice", this.dialogDevice);
            bundle.putSerializable("DialogCommand", this.dialogCommand);
        }
        if (this.editProgressDialog != null) {
            bundle.putBoolean("RedistEditProgress", this.editProgressDialog.isShowing());
        }
        if (this.linkedSpeakerMandatoryDialog != null) {
            bundle.putBoolean("LinkedSpeakerMandatory", this.linkedSpeakerMandatoryDialog.isShowing());
        }
        if (this.inputChannelMandatoryDialog != null) {
            bundle.putBoolean("InputChannelMandatory", this.inputChannelMandatoryDialog.isShowing());
        }
        if (this.appUpdateDialog != null) {
            bundle.putBoolean("AppNeedsUpdate", this.appUpdateDialog.isShowing());
            bundle.putSerializable("DialogDeviceCompatibility", this.dialogCompatibility);
        }
        if (this.maxLinkedDevicesDialog != null) {
            bundle.putBoolean("MaxLinkedDevicesDialog", this.maxLinkedDevicesDialog.isShowing());
            bundle.putInt("MaxLinkedDevicesDialogNumber", this.maxLinkedDevicesNumber);
        }
        if (this.deviceInfoDialog != null) {
            bundle.putBoolean("DeviceInfo", this.deviceInfoDialog.isShowing());
            bundle.putSerializable("DialogDevice", this.dialogDevice);
        }
        if (this.groupBuilderUpdateDialog != null) {
            bundle.putBoolean("GroupBuilderNeedUpdateDialog", this.groupBuilderUpdateDialog.isShowing());
        }
        if (this.limitedSpeakerDialog != null) {
            bundle.putBoolean("LimitedOneSpeakerDialog", this.limitedSpeakerDialog.isShowing());
        }
        if (this.spotifyDialog != null) {
            bundle.putBoolean("SpotifyDialog", this.spotifyDialog.isShowing());
        }
        if (this.transferDirectDialog != null) {
            bundle.putBoolean("transfer_unsupported_direct_dialog", this.transferDirectDialog.isShowing());
        }
        if (this.transferMobileDialog != null) {
            bundle.putBoolean("transfer_unsupported_mobile_dialog", this.transferMobileDialog.isShowing());
        }
    }

    /**
     * Tears the card down. The destroyed flag stops later zone events, every dialog is dismissed
     * and forgotten, and when the session is being removed the primary's card is dropped for edits
     * and for TV multiroom or video sessions.
     */
    @Override
    public void destroy(boolean removeSession) {
        super.destroy(removeSession);
        new StringBuilder().append("destroyModule Session Id [").append(this.sessionId).append("] Instance [").append(this)
                .append("]");
        // Set first so zone events arriving during teardown are ignored.
        this.destroyed = true;
        this.controller.removeOperationListener(this);
        this.stopPairingTimer();
        this.dismissMenuDialogs();
        SessionType type = null;
        if (this.linkedSpeakerMandatoryDialog != null) {
            this.linkedSpeakerMandatoryDialog.dismiss();
            this.linkedSpeakerMandatoryDialog = null;
        }
        if (this.updateDialog != null) {
            this.updateDialog.dismiss();
            this.updateDialog = null;
        }
        if (this.takeOverDialog != null) {
            this.takeOverDialog.dismiss();
            this.takeOverDialog = null;
        }
        if (this.mcuUpdateDialog != null) {
            this.mcuUpdateDialog.dismiss();
            this.mcuUpdateDialog = null;
        }
        if (this.inputChannelMandatoryDialog != null) {
            this.inputChannelMandatoryDialog.dismiss();
            this.inputChannelMandatoryDialog = null;
        }
        if (this.appUpdateDialog != null) {
            this.appUpdateDialog.dismiss();
            this.appUpdateDialog = null;
        }
        if (this.deviceInfoDialog != null) {
            this.deviceInfoDialog.dismiss();
            this.deviceInfoDialog = null;
        }
        if (this.groupBuilderUpdateDialog != null) {
            this.groupBuilderUpdateDialog.dismiss();
            this.groupBuilderUpdateDialog = null;
        }
        if (this.limitedSpeakerDialog != null) {
            this.limitedSpeakerDialog.dismiss();
            this.limitedSpeakerDialog = null;
        }
        if (this.spotifyDialog != null) {
            this.spotifyDialog.dismiss2();
            this.spotifyDialog = null;
        }
        if (this.transferDirectDialog != null) {
            this.transferDirectDialog.dismiss();
            this.transferDirectDialog = null;
        }
        if (this.transferMobileDialog != null) {
            this.transferMobileDialog.dismiss();
            this.transferMobileDialog = null;
        }
        // The type stays null without a session, so then only an edit in progress removes the
        // card.
        if (removeSession && this.primaryDevice != null) {
            PlaybackState current = this.session;
            if (current != null) {
                type = current.getSessionType();
            }
            if (this.editing || type == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                    || type == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION) {
                WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> this.bindPrimaryDevice((SpeakerBrowserView) view));
            }
        }
    }

    /**
     * Metadata capable types are selected when they have metadata, and also while a layout
     * transition is pending with no metadata. Redistribution-like, direct stream and external
     * source types never are; other types always are.
     */
    @Override
    protected boolean isSourceSelected() {
        boolean selected = true;
        switch (this.session.getSessionType()) {
            case GARRABEX_REMOTE_VOLUME_SESSION:
            case GARRABEX_SPOTIFY_SESSION:
            case GARRABEX_AIRPLAY2_SESSION:
            case GARRABEX_GOOGLE_CAST_SESSION:
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_DMR_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
            case GARRABEX_QPLAY_DMR_SESSION:
                if (!this.session.hasMetadata() && this.stateTransitionPending) {
                    break;
                }
                selected = this.session.hasMetadata();
                break;
            case GARRABEX_DIRECT_STREAM_SESSION:
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_EXTERNAL_SOURCE_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION:
                selected = false;
                break;
            default:
                break;
        }
        return selected;
    }

    /**
     * Adds the session type to the default text, or nothing when there is no session.
     */
    @Override
    public String toString() {
        String type = this.session != null ? "" + this.session.getSessionType() : "";
        return super.toString() + " Type : " + type;
    }

    /**
     * Returns the session type, or the local session type when no session is set.
     */
    @Override
    protected SessionType getPlayerController() {
        PlaybackState current = this.session;
        if (current != null) {
            return current.getSessionType();
        }
        return SessionType.GARRABEX_LOCAL_SESSION;
    }

    /**
     * Asks the controller to restore the previous master volume for this session when the card is
     * recycled.
     */
    @Override
    protected void onCardRecycled() {
        super.onCardRecycled();
        new StringBuilder().append("setMasterVolumeLevelToItsPreviousLevel Session Id [").append(this.sessionId)
                .append("] Instance [").append(this).append("]");
        this.controller.restorePreviousMasterVolume(this.sessionId);
    }

    /**
     * Handles controller events. Redistribution zone events count only when this module is the
     * registered editing session and move the setup; all other events refresh the speaker lists
     * while a selection step is open.
     */
    @Override
    public void onZoneEvent(ControllerEvent event, String deviceId, ZoneId zone) {
        if (this.destroyed) {
            return;
        }
        // The shared module store holds one editing id; equalsIgnoreCase returns false for a null
        // editing id, so no module matches when nobody edits.
        if (zone == ZoneId.REDISTRIBUTION_ZONE && this.sessionId.equalsIgnoreCase(this.moduleStore.getEditingSessionId())) {
            String zoneId = this.getModuleName();
            switch (event) {
                case COMMUNICATION_LOST:
                    new StringBuilder().append("Communication Lost, Dismiss Redistribution Module [").append(event)
                            .append("]");
                    this.bindCommunicationLost(zoneId);
                    break;
                case POWER_OFF:
                    new StringBuilder().append("Speaker Powered Off, Dismiss Redistribution Module [").append(event)
                            .append("]");
                    this.bindPowerOff(zoneId);
                    break;
                case STATE_UNPAIRED:
                    this.onUnpairedState();
                    break;
                case TAKEN_OVER_MCU:
                    new StringBuilder().append("Redistribution stopped by MCU, Dismiss Redistribution Module [")
                            .append(event).append("]");
                    this.bindTakenOverMcu(zoneId);
                    break;
                case TAKEN_OVER:
                    new StringBuilder().append("Speaker Taken Over, Dismiss Redistribution Module [").append(event)
                            .append("]");
                    this.bindTakenOver(zoneId);
                    break;
                case REDISTRIBUTION_STOPPED:
                    new StringBuilder().append("Redistribution stopped, Dismiss Redistribution Module [").append(event)
                            .append("]");
                    this.bindRedistributionStopped(zoneId);
                    break;
                // Pairing success updates the zone card before the local handling rebuilds the
                // card and loads channels.
                case STATE_PAIRED:
                    WeakReferenceHelper.invokeIfAlive(this.presenterRef, view -> notifyZonePaired((SpeakerBrowserView) view));
                    this.onPairedSuccessfully();
                    break;
                // A successful channel switch activates the channel and opens linked speaker
                // selection.
                case STATE_REDISTRIBUTION_CHANNEL_SWITCH_SUCCEED:
                    this.processRedistributionFailed();
                    break;
                case STATE_REDISTRIBUTION_CHANNEL_SWITCH_FAILED:
                    this.showRedistributionFailed();
                    break;
                case STATE_REDISTRIBUTION_START_SUCCEED:
                    this.onStartSucceeded();
                    break;
                case STATE_REDISTRIBUTION_START_FAILED:
                    this.showRedistributionStartFailed();
                    break;
                case LINK_ATTEMPT_COMPLETE:
                    new StringBuilder().append("Link attempt success [").append(this.sessionId).append("]");
                    if (deviceId != null) {
                        this.onLinkResponse(deviceId);
                    }
                    break;
                // A linked speaker taken over by another controller is unticked while the user is
                // still choosing speakers.
                case LINKED_DEVICE_TAKE_OVER:
                    new StringBuilder().append("Linked device taken over [").append(this.sessionId).append("]");
                    if (this.redistributionState == RedistributionState.LINKED_SPEAKER_SELECTION_STATE) {
                        if (deviceId != null) {
                            // Breaking right after the removal ends the for-each loop before it
                            // can detect the change to the list.
                            for (DeviceGroup device : this.selectedSpeakers) {
                                if (device.getId().equals(deviceId)) {
                                    this.selectedSpeakers.remove(device);
                                    break;
                                }
                            }
                        }
                        this.refreshUi(false);
                    }
                    break;
                case UNLINK_ATTEMPT_COMPLETE:
                    new StringBuilder().append("Unlink attempt success [").append(this.sessionId).append("]");
                    if (deviceId != null) {
                        this.onLinkResponse(deviceId);
                    }
                    break;
                case NETWORK_HAS_CHANGED:
                case SET_DEVICE_NAME:
                    if (this.redistributionState == RedistributionState.LINKED_SPEAKER_SELECTION_STATE) {
                        this.refreshUi(false);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Outside an edit of this module only discovery events matter, and only on the three
            // speaker selection screens.
            switch (event) {
                case NETWORK_HAS_CHANGED:
                case SET_DEVICE_NAME:
                case FOUND_DEVICES: {
                    RedistributionState state = this.redistributionState;
                    if (state != RedistributionState.PRIMARY_SPEAKER_SELECTION_STATE
                            && state != RedistributionState.SOURCE_SPEAKER_SELECTION_STATE
                            && state != RedistributionState.DESTINATION_SPEAKER_SELECTION_STATE) {
                        break;
                    }
                    // The timestamp advances at most once per 3000 ms; the refresh below runs for
                    // every event either way.
                    if (event == ControllerEvent.FOUND_DEVICES) {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - this.lastFoundDevicesTime > 3000L) {
                            this.lastFoundDevicesTime = currentTimeMillis;
                        }
                    }
                    // On destination selection, the live TV multiroom session is read to sync the
                    // multiroom lists.
                    if (this.redistributionState == RedistributionState.DESTINATION_SPEAKER_SELECTION_STATE) {
                        List sessions = this.fetchSessionList();
                        String primaryId = this.primaryDevice.getId();
                        boolean found = false;
                        if (sessions != null) {
                            // The session whose id equals the primary id, ignoring case, is the
                            // one this setup feeds. Its devices become the linked list and leave
                            // the linking list; unlinking ids no longer listed are dropped, since
                            // their unlink has finished.
                            for (PlaybackState state2 : (List<PlaybackState>) sessions) {
                                if (state2.getSessionType() == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                                        && state2.getSessionId().equalsIgnoreCase(primaryId)) {
                                    this.multiroomLinkedDevices.clear();
                                    for (DeviceGroup device : (List<DeviceGroup>) state2.getDevices()) {
                                        this.multiroomLinkingDevices.remove(device.getId());
                                        this.multiroomLinkedDevices.add(device.getId());
                                    }
                                    // Removal is collected first and applied after the loop so the
                                    // unlinking list is not changed while being iterated.
                                    List<String> staleIds = new ArrayList<>();
                                    for (String unlinkingId : this.multiroomUnlinkingDevices) {
                                        if (!this.multiroomLinkedDevices.contains(unlinkingId)) {
                                            staleIds.add(unlinkingId);
                                        }
                                    }
                                    this.multiroomUnlinkingDevices.removeAll(staleIds);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // Without such a session, nothing is linked; linking ids are kept because
                        // their connect answers may still arrive.
                        if (!found) {
                            this.multiroomLinkedDevices.clear();
                            this.multiroomUnlinkingDevices.clear();
                        }
                    }
                    this.refreshUi(false);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected int getSourceIndex() {
        return this.controller.getMasterVolume(this.sessionId);
    }

    /**
     * Outside editing, a redistributable session reports loading; editing never does.
     */
    @Override
    protected boolean isLoading() {
        if (!this.editing) {
            PlaybackState current = this.session;
            if (current != null && this.isRedistributable(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns sessionId, so the name follows every change to that field.
     */
    @Override
    public String getModuleName() {
        return this.sessionId;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    /**
     * Setup steps of both flows; each carries the theme used while editing without a session. The
     * nine redistribution steps use the redistribution theme and the six TV multiroom steps the TV
     * multiroom theme.
     */
    enum RedistributionState {
        PRIMARY_SPEAKER_SELECTION_STATE(ResourceIdsSetSeven.redistribution_theme),
        PAIRING_IN_PROGRESS_STATE(ResourceIdsSetSeven.redistribution_theme),
        INPUT_CHANNEL_SELECTION_STATE(ResourceIdsSetSeven.redistribution_theme),
        INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE(ResourceIdsSetSeven.redistribution_theme),
        LINKED_SPEAKER_SELECTION_STATE(ResourceIdsSetSeven.redistribution_theme),
        START_REDISTRIBUTION_IN_PROGRESS_STATE(ResourceIdsSetSeven.redistribution_theme),
        LINK_UNLINK_IN_PROGRESS_STATE(ResourceIdsSetSeven.redistribution_theme),
        WAITING_STATE(ResourceIdsSetSeven.redistribution_theme),
        DISCOVERED_STATE(ResourceIdsSetSeven.redistribution_theme),
        SOURCE_SPEAKER_SELECTION_STATE(ResourceIdsSetSeven.tv_multiroom_theme),
        INPUT_SOURCE_FETCH_PROGRESS_STATE(ResourceIdsSetSeven.tv_multiroom_theme),
        INPUT_SOURCE_SELECTION_STATE(ResourceIdsSetSeven.tv_multiroom_theme),
        INPUT_SOURCE_SET_PROGRESS_STATE(ResourceIdsSetSeven.tv_multiroom_theme),
        DESTINATION_SPEAKER_SELECTION_STATE(ResourceIdsSetSeven.tv_multiroom_theme),
        LISTENING_STATE(ResourceIdsSetSeven.tv_multiroom_theme);

        private final int value;

        RedistributionState(int value) {
            this.value = value;
        }

        int getThemeResId() {
            return this.value;
        }
    }

    /**
     * Action to run once a dialog is confirmed; it is stored in dialogCommand and saved as
     * Serializable so a restored dialog runs the same action.
     */
    enum SessionCommand {
        SOLROVIA_PAIR_COMMAND,
        SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL,
        SOLROVIA_LINK_COMMAND,
        SOLROVIA_UNLINK_COMMAND,
        SOLROVIA_STOP_REDISTRIBUTION,
        SOLROVIA_LINK_SPEAKER_SELECTION,
        SOLROVIA_UNLINK_SPEAKER_SELECTION,
        SOLROVIA_UNPAIR_COMMAND,
        SOLROVIA_REMOTE_LINK_COMMAND,
        SOLROVIA_REMOTE_UNLINK_COMMAND,
        SOLROVIA_MULTIROOM_SOURCE_SPEAKER_COMMAND,
        SOLROVIA_MULTIROOM_DESTINATION_SPEAKER_COMMAND,
        SOLROVIA_STOP_REMOTE_SESSION_COMMAND
    }

    /**
     * Whether the group builder shows controls or is being edited; only applySession sets it.
     */
    private enum GroupBuilderState {
        CONTROL_STATE,
        EDIT_STATE
    }

    /**
     * Lets the ticked speakers be stored with putParcelableArrayList while DeviceGroup itself is
     * written and read as a Serializable.
     */
    private static class GarraBexDeviceWrapper implements Parcelable {
        public static final Parcelable.Creator<GarraBexDeviceWrapper> CREATOR = new Parcelable.Creator<GarraBexDeviceWrapper>() {
            @Override
            public GarraBexDeviceWrapper createFromParcel(Parcel parcel) {
                // Reads the device back in the same form writeToParcel wrote it.
                DeviceGroup device = (DeviceGroup) parcel.readSerializable();
                return new GarraBexDeviceWrapper(device);
            }

            @Override
            public GarraBexDeviceWrapper[] newArray(int size) {
                return new GarraBexDeviceWrapper[size];
            }
        };
        final DeviceGroup device;

        GarraBexDeviceWrapper(DeviceGroup device) {
            this.device = device;
        }

        /**
         * The device is the only content, written as a Serializable.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeSerializable(this.device);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Pairing timeout: counts one tick per second up to 25 and, when its run ends, treats pairing
     * as failed. The counter holds elapsed ticks, so a timer restored at 10 waits about 15 more
     * seconds.
     */
    private class PairingTimerTask extends MediumPriorityAsyncTask {
        private int counter;

        PairingTimerTask(int counter) {
            this.counter = counter;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onCounterFinished((Void) result);
        }

        protected Void runCounter(Void... params) {
            // An interrupted sleep is swallowed and still counts as a tick, so the loop stays
            // bounded by 25 iterations.
            while (!this.isCancelled() && this.counter < 25) {
                try {
                    SessionModule.this.getModuleName();
                    new StringBuilder().append("PairingCounterTask - Counter [").append(this.counter).append("] Instance [")
                            .append(SessionModule.this).append("]");
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                this.counter++;
            }
            return null;
        }

        int getCounter() {
            return this.counter;
        }

        /**
         * Pairing failed: a toast, then the same reset as resetToPrimarySelection, back to primary
         * selection without a session or to waiting with one.
         */
        protected void onCounterFinished(Void result) {
            new StringBuilder().append("Pairing failed [").append(SessionModule.this.sessionId).append("], Instance [")
                    .append(this).append("], Object [").append(this).append("]");
            Toast.makeText(SessionModule.this.context, StringResourceIds.pairing_failed_message, Toast.LENGTH_SHORT).show();
            this.counter = 0;
            SessionModule.this.stopPairingTimer();
            SessionModule.this.unpairDevice();
            SessionModule.this.selectedInputChannel = null;
            SessionModule.this.inputChannels.clear();
            if (SessionModule.this.session == null) {
                SessionModule.this.primaryDevice = null;
                SessionModule.this.applyState(RedistributionState.PRIMARY_SPEAKER_SELECTION_STATE, false);
            } else {
                SessionModule.this.resetRedistribution();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.runCounter((Void[]) params);
        }
    }

    /**
     * Link or unlink timeout: up to 60 one second ticks; when its run ends, pending answers are
     * dropped and the setup ends as if all had arrived.
     */
    private class LinkingTimerTask extends MediumPriorityAsyncTask {
        private int counter;

        LinkingTimerTask(int counter) {
            this.counter = counter;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onCounterFinished((Void) result);
        }

        /**
         * Same bounded loop as the pairing timer, with 60 ticks, roughly one minute from a fresh
         * start.
         */
        protected Void runCounter(Void... params) {
            while (!this.isCancelled() && this.counter < 60) {
                try {
                    SessionModule.this.getModuleName();
                    new StringBuilder().append("LinkingCounterTask - Thread.sleep: ").append(this.counter);
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                this.counter++;
            }
            return null;
        }

        int getCounter() {
            return this.counter;
        }

        /**
         * Pending ids are cleared before unpairing and resetting, so late answers find nothing to
         * count.
         */
        protected void onCounterFinished(Void result) {
            this.counter = 0;
            SessionModule.this.linkProgressDeviceIds.clear();
            SessionModule.this.stopLinkUnlinkTimer();
            SessionModule.this.unpairDevice();
            SessionModule.this.resetRedistribution();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.runCounter((Void[]) params);
        }
    }

    /**
     * Runs one remote link or unlink between the primary speaker and a target device and reports
     * whether the controller accepted it.
     */
    private class RemoteLinkingTask extends MediumPriorityAsyncTask {
        private final boolean isLink;
        private final DeviceGroup source;
        private final DeviceGroup target;

        RemoteLinkingTask(boolean isLink, DeviceGroup source, DeviceGroup target) {
            this.isLink = isLink;
            this.source = source;
            this.target = target;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onResult((Boolean) result);
        }

        /**
         * On a false answer the recorded request time for the target is cleared. When the call
         * throws, the time stays recorded and the result is false.
         */
        protected Boolean runRemoteCommand(Void... params) {
            boolean success = false;
            if (this.isLink) {
                try {
                    success = SessionModule.this.controller.remoteLinkDevice(this.source, this.target);
                    new StringBuilder().append(SessionModule.this.sessionId).append(" - remoteLinkDevice success: ")
                            .append(success);
                    if (!success) {
                        SessionModule.this.clearRemoteLinkTime(this.target);
                    }
                } catch (DeviceGroup.ControllerException e) {
                    new StringBuilder().append(SessionModule.this.sessionId)
                            .append(" - Exception on RemoteLinkingTask - remoteLinkDevice");
                }
            } else {
                try {
                    success = SessionModule.this.controller.remoteUnlinkDevice(this.source, this.target);
                    new StringBuilder().append(SessionModule.this.sessionId).append(" - remoteUnlinkDevice success: ")
                            .append(success);
                    if (!success) {
                        SessionModule.this.clearRemoteUnlinkTime(this.target);
                    }
                } catch (DeviceGroup.ControllerException e) {
                    new StringBuilder().append(SessionModule.this.sessionId)
                            .append(" - Exception on RemoteLinkingTask - remoteUnlinkDevice");
                }
            }
            return success;
        }

        /**
         * runRemoteCommand returns a boxed primitive, so result is never null here.
         */
        protected void onResult(Boolean result) {
            super.onPostExecute(result);
            result.booleanValue();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.runRemoteCommand((Void[]) params);
        }
    }
}
