package com.solrovia.garrabex.speaker;

import playback.PlaybackDialogs;
import playback.PlaybackUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.music.auth.ServiceAuthenticator;
import app.zone.control.ZoneMenuEntry;
import app.zone.control.ZonePairing;
import app.permissions.PermissionChecker;
import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;
import app.update.state.UpdateAvailability;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.MenuIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.playback.StartPresetPlaybackNotificationService;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EntryListener;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GroupListener;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ReportField;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link SourceBrowserFragmentBase} that displays a list of {@link AbstractSpeakerModule}s.
 */
public class ModuleFragment extends SourceBrowserFragmentBase implements SpeakerBrowserView, EntryListener, GroupListener, ZoneEventListener {

    /**
     * Representation of a module information
     */
    private static class ModuleInfo implements Parcelable {
        /**
         * Module id of the card. Used as the key in savedModuleInfo, and for edited session cards
         * as the key of their Bundle in the saved state.
         */
        final String id;
        /**
         * Color slot of the card, so a card rebuilt from this info keeps its color. Taken from
         * getColorSlot when saving, or from SessionModule.allocateColor for a new session.
         */
        final Integer colorPosition;
        /**
         * State the card wrote through saveState. It is handed back to the SessionModule
         * constructor when the card is rebuilt.
         */
        final Bundle extras;

        ModuleInfo(String id, Integer color, Bundle extras) {
            this.id = id;
            colorPosition = color;
            this.extras = extras;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: string, int, bundle.
         * Changing one side without the other would shift every later field.
         */
        public static final Parcelable.Creator<ModuleInfo> CREATOR = new Parcelable.Creator<ModuleInfo>() {
            @Override
            public ModuleInfo createFromParcel(Parcel in) {
                String id = in.readString();
                // readInt returns a primitive that is boxed here, so an info that came through a
                // Parcel always has a non-null colorPosition.
                Integer colorPosition = in.readInt();
                Bundle extras = in.readBundle();
                return new ModuleInfo(id, colorPosition, extras);
            }

            @Override
            public ModuleInfo[] newArray(int size) {
                return new ModuleInfo[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so the contents flag is 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // This write order is the contract for both CREATORs. RedistModuleInfo appends its
            // state after these three fields.
            out.writeString(id);
            out.writeInt(colorPosition);
            out.writeBundle(extras);
        }
    }

    /**
     * Info for a session card that is being edited. It adds the card's RedistributionState, so
     * createContentView2 can rebuild such a card right away instead of waiting for its session to
     * reappear.
     */
    private static class RedistModuleInfo extends ModuleInfo implements Parcelable {
        final SessionModule.RedistributionState redistributionState;

        RedistModuleInfo(String id, Integer colorId, SessionModule.RedistributionState state, Bundle extras) {
            super(id, colorId, extras);
            redistributionState = state;
        }

        /**
         * Separate CREATOR so an entry written as RedistModuleInfo comes back as that class.
         * Bundle parcelable lists record each element's class, which is what lets
         * createContentView2 tell the two kinds apart with instanceof.
         */
        public static final Parcelable.Creator<RedistModuleInfo> CREATOR = new Parcelable.Creator<RedistModuleInfo>() {
            @Override
            public RedistModuleInfo createFromParcel(Parcel in) {
                String id = in.readString();
                Integer colorPosition = in.readInt();
                Bundle extras = in.readBundle();
                // Read last because writeToParcel writes it after the three base fields that
                // super.writeToParcel emits.
                SessionModule.RedistributionState state = (SessionModule.RedistributionState) in.readSerializable();
                return new RedistModuleInfo(id, colorPosition, state, extras);
            }

            @Override
            public RedistModuleInfo[] newArray(int size) {
                return new RedistModuleInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The base fields go first so the layout matches createFromParcel above: id, color,
            // extras, then the serialized state.
            super.writeToParcel(out, flags);
            out.writeSerializable(redistributionState);
        }
    }

    /**
     * Selects which rule sessionExists applies when it scans knownSessions.
     */
    private enum SessionCheck {
        LINE_IN,
        NOT_VOLUME_REMOTE
    }

    /**
     * Wait in milliseconds before onResume's first discovery retry when no devices are known. The
     * later failure step uses its own 5000 ms delay.
     */
    private final static long restartSearchDelay = 5 * 1000L; // 5 seconds
    /**
     * Static, so it is shared by every instance of this fragment. A task started by one instance
     * can be paused, resumed or cancelled by a recreated one. The broadcast receiver drives it
     * through the login dialog actions.
     */
    private static SessionPlaybackTask pendingPresetTask;
    /**
     * Zone that was current before the last updateZone call. clearZone returns to it, and it is
     * saved and restored with the instance state. It holds only one level, so a second updateZone
     * overwrites it.
     */
    private ZoneId lastKnownZone = ZoneId.ZONE_0;
    /**
     * Broadcasts that sessionReceiver got while the fragment was not resumed. onResume re-sends
     * each one through localBroadcastManager and then clears the list.
     */
    private final ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * Card id to card, for zone and session cards alike. It is created in onCreate and survives
     * onDestroyView, so createContentView2 can find cards from the previous view.
     */
    private HashMap<String, AbstractSpeakerModule> moduleMap;
    /**
     * Session name to latest session, sorted by name because it is a TreeMap. createContentView2
     * resets it and refreshRemoteSessions replaces it wholesale, so holding a reference to the old
     * map is stale after either call.
     */
    private TreeMap<String, PlaybackState> knownSessions = new TreeMap<>();
    /**
     * Color and saved state of session cards that were dropped while the view was rebuilt.
     * addSessionModuleFromInfo reuses an entry when the session shows up again.
     * destroySessionModule deletes it, so a destroyed session comes back with a fresh color.
     */
    private final TreeMap<String, ModuleInfo> savedModuleInfo = new TreeMap<>();
    /**
     * Only saved to and restored from the instance state in this class.
     */
    private boolean zoneModuleChecked;
    /**
     * One-shot flag. It is set when the line-in stale-zone check removed nothing, and
     * onEntriesUpdated clears it and runs the check once more.
     */
    private boolean checkLineInModule;
    /**
     * Session ids marked through removeSession. sessionExists and the entry callbacks skip them,
     * except that onEntriesChanged may still destroy an outdated card. updateSession moves an id
     * from here to remoteSessionUpdatePending.
     */
    private ArrayList<String> remoteSessionIgnoreList = new ArrayList<>();
    /**
     * Ids that left the ignore list through updateSession. The next onEntriesRemoved that carries
     * one of them, while it still has a card, refreshes that card and drops the id.
     */
    private ArrayList<String> remoteSessionUpdatePending = new ArrayList<>();
    /**
     * Set in createContentView2 on the first view when the current zone is not ZONE_0. It is only
     * assigned in this class.
     */
    private boolean scrollOnLayout;
    /**
     * True after the first createContentView2. It stops later view rebuilds from adding the
     * one-shot scroll-to-top listener again.
     */
    private boolean viewCreated;
    private GarraBexController speakerController;
    private ZoneModuleStore moduleData;
    private ApplicationSingleton deviceManager;
    /**
     * Gate for sessionReceiver. It is set false before super.onPause and true before
     * super.onResume, so broadcasts in between are queued in pendingIntents.
     */
    private boolean resumed;
    /**
     * True after onSaveInstanceState or onDestroyView, and reset in onResume. While it is true,
     * onReady unfocuses the active card instead of refocusing.
     */
    private boolean stateSaved = false;
    private BroadcastReceiver sessionReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerFacade playbackManager;
    /**
     * Handler on the main looper that runs the discovery retry chain. clearDiscoveryFailure
     * removes both posted runnables.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while the retry chain or the no-speakers dialog is outstanding. FOUND_DEVICES and
     * NETWORK_HAS_CHANGED call clearDiscoveryFailure only when it is set.
     */
    private boolean discoveryPending = false;
    /**
     * Each dialog field below holds the dialog last shown. A new show dismisses the old one,
     * onSaveInstanceState stores its isShowing flag, and onDestroy dismisses what is left.
     */
    private AlertDialog musicServiceDialog;
    private AlertDialog maxZonesDialog;
    private AlertDialog openModuleWarningDialog;
    private AlertDialog moreSpeakersDialog;
    private AlertDialog radioUnavailableDialog;
    private AlertDialog editSessionsDialog;
    private AlertDialog redistStoppedDialog;
    private AlertDialog criticalListeningDialog;
    private AlertDialog criticalListeningInfoDialog;
    private AlertDialog noSpeakersDialog;
    private AlertDialog transferFailedDialog;
    /**
     * Used only to show the critical listening message dialog. That dialog is not stored in
     * criticalListeningDialog.
     */
    private SpeakerDialogs playbackHelper;
    /**
     * Zone volume panel scope restored from saved state. It is kept until the panel can be
     * reopened, either in restoreModuleState or when the session named by zoneVolumeSessionId
     * arrives in onEntriesUpdated.
     */
    private ZoneVolumePanel.ZoneScope zoneVolumeFilter;
    private String zoneVolumeSessionId;
    /**
     * Last card this fragment gave focus, which may differ from getActiveModule, because that
     * method asks the cards themselves. Several paths fall back to it when no card reports being
     * active.
     */
    private AbstractSpeakerModule focusModule;
    /**
     * Focused card id read from saved state. restoreFocusModule uses it, and onResume clears it
     * after one use.
     */
    String focusSessionIdPending;
    /**
     * Session whose add/remove panel was open at save time. It is cleared once the panel is
     * reopened, either in restoreModuleState or in onEntriesUpdated.
     */
    private String addRemoveSessionId;
    protected ScrollView moduleScroll;
    protected CoordinatorLayout coordinatorLayout;
    protected LinearLayout moduleHolder;
    private ImageButton scrollTopButton;
    private RelativeLayout zoneLayout;
    private RelativeLayout batteryLayout;

    /**
     * The preset fields hold the last request that started a SessionPlaybackTask, so
     * retryPresetPlayback can run it again. clearPresetRequest resets all of them except
     * presetUnpair.
     */
    private ServiceAuthenticator presetCallback = null;
    private ArrayList presetDeviceList = null;
    private DeviceGroup presetPrimaryDevice = null;
    private ZoneId presetZone = null;
    private Preset presetPreset = null;
    /**
     * One-shot switch read by startPresetPlaybackFlow. retryPresetPlayback sets it false so the
     * next start skips the in-process task and takes the notification service path, which sets it
     * back to true.
     */
    private boolean presetUnpair = true;

    // Retries discovery once, then shows the "no speakers" dialog if still nothing was found
    private final Runnable restartSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs restartSearchDelay after onResume found no devices. If devices have appeared
            // since, the chain simply ends.
            List devices = speakerController.getDeviceList();
            new StringBuilder().append("DiscoveryFailure - mRestartSearchRunnable - ").append(devices);
            if (devices != null && devices.size() != 0) {
                clearDiscoveryFailure();
            } else {
                // Still nothing, so discovery restarts and failureRunnable is queued 5000 ms
                // later. Timeline: no devices at onResume, retry at 5 s, no-speakers dialog at 10
                // s, unless FOUND_DEVICES or a network change clears the chain first.
                speakerController.restartDiscovery();
                discoveryPending = true;
                mainHandler.postDelayed(failureRunnable, 5000L);
            }
        }
    };

    /**
     * Final step of the discovery chain. clearDiscoveryFailure drops callbacks and any old dialog,
     * then showNoSpeakersDialog sets discoveryPending back to true so a later device discovery can
     * close the dialog.
     */
    private final Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            clearDiscoveryFailure();
            showNoSpeakersDialog();
        }
    };

    /**
     * Registered in onResume for the player notification update action and unregistered in
     * onPause. It decides whether focusActiveModule should run again after the notification target
     * changed.
     */
    private final BroadcastReceiver sessionModuleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A focused redistribution or multiroom session card keeps its focus. Any other
            // session card, or a card of another type, lets focus move to the notification target.
            AbstractSpeakerModule module = focusModule;
            boolean refocus = false;
            if (module != null) {
                if (module instanceof SessionModule) {
                    PlaybackState session = ((SessionModule) module).getSession();
                    refocus = !isRedistributionOrMultiroomSession(session);
                } else if (module instanceof ZoneModule) {
                    ZoneModule zoneModule = (ZoneModule) module;
                    // A zone card that is connecting or waiting for music selection keeps focus.
                    // Any other connection state lets focus move.
                    ConnectionState state = moduleData.getConnectionState(zoneModule.getId());
                    if (state != ConnectionState.CONNECTING_STATE
                            && state != ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE
                            && state != ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT) {
                        refocus = true;
                    }
                } else {
                    refocus = true;
                }
            } else if (moduleMap.size() >= 1 && getActiveModule() == null) {
                refocus = true;
            }
            if (refocus) {
                focusActiveModule();
            }
        }
    };

    /**
     * Empty default constructor as per Android's Fragment documentation.
     */
    public ModuleFragment() {
    }

    /**
     * Returns the first {@link AbstractSpeakerModule} maintained by the ModuleFragment that is active,
     * or NULL if none is active.
     */
    private AbstractSpeakerModule getActiveModule() {

        // Scans HashMap values, so "first" follows hash order, not screen order. If several cards
        // report active, whichever comes first in that order is returned. An empty map gives null.
        AbstractSpeakerModule activeModule = null;

        for (final AbstractSpeakerModule module : moduleMap.values()) {
            if (module != null && module.isActive()) {
                activeModule = module;
                break;
            }
        }

        return activeModule;
    }

    /**
     * Pauses all {@link AbstractSpeakerModule}'s maintained by the ModuleFragment
     */
    private void pauseModules() {
        // Called when the zone volume panel expands and from onPause. resumeModules undoes it when
        // the panel collapses.
        for (final AbstractSpeakerModule module : moduleMap.values()) {
            module.pause();
            new StringBuilder().append(this).append(" Module [").append(module).append("] paused");
        }
    }

    /**
     * Resumes all AbstractSpeakerModule's maintained by ModuleFragment.
     */
    private void resumeModules() {
        // Counterpart of pauseModules, run when the zone volume panel collapses.
        for (final AbstractSpeakerModule module : moduleMap.values()) {
            module.resume();
            new StringBuilder().append(this).append(" Module [").append(module).append("] resumed");
        }
    }

    /**
     * The guard checks getActivity but the window comes from the passed activity. onResume passes
     * getActivity itself, so both are the same there.
     */
    private void setStatusBarColor(Activity activity, int colorStringID) {
        if (getActivity() != null) {
            Window window = activity.getWindow();

            // The window must draw the system bar backgrounds, or setStatusBarColor has no visible
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(colorStringID));
            // Under this brand check the light status bar flag is cleared, so status bar icons are
            // drawn in their light form over the chosen color.
            if (BrandConstants.brand == Brand.DTS) {
                // Clear the light status bar flag
                int flags = window.getDecorView().getSystemUiVisibility();
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                window.getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Launches Stream From Line In Center
     */
    private void launchLineInSetup(boolean launchStream, boolean fromMoreSpeakersDialog) {
        // Both flags travel in one Bundle under the line-in setup action. The menu code passes
        // (true, false) for a normal start and (false, true) when too few speakers exist.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.solrovia.garrabex.linein.ui.launch_stream_from_arg", launchStream);
        bundle.putBoolean("com.solrovia.garrabex.linein.ui.more_speakers_required_dialog_arg", fromMoreSpeakersDialog);
        intent.putExtras(bundle);
        intent.setAction("com.solrovia.garrabex.speaker.line_in_setup_activity");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Launches the Spotify Activity.
     */
    private void launchSpotifyActivity() {
        // The groups flag is always false from this fragment.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.spotify_activity");
        intent.putExtra("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", false);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Initiates Line In edit flow by broadcasting the Session for editing.
     */
    private void launchLineInEdit(PlaybackState session) {
        // The session itself is the extra, so the handler of this action edits that session rather
        // than starting a new line-in setup.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.line_in_edit_activity");
        intent.putExtra("com.solrovia.garrabex.linein.ui.session_extra", session);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancels any Pending {@link #pendingPresetTask}
     */
    public void cancelPresetTask() {
        // The static reference is cleared after cancel2, so a later pausePresetTask or
        // restorePresetTask call does nothing. The task notices cancellation at the top of its
        // next poll and returns an error.
        PriorityAsyncTask task = pendingPresetTask;
        if (task != null) {
            task.cancel2(true);
            pendingPresetTask = null;
        }
    }

    /**
     * Checks if a Line In {@link PlaybackState} Session exists for this ModuleFragment.
     *
     * @return True if there is a valid Line In Session associated with a ModuleFragment, False if not.
     */
    private boolean lineInSessionExists() {
        // True only when a non-ignored known session has the redistribution session type.
        return sessionExists(SessionCheck.LINE_IN);
    }

    /**
     * Pauses the line in of every {@link ZoneModule}
     */
    private void pauseLineInModules() {
        // Only zone cards have line-in. onDestroy calls this when the activity is finishing.
        AbstractSpeakerModule module;
        for (Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator(); iter.hasNext(); ) {
            module = iter.next();
            if (module instanceof ZoneModule) {
                ((ZoneModule) module).pauseLineIn();
            }
        }
    }

    /**
     * Checks for a valid session of the type specified by check enum
     *
     * @param check the enum to check
     * @return True if a valid session is found, False if not.
     */
    private boolean sessionExists(SessionCheck check) {

        // Walks knownSessions in name order, skipping ignored ids and null entries, and stops at
        // the first match. LINE_IN matches a redistribution session. NOT_VOLUME_REMOTE matches any
        // type except external source. Example: sessions A (external source) and B
        // (redistribution) give true for both checks, found at B. An empty map gives false.
        boolean exists = false;
        new StringBuilder().append("sessionExists - mKnownSession.size(): ").append(knownSessions.size())
                .append(", sessionCheckEnum: ").append(check);
        for (Iterator<String> iter = knownSessions.keySet().iterator(); iter.hasNext(); ) {
            String sessionId = iter.next();

            if (remoteSessionIgnoreList.contains(sessionId)) {
                continue;
            }

            PlaybackState session = knownSessions.get(sessionId);

            if (session == null) {
                continue;
            }

            // Each visited session counts by default; the switch then clears the flag when the
            // type does not fit. The default branch makes any future enum value count as no match.
            exists = true;
            switch (check) {
                case LINE_IN:
                    if (session.getSessionType() != SessionType.GARRABEX_REDISTRIBUTION_SESSION) {
                        exists = false;
                    }
                    break;
                case NOT_VOLUME_REMOTE:
                    if (session.getSessionType() == SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION) {
                        exists = false;
                    }
                    break;
                default:
                    exists = false;
                    break;
            }

            if (exists) {
                break;
            }
        }

        new StringBuilder().append("sessionExists - exists: ").append(exists).append(", sessionCheckEnum: ").append(check);
        return exists;
    }

    /**
     * Checks if this fragment contains any ZoneModule
     *
     * @return True if this fragment contains a ZoneModule, false if not
     */
    private boolean zoneModuleExists() {
        // Checks moduleMap over the four zone slots, not ZoneModuleStore, so a zone counts only
        // while its card object exists in this fragment.
        boolean exists = false;
        for (int x = 0; x < 4; x++) {
            ZoneId zone = deviceManager.getZone(x);
            if (moduleMap.containsKey(ZoneModuleStore.getModuleId(zone))) {
                exists = true;
                break;
            }
        }

        new StringBuilder().append("zoneModuleExists() - ").append(exists);

        return exists;
    }

    /**
     * Checks if a session other than an external source session exists associated with this ModuleFragment
     *
     * @return True if such a session exists, False if not.
     */
    private boolean remoteVolumeSessionExists() {
        // Used by the add-zone broadcast: a zone card is added automatically only when no such
        // session exists, unless the sender forces it.
        return sessionExists(SessionCheck.NOT_VOLUME_REMOTE);
    }

    /**
     * Handles what should happen when a Module in this fragment receives a touch event.
     * The previously focused module loses focus and the touched Module gets focus.
     *
     * @param touchedModuleId The ID of the touched AbstractSpeakerModule
     */
    @Override
    public void refreshModule(String touchedModuleId) {

        new StringBuilder().append(touchedModuleId).append(" touched.");

        String previousInFocusModuleId = null;
        // The previously focused card is derived from the player's notification target. The
        // session name wins over the zone, and a zone maps to its card id through
        // ZoneModuleStore.getModuleId.
        PlaybackState currentSession = playbackManager.getNotificationSession();
        ZoneId currentZone = playbackManager.getNotificationZone();
        if (currentSession != null) {
            previousInFocusModuleId = currentSession.getName();
            new StringBuilder().append("Current Notification Session [").append(currentSession).append("]");
        } else {
            if (currentZone != null) {
                previousInFocusModuleId = ZoneModuleStore.getModuleId(currentZone);
                new StringBuilder().append("Current Zone [").append(currentZone).append("]");
            }
        }

        new StringBuilder().append("Previous In Focus Module Id [").append(previousInFocusModuleId).append("]");

        // Case-insensitive compare. Touching the card that already owns the notification changes
        // nothing and does not even refocus it.
        if (previousInFocusModuleId != null && previousInFocusModuleId.equalsIgnoreCase(touchedModuleId))
            return;

        // If unfocusing the old card throws a NullPointerException, the catch walks the cards and
        // then rethrows the same exception, so the caller still fails.
        try {
            if (previousInFocusModuleId != null) {
                AbstractSpeakerModule previousInFocusModule = moduleMap.get(previousInFocusModuleId);
                if (previousInFocusModule != null) {
                    previousInFocusModule.unfocus(); // put the last one to no focus
                }
            }
        } catch (NullPointerException e) {
            for (Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator(); iter.hasNext(); ) {
                AbstractSpeakerModule m = iter.next();
                if (m != null) {
                    new StringBuilder().append("Module is [").append(m).append("] Id [").append(m.getId()).append("]");
                }
            }
            throw e;
        }

        // focus the touched module
        AbstractSpeakerModule touchedModule = moduleMap.get(touchedModuleId);

        // The active card is unfocused before the touched one is focused, keeping one focused
        // card. An id not in moduleMap leaves focus unchanged.
        if (touchedModule != null) {
            pauseActiveModule(); // take focus from the active module
            touchedModule.focus();
            focusModule = touchedModule;
        }

        AbstractSpeakerModule module = moduleMap.get(touchedModuleId);

        // Touching a zone card makes its zone current. The notification zone moves only if the
        // zone changed or a session held the notification. Example: ZONE_1 current, ZONE_1
        // touched, no notification session, so setNotificationZone is not called.
        if (module instanceof ZoneModule) { /* if this is a zone module, make the zone the current zone in the preview manager */
            ZoneModule zoneModule = (ZoneModule) module;
            ZoneId oldZoneId = deviceManager.getCurrentZone();
            ZoneId newZoneId = zoneModule.getZoneId();
            setFocusedZone(newZoneId);
            if (oldZoneId != newZoneId || playbackManager.getNotificationSession() != null) {
                playbackManager.setNotificationZone(newZoneId);
            }
        } else if (module instanceof SessionModule) {
            // A session card takes the notification directly through the PlayerFacade singleton,
            // the same instance stored in playbackManager in onCreate.
            SessionModule sessionModule = (SessionModule) module;
            PlaybackState session = sessionModule.getSession();
            PlayerFacade.getInstance().setNotificationSession(session);
        }
    }

    /**
     * Scrolls the page so that the newly focused module is in view.
     *
     * @param moduleId The focused module id.
     */
    @Override
    public void setModuleActive(String moduleId) {

        new StringBuilder().append(moduleId).append(" onFocusModule");
        // getTop is relative to moduleHolder, and the scroll subtracts moduleScrollPadding so the
        // card's top edge is not flush with the viewport. The scroll is posted with a 200 ms delay
        // on the scroll view.
        AbstractSpeakerModule focusedModule = moduleMap.get(moduleId);
        if (focusedModule != null) {
            final int topPosition = focusedModule.getView().getTop();
            final float paddingPixels = getResources().getDimension(DimenIds.moduleScrollPadding);
            new StringBuilder().append("onFocusModule - topPosition: ").append(topPosition).append(", paddingPixels: ")
                    .append(paddingPixels);

            // Account for the top padding so the whole module is in view
            moduleScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moduleScroll.smoothScrollTo(0, (int) (topPosition - paddingPixels));
                }
            }, 200);

        } else {
            // An unknown id is only reported as a logged Throwable; nothing scrolls.
            DebugLogger.logException(new Throwable("onFocusModule focusedModule was NULL [" + moduleId + "]"));
        }
    }

    /**
     * Opens the music service associated with the given {@link ZoneMenuEntry}.
     */
    @Override
    public void onSourceSelected(ZoneMenuEntry command, String moduleId) {

        // Two paths. A zone card opens the chosen service for its zone. A session card opens it
        // for the session's devices, or edits or launches its special flows.
        AbstractSpeakerModule module = moduleMap.get(moduleId);
        if (module instanceof ZoneModule) {

            // This service type has its own launcher and skips the generic launch broadcast below.
            if (command.getServiceType() == ApplicationSingleton.MusicServiceType.SPOTIFY) {

                launchSpotifyActivity();
                return;
            }

            // For this radio service the zone's primary device must support either its radio or
            // its podcast source.
            if (command.getServiceType() == ApplicationSingleton.MusicServiceType.BRALAVIO) {

                ZoneId zone = ((ZoneModule) module).getZoneId();
                DeviceGroup primaryDevice = speakerController.getPrimaryDevice(zone);

                // Radio counts as unavailable only when a primary device exists and supports
                // neither bralaVio radio nor podcast. With no primary device the flow continues.
                boolean isContentValid = primaryDevice != null ? playbackManager.isSourceSupported(primaryDevice, MediaSource.BRALAVIO_RADIO, zone) || playbackManager.isSourceSupported(primaryDevice, MediaSource.BRALAVIO_PODCAST, zone) : false;

                // With no primary device isContentValid is false, but this test also requires a
                // primary device, so the flow continues and only an existing, unsupported device
                // shows the dialog.
                if (primaryDevice != null && !isContentValid) {

                    showRadioUnavailableDialog();
                    return;
                }
            }

            String musicServiceUrl = command.getTag();
            Class musicServiceClass = command.getTargetClass();
            // An entry with a tag but no target class skips the zone and notification update. The
            // launch broadcast below is still sent in both cases.
            if (StringUtils.isNotEmpty(musicServiceUrl) && musicServiceClass == null) {

                new StringBuilder().append("MusicService URL is NOT Empty! musicServiceURL: ").append(musicServiceUrl);
            } else {

                ZoneModule zoneModule = (ZoneModule) module;
                ZoneId oldZoneId = deviceManager.getCurrentZone();
                ZoneId newZoneId = zoneModule.getZoneId();

                setFocusedZone(newZoneId);
                if (oldZoneId != newZoneId || playbackManager.getNotificationSession() != null) {

                    // Unlike refreshModule, the notification zone moves here only if the new zone
                    // is already playing or paused.
                    if (playbackManager.isPlaying(newZoneId) || playbackManager.isPaused(newZoneId)) {

                        playbackManager.setNotificationZone(newZoneId);
                    }
                }
            }

            // Launch request for the music service screen, asking it to pop the now-playing view.
            // The menu entry itself travels as an extra.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", true);
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity", command);

            // The line-in source also needs the zone's primary device, read fresh from the
            // controller.
            if (command.getServiceType() == ApplicationSingleton.MusicServiceType.STREAM_FROM) {

                intent.putExtra("com.solrovia.garrabex.linein.ui.primary_device_extra", speakerController.getPrimaryDevice(((ZoneModule) module).getZoneId()));
            }

            localBroadcastManager.sendBroadcast(intent);

        } else {

            // Session path: only ids present in knownSessions are handled, so a card whose session
            // is unknown ignores the selection.
            if (knownSessions.containsKey(moduleId)) {

                PlaybackState session = knownSessions.get(moduleId);
                DeviceGroup primaryDevice = session.getPrimaryDevice();
                // The device list is cast to ArrayList, so getDevices must return one; any other
                // List type throws ClassCastException here.
                ArrayList deviceList = (ArrayList) session.getDevices();
                new StringBuilder().append("onMusicServiceClicked - SessionModule - launch task - session: ").append(session)
                        .append(", primaryDevice: ").append(primaryDevice).append(", deviceList: ").append(deviceList);

                // Both the primary device and the device list are required; otherwise nothing
                // launches.
                if (primaryDevice != null && deviceList != null) {

                    if (command.getServiceType() == ApplicationSingleton.MusicServiceType.SPOTIFY) {

                        launchSpotifyActivity();
                        return;
                    } else if (command.getServiceType() == ApplicationSingleton.MusicServiceType.STREAM_FROM) {

                        launchLineInEdit(session);
                    } else {

                        // Launching a service for a session needs another zone, so the max-zones
                        // dialog appears instead once ZonePairing reports the limit.
                        if (ZonePairing.isLimitReached()) {

                            showMaxZonesDialog();
                        } else {

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity");
                            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity", command);
                            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", primaryDevice);
                            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list", deviceList);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }

                } else {

                    new StringBuilder().append("onMusicServiceClicked - SessionModule - primary device was null! Session: ")
                            .append(session);
                }
            }
        }
    }


    /**
     * Action called when the update software button is clicked.
     *
     * @param moduleId The module ID associated with the touched module.
     */
    @Override
    public void requestUpdate(final UpdateAvailability updateAvailable, String moduleId) {
        new StringBuilder().append(moduleId).append(" - onUpdateDeviceClicked - ").append(updateAvailable);

        // Offline: the host activity shows its lost-internet dialog and no update screen opens.
        // The cast requires the host to be a GarraBexAppCompatActivity.
        if (!speakerController.isNetworkConnected()) {

            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((GarraBexAppCompatActivity) activity).showInternetLostDialog();
            }

            return;
        }

        // Both no-longer-supported values open the update-available screen. Any other value except
        // NO_UPDATE opens the software update screen. NO_UPDATE does nothing.
        if (updateAvailable == UpdateAvailability.NO_LONGER_SUPPORTED ||
                updateAvailable == UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY) {

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
            localBroadcastManager.sendBroadcast(intent);

        } else if (updateAvailable != UpdateAvailability.NO_UPDATE) {

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Action called when the update surround software button is clicked.
     *
     * @param moduleId The module ID associated with the touched module.
     */
    @Override
    public void applyChange(String moduleId) {
        new StringBuilder().append(moduleId).append(" - onUpdateSurroundDeviceClicked");

        // Same offline gate as requestUpdate. Online, this always opens the update-available
        // screen, whatever the module.
        if (!speakerController.isNetworkConnected()) {

            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((GarraBexAppCompatActivity) activity).showInternetLostDialog();
            }

            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
        localBroadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onVolumeChanged(String moduleId) {
    }

    /**
     * Remembers the current zone and makes the given zone the current one.
     */
    @Override
    public void updateZone(ZoneId zone) {
        // The previous zone is remembered so clearZone can return to it.
        lastKnownZone = deviceManager.getCurrentZone();
        deviceManager.setCurrentZone(zone);
    }

    @Override
    public void clearZone(ZoneId zone) {
        // Returns to lastKnownZone only if the zone being cleared is still current. Example:
        // current Z1, updateZone(Z2) gives last Z1 and current Z2; clearZone(Z2) restores Z1,
        // while clearZone(Z3) changes nothing.
        if (deviceManager.getCurrentZone() == zone) {
            deviceManager.setCurrentZone(lastKnownZone);
        }
    }

    @Override
    public void renameSession(String oldModuleId, String newModuleId) {

        // The same card object moves from the old id to the new one in both moduleMap and
        // ZoneModuleStore. An unknown old id leaves everything as it was.
        AbstractSpeakerModule module = this.moduleMap.remove(oldModuleId);
        if (module != null) {

            new StringBuilder().append("Replacing Old Module [").append(oldModuleId).append("] with New Module [")
                    .append(newModuleId).append("]");
            this.moduleMap.put(newModuleId, module);
            moduleData.replaceModuleId(oldModuleId, newModuleId);
        }
    }

    @Override
    public void onGarraBexStateChanged(ZoneId originatingZone) {

        // Every zone card except the originating one refreshes its state. A card missing from
        // moduleMap is logged only when ZoneModuleStore still lists it, since only then are the
        // two out of step.
        for (int i = 0; i < 4; i++) {

            ZoneId zoneID = deviceManager.getZone(i);

            if (zoneID != null && zoneID != originatingZone) {

                String zoneModuleID = ZoneModuleStore.getModuleId(zoneID);
                AbstractSpeakerModule module = moduleMap.get(zoneModuleID);
                if (module != null) {

                    updateModuleState(module);
                } else {

                    // Zones with neither a card nor a store entry are simply skipped.
                    if (moduleData.hasModule(zoneModuleID)) {

                        DebugLogger.logException(new Throwable("updateOtherModulesFromZoneModule module was NULL [" + zoneModuleID + "]"));
                    }
                }
            }
        }

        // go thru all the session modules and update them
        refreshSessionModules();
    }

    /**
     * Removes the card first, which also refocuses, then forgets the session. savedModuleInfo is
     * left as it is.
     */
    private void removeSessionModule(PlaybackState session) {

        new StringBuilder().append("Session Module removed for [").append(session.getName()).append("], info [")
                .append(session).append("]");

        removeModule(session.getName());
        knownSessions.remove(session.getName());
    }

    /**
     * Acts only when a card exists for the session name; the cast assumes that id belongs to a
     * SessionModule. cleanUp runs before the card is removed.
     */
    private void destroySessionModule(PlaybackState session) {

        SessionModule module = (SessionModule) moduleMap.get(session.getName());
        if (module != null) {

            module.cleanUp();
            removeSessionModule(session);
            // Also drops the saved color and state, so if the session returns it gets a newly
            // allocated color.
            savedModuleInfo.remove(session.getName());
        }
    }

    /**
     * The card gets the new session and knownSessions is updated only when a card exists; without
     * one, both stay unchanged.
     */
    private void updateSessionModule(PlaybackState session) {

        SessionModule module = (SessionModule) moduleMap.get(session.getName());

        new StringBuilder().append("Session Module updated for [").append(session.getName()).append("], info [")
                .append(session).append("]");

        if (module != null) {

            module.setSession(session);
            knownSessions.put(session.getName(), session);
        }
    }

    /**
     * Pushes the stored PlaybackState into each session card by id. Cards whose id is missing from
     * knownSessions keep their current session.
     */
    private void refreshSessionModules() {
        AbstractSpeakerModule module = null;
        for (Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator(); iter.hasNext(); ) {
            module = iter.next();

            if (module instanceof SessionModule) {
                SessionModule sessionModule = (SessionModule) module;
                PlaybackState session = knownSessions.get(sessionModule.getId());

                if (session != null) {
                    sessionModule.setSession(session);
                }
            }
        }
    }

    /**
     * Normal zone card: not from a preset, and it hides the add-speaker button.
     */
    private ZoneModule addZoneModule(Activity activity, ZoneId zoneID, boolean startModule) {
        return createZoneModule(activity, zoneID, startModule, false, null);
    }

    /**
     * From a preset, the id is registered in ZoneModuleStore before the view is added, and the
     * preset is stored as the module's config only when its preset type equals 1.
     */
    private ZoneModule createZoneModule(Activity activity, ZoneId zoneID, boolean startModule, boolean fromPreset, Preset preset) {

        ZoneModule zoneModule = new ZoneModule(activity, moduleHolder, zoneID, this);
        if (fromPreset) {

            if (!moduleData.hasModule(zoneModule.getId())) {

                moduleData.addModule(zoneModule.getId());
            }

            if (preset.getPresetType() == 1) {

                moduleData.setModuleConfig(preset, ZoneModuleStore.getModuleId(zoneID));
            }
        } else {

            // Outside the preset path the add-speaker button is hidden at once, because a zone
            // card is about to occupy the screen.
            scrollTopButton.setVisibility(View.GONE);
        }

        // The zone's color slot comes from deviceManager, so a zone card always gets its zone's
        // color.
        addModuleView(zoneModule, startModule, deviceManager.getZoneColorSlot(zoneID));
        if (fromPreset) {
            // The preset's name is the card's title, so it waits for the card addModuleView builds.
            zoneModule.setPreset(preset);
        }
        return zoneModule;
    }

    /**
     * Used for session cards, which addModuleView appends at the end of the holder.
     */
    private void addModule(AbstractSpeakerModule module, boolean startModule) {
        addModuleView(module, startModule, -1);
    }

    /**
     * Adds a module to the screen. Zone modules are placed after the existing zone modules,
     * other modules at the end.
     *
     * @param module      the new module that will be added to the view! ZoneModule or SessionModule
     * @param startModule Whether or not the module is started and scrolled into view
     */
    private void addModuleView(final AbstractSpeakerModule module, boolean startModule, int colorSlot) {

        // Registers the id in ZoneModuleStore if new. The store then counts it in getModuleCount,
        // which the layout rule at the end of this method reads.
        if (!moduleData.hasModule(module.getId())) {

            moduleData.addModule(module.getId());
        }

        final ViewGroup moduleLayout = module.getLayout();

        // The card enters moduleMap before the index count below. Its layout is not yet a child of
        // moduleHolder, so the count does not include it.
        moduleMap.put(module.getId(), module);

        if (module instanceof ZoneModule) {

            ArrayList<AbstractSpeakerModule> moduleArrayList = new ArrayList<>(moduleMap.values());

            // The number of other zone modules shown in this holder is the insertion index. Example:
            // with two zone modules already shown the count ends at 2, so the view goes in at index
            // 2, ahead of session modules appended at the end. Zone modules kept in moduleMap from a
            // destroyed view are not in the rebuilt holder, so they are not counted.
            int numberOfZoneModules = 0;
            // Only zone cards whose layout already sits in this holder are counted. Cards carried
            // over from a destroyed view are skipped.
            for (Iterator<AbstractSpeakerModule> iter = moduleArrayList.iterator(); iter.hasNext(); ) {
                AbstractSpeakerModule current = iter.next();

                if (current instanceof ZoneModule && current.getLayout().getParent() == moduleHolder) {
                    numberOfZoneModules++;
                }
            }

            // Inserting at the zone count keeps zone cards grouped at the top, above every session
            // card.
            moduleHolder.addView(moduleLayout, numberOfZoneModules);
        } else {

            // Session cards are appended after everything already shown.
            moduleHolder.addView(moduleLayout);
        }

        // zone modules only resume when started
        if (module instanceof ZoneModule) {

            // A zone card not being started stays paused until onResume resumes all cards. Session
            // cards always resume at once.
            if (startModule) {

                module.resume();
            }
        } else {

            module.resume();
        }

        // Starting a card makes every other card refresh its state through pauseOtherModules.
        if (startModule) {

            pauseOtherModules(module);
        }

        if (startModule) {

            // Scrolls the new card into view 400 ms later, using moduleScrollPadding the same way
            // setModuleActive does.
            moduleScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final int topPosition = moduleLayout.getTop();
                        final float paddingPixels = getResources().getDimension(DimenIds.moduleScrollPadding);
                        // Account for the top padding so the whole module is in view
                        moduleScroll.smoothScrollTo(0, (int) (topPosition - paddingPixels));
                    } catch (Exception ex) {
                        // A failure here, such as getResources on a fragment no longer attached,
                        // is printed instead of crashing the posted runnable.
                        ex.printStackTrace();
                    }
                }
            }, 400);
        }

        // Evaluated as (more than one card in moduleMap and in the store) or landscape. In that
        // case zoneLayout is placed below the battery layout. removeModule drops the rule again
        // only when both counts are exactly 1.
        if (moduleMap.size() > 1 && moduleData.getModuleCount() > 1 ||
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoneLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, ViewIds.batteryLayoutId);
        }
    }

    /**
     * @param moduleId Removes a Module with given Module ID from this ModuleFragment.
     */
    public AbstractSpeakerModule removeModule(String moduleId) {
        // Order: pause, destroy(true), remove the view, then remove the id from moduleMap and
        // ZoneModuleStore.
        AbstractSpeakerModule module = moduleMap.get(moduleId);

        if (module != null) {
            // The view is removed before the map entry. moduleHolder's onChildViewRemoved
            // therefore still sees this card in moduleMap, and shows the add-speaker button only
            // if the holder has no children left.
            module.pause();
            module.destroy(true);
            moduleHolder.removeView(module.getView());
            moduleMap.remove(moduleId);
            moduleData.removeModule(moduleId);

            // A zone card also clears its zone in the device manager and in the player.
            if (module instanceof ZoneModule) {
                ZoneModule zoneModule = (ZoneModule) module;
                deviceManager.clearZone(zoneModule.getZoneId());

                playbackManager.clearZone(zoneModule.getZoneId());
            }

            // Runs after the card left moduleMap, so the removed card can no longer be picked for
            // focus.
            focusActiveModule(); // after removing, make sure some module is focused

            if (moduleMap.size() == 1 && moduleData.getModuleCount() == 1) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoneLayout.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
            }
        } else {
            new StringBuilder().append("removeModule - module was null for ID: ").append(moduleId);
            // An unknown id is logged and null is returned. Callers such as selectZone then take
            // neither the zone path nor the session path.
            DebugLogger.logException(new Throwable("removeModule module was NULL [" + moduleId + "]"));
        }
        return module;
    }

    /**
     * Removes {@link ZoneModule}'s whose zone is no longer active or whose primary device is no longer in the zone.
     * May block while rescanning for the zone speakers.
     *
     * @return True if one or more Modules were removed, False if no modules were removed.
     */
    private boolean removeStaleZoneModules() {

        // For each of the four zone slots, two independent checks can remove the zone's card.
        boolean removed = false;

        for (int x = 0; x < 4; x++) {

            ZoneId zone = deviceManager.getZone(x);

            String moduleID = ZoneModuleStore.getModuleId(zone);

            // First check: the store lists the zone, the zone is inactive and has no zone devices,
            // it is not in switch mode, and it is in none of three connection states (select music
            // with no content, reconnecting, select music with active). All must hold for removal.
            if (moduleData.hasModule(moduleID) && !speakerController.isZoneActive(zone) &&
                    moduleData.getConnectionState(moduleID) != ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT &&
                    moduleData.getConnectionState(moduleID) != ConnectionState.RECONNECTING_STATE &&
                    moduleData.getConnectionState(moduleID) != ConnectionState.CONNECTED_SELECT_MUSIC_WITH_ACTIVE &&
                    !moduleData.isSwitchMode(moduleID) &&
                    speakerController.getZoneDevices(zone) == null) {

                new StringBuilder().append("Removing zone module for ").append(zone);

                removeModule(moduleID);

                removed = true;
            }

            // Second check, for a zone whose card survived: the saved primary device must still be
            // among the zone's speakers.
            if (moduleData.hasModule(moduleID)) {

                DeviceGroup savedPrimaryDevice = moduleData.getPrimaryDevice(moduleID);
                List zoneSpeakers = speakerController.getZoneSpeakers(zone, SortOrder.ALPHABETICAL);

                // Speakers unknown while a primary device is saved and no zone devices exist: the
                // controller is polled for the speakers.
                if (zoneSpeakers == null && savedPrimaryDevice != null && speakerController.getZoneDevices(zone) == null) {

                    // Up to 5 polls, 1 s apart, so the calling thread can wait about five seconds
                    // before the zone is kept.
                    int count = 0;

                    // rescan a few times before giving up on the zone speakers
                    while (zoneSpeakers == null && count < 5) {

                        count++;
                        try {

                            Thread.sleep(1000L);
                            zoneSpeakers = speakerController.getZoneSpeakers(zone, SortOrder.ALPHABETICAL);

                            if (zoneSpeakers != null && !zoneSpeakers.contains(savedPrimaryDevice)) {

                                removeModule(moduleID);
                                // Returns as soon as one card is removed inside the poll, so zone
                                // slots after this one are not checked on this call.
                                return true;
                            }
                        } catch (InterruptedException e) {
                            // An interrupt only ends the current sleep; the poll continues with
                            // the next attempt.
                            e.printStackTrace();
                        }
                    }
                } else if (savedPrimaryDevice != null && zoneSpeakers != null && !zoneSpeakers.contains(savedPrimaryDevice)
                        && speakerController.getZoneDevices(zone) == null) {

                    // Speaker list known, primary device missing from it and no zone devices: the
                    // card is removed without waiting.
                    removeModule(moduleID);
                    removed = true;
                }
            }
        }

        return removed;
    }

    /**
     * Updates the state of the given {@link AbstractSpeakerModule}.
     *
     * @param module module to update state
     */
    private void updateModuleState(AbstractSpeakerModule module) {

        module.updateState();
    }

    /**
     * Public entry for zone updates. A null zone, or a call before onCreate created moduleMap,
     * does nothing.
     */
    public void updateZoneModuleState(ZoneId zone) {

        // A missing card for a non-null zone is only logged.
        if (zone != null) {

            HashMap<String, AbstractSpeakerModule> map = moduleMap;
            if (map != null) {

                AbstractSpeakerModule module = map.get(ZoneModuleStore.getModuleId(zone));
                if (module != null) {

                    updateModuleState(module);
                } else {

                    DebugLogger.logException(new Throwable("updateModuleState module was NULL [" + ZoneModuleStore.getModuleId(zone) + "]"));
                }
            }
        }
    }

    /**
     * Requests focus for the next {@link AbstractSpeakerModule}
     * in moduleMap.
     */
    private void focusNextModule() {

        // First remove notification state from current active module
        PlaybackState currentSession = playbackManager.getNotificationSession();
        // The card bound to the notification session is unfocused first, even if it ends up chosen
        // again.
        if (currentSession != null) {

            AbstractSpeakerModule sessionModule = moduleMap.get(currentSession.getName());
            if (sessionModule != null) {

                sessionModule.unfocus(); // put the last one to no focus
            }
        }

        // Candidate chosen by the loop. Session candidates do not break the loop, so a later
        // qualifying session replaces an earlier one in hash order unless a zone card ends the
        // search first.
        AbstractSpeakerModule focusedModule = null;

        // redistribution sessions get priority, zones in a waiting state end the search
        for (AbstractSpeakerModule module : moduleMap.values()) {
            if (module instanceof SessionModule) {
                SessionModule sessionModule = (SessionModule) module;
                PlaybackState session = sessionModule.getSession();

                boolean isRedistOrMultiRoomSession = false;
                if (session != null) {
                    // A redistribution, multiroom, video or direct stream session is a candidate.
                    isRedistOrMultiRoomSession = isRedistributionOrMultiroomSession(session);

                    // if the session is a redist, and the current active module is not a redist,
                    // prioritize the redist session
                    if (isRedistOrMultiRoomSession) {
                        // It stays a candidate only if the active card is not itself a session of
                        // those kinds, so one redistribution card does not take focus from
                        // another. An active zone card does not block it.
                        AbstractSpeakerModule activeModule = getActiveModule();
                        if (activeModule instanceof SessionModule) {
                            isRedistOrMultiRoomSession = !isRedistributionOrMultiroomSession(((SessionModule) activeModule).getSession());
                        }
                    }
                }

                // The already active card is never chosen as the candidate.
                if (isRedistOrMultiRoomSession && (getActiveModule() != sessionModule)) {

                    focusedModule = sessionModule;
                }
            } else if (module instanceof ZoneModule) {
                ZoneModule zoneModule = (ZoneModule) module;
                ConnectionState state = moduleData.getConnectionState(zoneModule.getId());

                // if the zone is in a state that allows it to be the focus, break with it
                if (state == ConnectionState.CONNECTING_STATE ||
                        state == ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE ||
                        state == ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT ||
                        moduleMap.size() == 1) {

                    // A zone that is connecting or waiting for music selection wins at once, and
                    // so does the only card in moduleMap.
                    focusedModule = zoneModule;
                    break;
                }
            }
        }

        if (focusedModule != null) {

            // Nothing changes when the chosen card is already active. Otherwise the active card is
            // unfocused first.
            if (getActiveModule() != focusedModule) {

                pauseActiveModule();
                focusedModule.focus();
                this.focusModule = focusedModule;
            }
        }
    }

    /**
     * Adds modules for connected zones that don't have a Module created yet
     */
    private void addMissingZoneModules() {

        // Works only when ZoneModuleStore reports connected zones. It adds cards for store entries
        // that have no card object, for example after onResume removed stale ones.
        if (moduleData.getConnectedZoneCount() > 0) {

            FragmentActivity activity = getActivity();
            AbstractSpeakerModule module;

            for (int i = 0; i < 4; i++) {

                ZoneId zoneId = deviceManager.getZone(i);
                String zoneModuleId = ZoneModuleStore.getModuleId(zoneId);

                // The activity is required because the card is built from it. Without one, the
                // store entry stays card-less until a later call.
                if (moduleData.hasModule(zoneModuleId) && !moduleMap.containsKey(zoneModuleId) && activity != null) {

                    new StringBuilder().append("Adding ZoneModule for Zone: ").append(zoneId);

                    ZoneModule zoneModule = addZoneModule(activity, zoneId, false);

                    moduleMap.put(zoneModule.getId(), zoneModule);

                    // Each added card takes focus, so with several missing zones the last slot
                    // added ends up focused.
                    pauseActiveModule();
                    zoneModule.focus();
                    focusModule = zoneModule;

                    // The scroll to the bottom happens only when no session card exists below the
                    // zone cards.
                    boolean sessionModuleFound = false;
                    for (Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator(); iter.hasNext(); ) {

                        module = iter.next();

                        if (module instanceof SessionModule) {

                            sessionModuleFound = true;
                            break;
                        }
                    }

                    if (!sessionModuleFound) {

                        scrollToBottomLater();
                    }
                }
            }
        }
    }

    // take focus from the active module, other modules are left as they are
    private void pauseActiveModule() {

        AbstractSpeakerModule activeModule = getActiveModule();
        if (activeModule != null) {
            activeModule.unfocus();
        }
    }

    // update the state of all modules except the given one
    private void pauseOtherModules(AbstractSpeakerModule exclude) {

        AbstractSpeakerModule module = null;
        for (Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator(); iter.hasNext(); ) {
            module = iter.next();

            // Uses equals rather than identity to skip the excluded card.
            if (!module.equals(exclude)) {
                module.updateState();
            }
        }
    }

    // makes the zone the current one and tells the activity about it
    private void setFocusedZone(ZoneId zone) {

        deviceManager.setCurrentZone(zone);

        // Only hosts that are GarraBexAppCompatActivity are told about the viewed zone. Others
        // just get the device manager update.
        FragmentActivity activity = getActivity();
        if (activity instanceof GarraBexAppCompatActivity) {
            ((GarraBexAppCompatActivity) activity).setCurrentlyViewedZone(zone);
        }
    }

    private void scrollToBottom() {
        moduleScroll.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToBottomLater() {

        // Skipped once the view is gone, since moduleScroll belongs to the view.
        if (getView() != null && moduleScroll != null) {

            // Delayed by 500 ms before scrolling the holder to its end.
            moduleScroll.postDelayed(
                    () -> scrollToBottom(), 500);
        }
    }

    /**
     * Returns the number of active zones, whether or not a card was added for them. Example: zones
     * 0 and 2 are active and zone 0 already has a store entry, so only zone 2 gets a started card
     * and the result is 2.
     */
    public int addActiveZoneModules() {

        int totalActiveZones = 0;
        for (int x = 0; x < 4; x++) {

            ZoneId zone = deviceManager.getZone(x);

            // A card is added only for an active zone with no store entry. The added card is
            // started, so it resumes, refreshes the others and scrolls into view.
            if (speakerController.isZoneActive(zone)) {

                totalActiveZones++;
                if (!moduleData.hasModule(ZoneModuleStore.getModuleId(zone))) {

                    FragmentActivity activity = getActivity();
                    if (activity != null) {

                        addZoneModule(activity, zone, true);
                    }
                }
            }
        }

        return totalActiveZones;
    }

    /**
     * Adds a module for the first zone without one, or shows the max zones dialog if every zone has one.
     */
    private void addFirstEmptyZoneModule() {

        // Example: zones 0 and 1 have store entries, so a card for zone 2 is added and the method
        // returns. Without an activity nothing is added and no dialog appears.
        int zone = 0;
        while (zone < 4) {

            ZoneId zoneID = deviceManager.getZone(zone);
            if (moduleData.hasModule(ZoneModuleStore.getModuleId(zoneID))) {

                zone++;
                continue;
            }

            FragmentActivity activity = getActivity();
            if (activity != null) {

                addZoneModule(activity, zoneID, true);
            }
            return;
        }

        // Reached only when all four slots already have store entries.
        showMaxZonesDialog();
    }

    /**
     * Shows a toast and returns true when there is no network connection.
     */
    private boolean isOfflineBlocked() {
        // The toast uses the application context, so it does not depend on the activity staying
        // alive.
        boolean connected = speakerController.isNetworkConnected();
        boolean blocked = false;

        if (!connected) {

            Context context = getActivity();
            if (context != null) {

                Toast.makeText(context.getApplicationContext(), StringResourceIds.noNetworkMessage, Toast.LENGTH_SHORT).show();
            }
            blocked = true;
        }

        return blocked;
    }

    /**
     * Shows a toast and returns true when the settings are locked.
     */
    private boolean showSettingsBlockedToast() {
        // Locked settings show a toast and tell the caller to stop, so the settings screen is not
        // opened.
        boolean locked = deviceManager.isSettingsLocked();
        boolean blocked = false;

        if (locked) {

            Context context = getActivity();
            if (context != null) {

                Toast.makeText(context.getApplicationContext(), StringResourceIds.settingsBlockedMessage, Toast.LENGTH_SHORT).show();
            }
            blocked = true;
        }

        return blocked;
    }

    private void showEditSessionsDialog() {
        // hide old one if necessary
        if (editSessionsDialog != null) {
            // The previous dialog is dismissed first, so at most one instance of each dialog is
            // tracked and restored.
            editSessionsDialog.dismiss(); // hide old dialog
            editSessionsDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Built with the explicit dialog theme, like the more-speakers dialog. The other
            // dialogs use createDialogBuilder.
            AlertDialog.Builder builder = DialogHelper.createDialog(activity, StyleIds.dialogTheme);

            builder.setTitle(StringResourceIds.editSessionsTitle);
            builder.setMessage(StringResourceIds.editSessionsMessage);
            builder.setCancelable(true);
            // Consumes the first press of the search key, so that key cannot act on the screen
            // behind the dialog. Repeats and other keys follow the default handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH &&
                            event.getRepeatCount() == 0);
                }
            });

            // A null listener means OK only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            editSessionsDialog = builder.create();
            editSessionsDialog.show();
        }
    }

    private void showMaxZonesDialog() {
        // hide old one if necessary
        if (maxZonesDialog != null) {
            maxZonesDialog.dismiss(); // hide old dialog
            maxZonesDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The OK listener below is empty, so OK only dismisses. The field still refers to the
            // dismissed dialog, and onSaveInstanceState then records false.
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.maxZonesTitle);
            builder.setMessage(StringResourceIds.maxZonesMessage);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH &&
                            event.getRepeatCount() == 0);
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            maxZonesDialog = builder.create();
            maxZonesDialog.show();
        }
    }

    private void showTransferFailedDialog() {
        // hide old one if necessary
        if (transferFailedDialog != null) {
            transferFailedDialog.dismiss(); // hide old dialog
            transferFailedDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Content and buttons come from PlaybackDialogs; the click listener passed in does
            // nothing.
            transferFailedDialog = PlaybackDialogs.createPromptDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            transferFailedDialog.show();
        }
    }

    private void showMusicServiceInUseDialog() {
        // hide old one if necessary
        if (musicServiceDialog != null) {
            musicServiceDialog.dismiss(); // hide old dialog
            musicServiceDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shown when a module reports its source deselected, and cleared early by
            // dismissMusicServiceDialog.
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.musicServiceInUseTitle);
            builder.setMessage(StringResourceIds.musicServiceInUseMessage);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH &&
                            event.getRepeatCount() == 0);
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            musicServiceDialog = builder.create();
            musicServiceDialog.show();
        }
    }

    private void showOpenModuleWarningDialog() {
        // hide old one if necessary
        if (openModuleWarningDialog != null) {
            openModuleWarningDialog.dismiss(); // hide old dialog
            openModuleWarningDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shown from the add-zone menu when a zone has a store entry but is not active.
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.openModuleWarningTitle);
            builder.setMessage(StringResourceIds.openModuleWarningMessage);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH &&
                            event.getRepeatCount() == 0);
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            openModuleWarningDialog = builder.create();
            openModuleWarningDialog.show();
        }
    }

    private void showRadioUnavailableDialog() {
        // hide old one if necessary
        if (radioUnavailableDialog != null) {
            radioUnavailableDialog.dismiss(); // hide old dialog
            radioUnavailableDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shown by onSourceSelected when the zone's primary device supports neither the radio
            // nor the podcast source.
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.radioUnavailableTitle);
            builder.setMessage(StringResourceIds.radioUnavailableMessage);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH &&
                            event.getRepeatCount() == 0);
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            radioUnavailableDialog = builder.create();
            radioUnavailableDialog.show();
        }
    }

    /**
     * Shows "More Speakers Required" dialog
     */
    private void showMoreSpeakersDialog() {
        // hide old one if necessary
        if (moreSpeakersDialog != null) {
            moreSpeakersDialog.dismiss(); // hide old dialog
            moreSpeakersDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Themed builder. It is restored after recreation when its saved flag was set.
            AlertDialog.Builder builder = DialogHelper.createDialog(activity, StyleIds.dialogTheme);

            builder.setTitle(StringResourceIds.moreSpeakersTitle);
            builder.setMessage(StringResourceIds.moreSpeakersMessage);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH &&
                            event.getRepeatCount() == 0);
                }
            });

            builder.setPositiveButton(android.R.string.ok, null);
            moreSpeakersDialog = builder.create();
            moreSpeakersDialog.show();
        }
    }

    /*
     * Adds a session module, restoring its color and state from saved module info if present
     */
    private SessionModule addSessionModuleFromInfo(PlaybackState session, Activity activity) {

        // Three cases. Saved info restores the old color and state. Otherwise a new color is
        // allocated, except for the session type handled by its own launcher, which gets a null
        // color.
        ModuleInfo info = savedModuleInfo.get(session.getName());
        Integer colorPosition;
        Bundle extras;
        if (info != null) {

            colorPosition = info.colorPosition;
            extras = info.extras;
        } else if (session.getSessionType() != SessionType.GARRABEX_SPOTIFY_SESSION) {

            // Allocated through the current activity, so each new session without saved info takes
            // a fresh slot.
            colorPosition = SessionModule.allocateColor(getActivity());
            extras = null;
        } else {

            extras = null;
            colorPosition = null;
        }
        return addSessionModule(session, colorPosition, activity, extras);
    }

    private SessionModule addSessionModule(PlaybackState session, Integer colorPosition, Activity activity, Bundle extras) {

        // Appended and not started, so it resumes without scrolling or pausing the others. The
        // session is recorded in knownSessions after the card is in moduleMap.
        SessionModule module = new SessionModule(activity, moduleHolder, this, session, colorPosition, extras);
        addModule(module, false);
        knownSessions.put(session.getName(), session);

        new StringBuilder().append("Session Module added for [").append(module.getId()).append("], info [")
                .append(session).append("]");

        return module;
    }

    /*
     * Adds a session module for a redistribution zone that is being edited
     */
    private SessionModule addRedistSessionModule(String moduleId, SessionModule.RedistributionState state, Bundle extras, Integer colorPosition, Activity activity) {

        // A started card: it resumes, makes the others refresh and scrolls into view. It is not
        // added to knownSessions here.
        SessionModule module = new SessionModule(activity, moduleHolder, this, moduleId, state, extras, colorPosition);
        addModule(module, true);

        new StringBuilder().append("Session Module added for redistribution zone [").append(module.getId()).append("]");

        return module;
    }

    /*
     * Focuses the module whose id was saved before the view was recreated
     */
    private void restoreFocusModule() {

        // Needs both a pending id and a created moduleMap. The lookup overwrites focusModule even
        // when the id is missing, leaving it null.
        if (focusSessionIdPending != null && moduleMap != null) {

            focusModule = moduleMap.get(focusSessionIdPending);

            if (focusModule != null) {

                if (focusModule != getActiveModule()) {

                    pauseActiveModule();
                }

                // The active card is unfocused first only if it is a different card.
                focusModule.focus();
            }
        }
    }

    private void clearDiscoveryFailure() {
        // Marks no discovery step as pending, cancels both scheduled runnables and dismisses the
        // no-speakers dialog. The next onResume may then start a new chain.
        discoveryPending = false;
        mainHandler.removeCallbacks(restartSearchRunnable);
        mainHandler.removeCallbacks(failureRunnable);

        if (noSpeakersDialog != null) {
            noSpeakersDialog.dismiss();
            noSpeakersDialog = null;
        }
    }

    public void restorePresetTask() {

        SessionPlaybackTask task = pendingPresetTask;
        if (task != null) {
            // Clears the task's paused flag, so its polling loop continues. The static task may
            // have been started by an earlier instance.
            task.resumeFlag();
        }
    }

    public void clearPresetRequest() {

        // presetUnpair is left as it is, so a retry that set it false still takes the notification
        // path.
        presetCallback = null;
        presetDeviceList = null;
        presetPrimaryDevice = null;
        presetZone = null;
        presetPreset = null;
    }

    @Override
    public LoaderManager getModuleLoaderManager() {
        return getLoaderManager();
    }

    @Override
    public void showTakenOver(String moduleId) {

        // A zone card reports its own zone. A session card reports REDISTRIBUTION_ZONE, because it
        // has no zone slot. Unknown ids send nothing.
        AbstractSpeakerModule module = moduleMap.get(moduleId);
        ZoneId zone;
        if (module instanceof ZoneModule) {

            zone = ((ZoneModule) module).getZoneId();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.primary_device_taken_over");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.primary_device_taken_over", zone);
            localBroadcastManager.sendBroadcast(intent);
        } else if (module instanceof SessionModule) {

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.primary_device_taken_over");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.primary_device_taken_over", ZoneId.REDISTRIBUTION_ZONE);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrimaryDevicePoweredOff(String moduleId) {

        // Only zone cards report power-off. Session card ids are ignored.
        AbstractSpeakerModule module = moduleMap.get(moduleId);
        ZoneId zone;
        if (module instanceof ZoneModule) {

            zone = ((ZoneModule) module).getZoneId();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.primary_device_power_off");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.primary_device_power_off", zone);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrimaryRemoteClosed(String moduleId) {

        // Zone cards only, like the power-off report.
        AbstractSpeakerModule module = moduleMap.get(moduleId);
        ZoneId zone;
        if (module instanceof ZoneModule) {

            zone = ((ZoneModule) module).getZoneId();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.primary_device_remote_closed");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.primary_device_remote_closed", zone);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onRemoteClosedFocus(String moduleId) {

        // Makes the zone current and, if it changed or a session held the notification, moves the
        // notification to it, as refreshModule does.
        AbstractSpeakerModule module = moduleMap.get(moduleId);
        if (module instanceof ZoneModule) {

            ZoneModule zoneModule = (ZoneModule) module;
            ZoneId oldZoneId = deviceManager.getCurrentZone();
            ZoneId newZoneId = zoneModule.getZoneId();

            setFocusedZone(newZoneId);
            if (oldZoneId != newZoneId || playbackManager.getNotificationSession() != null) {

                playbackManager.setNotificationZone(newZoneId);
            }

            // While playing or paused the current source is used. Otherwise the last source, with
            // NO_MUSIC_SOURCE treated as no source.
            MediaSource source = null;
            if (playbackManager.isPlaying(newZoneId) || playbackManager.isPaused(newZoneId)) {

                source = playbackManager.getSource(newZoneId);
            } else {

                source = playbackManager.getLastSource(newZoneId);
                if (source == null || source == MediaSource.NO_MUSIC_SOURCE) {
                    source = null;
                }
            }

            // The now-playing screen opens only for a zone that is playing or paused and has a
            // source.
            if (source != null && (playbackManager.isPlaying(newZoneId) || playbackManager.isPaused(newZoneId))) {

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_now_playing");
                intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_now_playing", source);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onPrimaryDeviceSourceSwitch(String moduleId) {

        // Zone cards only; the zone travels as the extra.
        AbstractSpeakerModule module = moduleMap.get(moduleId);
        ZoneId zone;
        if (module instanceof ZoneModule) {

            zone = ((ZoneModule) module).getZoneId();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.primary_device_source_switch");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.primary_device_source_switch", zone);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void showCommunicationLost(String moduleId) {

        // Same split as showTakenOver: a session card reports REDISTRIBUTION_ZONE.
        AbstractSpeakerModule module = moduleMap.get(moduleId);
        ZoneId zone;
        if (module instanceof ZoneModule) {

            zone = ((ZoneModule) module).getZoneId();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.communication_lost");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.communication_lost", zone);
            localBroadcastManager.sendBroadcast(intent);
        } else if (module instanceof SessionModule) {

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.action.communication_lost");
            intent.putExtra("com.solrovia.garrabex.speaker.extra.communication_lost", ZoneId.REDISTRIBUTION_ZONE);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        new StringBuilder().append(this).append(" - onAttach() called");

        // Must be set here, because onCreate registers sessionReceiver with it, and the fragment
        // lifecycle calls onAttach before onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new StringBuilder().append(this).append(" - onCreate() called");

        // Application-wide singletons shared with the cards and other screens. Their state
        // outlives this fragment.
        moduleData = ZoneModuleStore.getInstance();

        deviceManager = ApplicationSingleton.getInstance();

        speakerController = GarraBexController.getInstance();
        playbackManager = PlayerFacade.getInstance();
        // Built from the context at onCreate time; used for the critical listening dialog.
        playbackHelper = new SpeakerDialogs(getContext());

        // creates repository to hold modules
        moduleMap = new HashMap<>();

        // register to intents as soon as we can.
        IntentFilter filter = new IntentFilter();
        // These actions are handled by sessionReceiver, which stays registered from onCreate to
        // onDestroy, across view rebuilds and pauses.
        filter.addAction("com.solrovia.garrabex.speaker.remove_connect_speaker_screen_intent_action");
        filter.addAction("com.solrovia.garrabex.speaker.add_zone_module_intent_action");
        filter.addAction("com.solrovia.garrabex.preset.start_preset_playback_service");
        filter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_shown");
        filter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_cancelled");
        filter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_complete");
        filter.addAction("com.solrovia.garrabex.sling_succes_scroll_to_bottom");
        filter.addAction("com.solrovia.garrabex.extra.zone_volume_panel_expanded");
        filter.addAction("com.solrovia.garrabex.extra.zone_volume_panel_collapsed");
        filter.addAction("com.solrovia.garrabex.update_focus_module");
        filter.addAction("com.solrovia.garrabex.preset.ui.close_zone");

        // While not resumed, every intent is queued. onResume re-broadcasts the queue, and by then
        // resumed is true, so each intent arrives here again and is handled.
        sessionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // intents received while not resumed are processed in onResume()
                if (!resumed) {

                    // The same Intent object is kept and later sent again unchanged.
                    pendingIntents.add(intent);
                    return;
                }

                String action = intent.getAction();
                // Actions are matched as plain strings. An action registered but not listed falls
                // to the default and is ignored.
                switch (action) {
                    case "com.solrovia.garrabex.update_focus_module":

                        // Recomputes focus from the player's notification target.
                        focusActiveModule();
                        break;
                    case "com.solrovia.garrabex.extra.zone_volume_panel_expanded":
                        // An expanded volume panel pauses every card, and the collapsed action
                        // resumes them all. The two are not counted, so two expands followed by
                        // one collapse still resume everything.
                        pauseModules();
                        break;
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_shown": {

                        // The login dialog actions drive the static preset task: shown pauses its
                        // loop, complete resumes it, cancelled cancels it and reports a failed
                        // transfer.
                        pausePresetTask();
                        break;
                    }
                    case "com.solrovia.garrabex.speaker.remove_connect_speaker_screen_intent_action": {

                        // With line-in enabled and a redistribution session present, stale zone
                        // cards are removed. If none was removed, checkLineInModule asks
                        // onEntriesUpdated to run the check once more.
                        if (deviceManager.isLineInEnabled() && lineInSessionExists()) {
                            boolean removed = removeStaleZoneModules();
                            checkLineInModule = !removed;
                        }

                        break;
                    }
                    case "com.solrovia.garrabex.sling_succes_scroll_to_bottom":
                        scrollToBottomLater();
                        break;
                    case "com.solrovia.garrabex.preset.ui.close_zone": {

                        // The zone is closed on the controller and stopped in the player before
                        // its card is removed. selectZone with true also dismisses the activity's
                        // panels.
                        ZoneId zone = (ZoneId) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_zone_enum");

                        String moduleId = ZoneModuleStore.getModuleId(zone);

                        GarraBexController.getInstance().closeZone(zone);
                        PlayerFacade.getInstance().stopZone(zone);

                        selectZone(moduleId, true);
                        break;
                    }
                    case "com.solrovia.garrabex.preset.start_preset_playback_service": {

                        // All preset extras are read as Serializable; a missing extra gives null.
                        // The unpair flag defaults to false.
                        ServiceAuthenticator musicService = (ServiceAuthenticator) intent.
                                getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_callback");

                        ArrayList deviceList = (ArrayList) intent.
                                getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_device_list");

                        DeviceGroup primaryDevice = (DeviceGroup) intent.
                                getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_primary_device");

                        ZoneId zone = (ZoneId) intent.
                                getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone");

                        Preset preset = (Preset) intent.
                                getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset");

                        boolean unpair = intent.
                                getBooleanExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_unpair",
                                        false);

                        startPresetPlaybackFlow(musicService, deviceList, primaryDevice, zone, preset, unpair);

                        break;
                    }
                    case "com.solrovia.garrabex.extra.zone_volume_panel_collapsed":
                        resumeModules();
                        break;
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_complete": {

                        restorePresetTask();
                        break;
                    }
                    case "com.solrovia.garrabex.speaker.add_zone_module_intent_action": {

                        // Acts only when no zone card exists in moduleMap, so an existing zone
                        // card is never duplicated.
                        if (!zoneModuleExists()) { // only add zone module when none of them exists

                            boolean addZoneModuleIfRemoteExists = intent.getBooleanExtra("com.solrovia.garrabex.speaker.add_zone_module_if_remote_exists_intent_extra", false);

                            new StringBuilder().append("ADD_ZONE_MODULE_INTENT_ACTION - addZoneModuleIfRemoteExists - ")
                                    .append(addZoneModuleIfRemoteExists);

                            // if addZoneModuleIfRemoteExists is true, we add the module, no matter what.
                            // if the flag is false, check if there is a remote session.
                            boolean addZone = false;
                            // The sender's flag forces the add. Otherwise the add happens only
                            // when every non-ignored known session is external source, or none is
                            // known. Example: flag false and only an external-source session gives
                            // remoteVolumeSessionExists false, so the zone card is added.
                            if (addZoneModuleIfRemoteExists || !remoteVolumeSessionExists()) {

                                addZone = true;
                            }

                            new StringBuilder().append("ADD_ZONE_MODULE_INTENT_ACTION - addZone - ").append(addZone);

                            if (addZone) {

                                // Picks the first zone slot without a store entry, or shows the
                                // max-zones dialog.
                                addFirstEmptyZoneModule();
                            }
                        }

                        break;
                    }
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_cancelled": {

                        // The task is cancelled and the static reference dropped before the
                        // failure dialog is shown.
                        cancelPresetTask();
                        showTransferFailedDialog();
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // Paired with the unregister in onDestroy.
        localBroadcastManager.registerReceiver(sessionReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment's options menu, built in onCreateOptionsMenu.
        setHasOptionsMenu(true);

        new StringBuilder().append(this).append(" - onActivityCreated() called");

        // Only a recreated fragment has a bundle. restoreModuleState replays card, panel, list and
        // dialog state from it.
        if (savedInstanceState != null) // restore bundle
        {
            restoreModuleState(savedInstanceState);    // restore current module state
        }
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view from getModuleLayoutResId. The lookups below expect those
        // ids in that layout.
        View view = super.createContentView2(context, container, savedInstanceState);
        moduleScroll = (ScrollView) view.findViewById(ViewIds.moduleScrollId);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(ViewIds.coordinatorLayoutId);
        moduleHolder = (LinearLayout) view.findViewById(ViewIds.moduleHolderId);
        scrollTopButton = (ImageButton) view.findViewById(ViewIds.addSpeakerButtonId);
        zoneLayout = (RelativeLayout) view.findViewById(ViewIds.zoneLayoutId);
        batteryLayout = (RelativeLayout) view.findViewById(ViewIds.batteryLayoutId);
        TextView batteryText = (TextView) view.findViewById(ViewIds.batteryTextId);
        View batteryCloseButton = (ImageButton) view.findViewById(ViewIds.batteryCloseButtonId);

        // Removed again in onDestroy.
        speakerController.addZoneEventListener(this);

        ZoneId currentZone = deviceManager.getCurrentZone();
        // The scroll-to-top listener is added only on the very first creation, without saved
        // state. It is used only when the current zone is ZONE_0; any other zone sets
        // scrollOnLayout.
        scrollOnLayout = false;
        if (savedInstanceState == null && !viewCreated) {
            if (currentZone == ZoneId.ZONE_0) {
                // scroll to the top once the modules are laid out
                moduleScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on the first layout pass, then removes itself so later layouts do
                        // not jump back to the top.
                        moduleScroll.fullScroll(View.FOCUS_UP);
                        moduleScroll.scrollTo(0, 0);
                        moduleScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            } else {
                scrollOnLayout = true;
            }
        }

        FragmentActivity activity = getActivity();
        // Action bar shows the home icon and title but no up arrow; home is not clickable.
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setDisplayShowHomeEnabled(true);
                bar.setDisplayHomeAsUpEnabled(false);
                bar.setHomeButtonEnabled(false);
                bar.setIcon(DrawableIds.actionBarIcon);
                bar.setTitle(StringResourceIds.actionBarTitle);
            }
        }

        // Closing hides the battery banner only until the next onResume, which recomputes its
        // visibility.
        batteryCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batteryLayout.setVisibility(View.GONE);
            }
        });

        // The message is formatted with the app's label, and the last 8 characters of the result
        // become the settings link.
        String message = String.format(getString(StringResourceIds.batteryOptimizationMessage),
                getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString());
        SpannableString spannable = new SpannableString(message);
        ClickableSpan settingsSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                openBatteryOptimizationSettings();
            }
        };
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
            }
        }, message.length(), message.length(), 33);
        // the last 8 characters link to the battery optimization settings
        spannable.setSpan(settingsSpan, message.length() - 8, message.length(), 33);
        spannable.setSpan(new ForegroundColorSpan(-16777216), message.length() - 8, message.length(), 33);
        batteryText.setText(spannable);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        batteryText.setMovementMethod(LinkMovementMethod.getInstance());

        // Opens the add-speaker flow; the cast requires the host to be MainActivity.
        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openAddSpeaker();
                }
            }
        });

        // Card views are added only after addModuleView put the card in moduleMap, so the listener
        // sees the new card in the map.
        moduleHolder.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                int childCount = moduleHolder.getChildCount();
                new StringBuilder().append("mModuleHolder - onChildViewAdded: ").append(childCount);
                // Any zone card or playing/paused session hides the button. An idle session shows
                // it only when it is the sole card. With several idle session cards the button
                // keeps its earlier state.
                if (childCount > 0) {
                    for (AbstractSpeakerModule module : moduleMap.values()) {
                        if (module instanceof SessionModule) {
                            SessionModule sessionModule = (SessionModule) module;
                            PlaybackState session = knownSessions.get(sessionModule.getId());
                            if (session != null && (session.getStatus() == PlaybackState.PlaybackStatus.PLAYING
                                    || session.getStatus() == PlaybackState.PlaybackStatus.PAUSED)) {
                                scrollTopButton.setVisibility(View.GONE);
                                continue;
                            }
                            if (moduleMap.size() == 1) {
                                scrollTopButton.setVisibility(View.VISIBLE);
                            }
                            continue;
                        }
                        scrollTopButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // The button returns when the holder is empty or moduleMap is empty.
                int childCount = moduleHolder.getChildCount();
                new StringBuilder().append("mModuleHolder - onChildViewRemoved: ").append(childCount);
                if (childCount == 0 || moduleMap.size() == 0) {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Every zone with a store entry or an active zone gets a fresh card for this view,
        // replacing any old card object under the same id.
        int numberOfActiveZones = 0;
        for (int i = 0; i < 4; i++) {
            ZoneId zone = deviceManager.getZone(i);
            if ((moduleData.hasModule(ZoneModuleStore.getModuleId(zone)) || speakerController.isZoneActive(zone)) && activity != null) {
                new StringBuilder().append("Adding ZoneModule for Zone: ").append(zone);
                ZoneModule zoneModule = addZoneModule(activity, zone, false);
                String moduleId = zoneModule.getId();
                // The store's focus flag picks the focused zone. Later zone slots that are also in
                // focus take focus from earlier ones.
                if (moduleData.isInFocus(moduleId) && getActiveModule() != zoneModule && focusModule != zoneModule) {
                    pauseActiveModule();
                    zoneModule.focus();
                    focusModule = zoneModule;
                }
                numberOfActiveZones++;
            }
        }
        new StringBuilder().append("numberOfActiveZones: ").append(numberOfActiveZones);
        // Later view rebuilds skip the scroll-to-top setup above.
        viewCreated = true;

        // No saved state, but moduleMap may still hold cards from the previous view, because the
        // map survives onDestroyView.
        if (savedInstanceState == null) {
            if (moduleMap.size() > 0) {
                // keep the info of session modules that are not being edited, they are recreated once the sessions arrive
                for (String sessionId : knownSessions.keySet()) {
                    // Ignored sessions keep their old card object in moduleMap.
                    if (remoteSessionIgnoreList.contains(sessionId)) {
                        continue;
                    }
                    // Ids in knownSessions are expected to map to session cards, hence the cast.
                    SessionModule module = (SessionModule) moduleMap.get(sessionId);
                    // Non-editing session cards leave the map, and their color and state go to
                    // savedModuleInfo. addSessionModuleFromInfo rebuilds them when the session is
                    // reported again.
                    if (module != null && !module.isEditing()) {
                        moduleMap.remove(sessionId);
                        Bundle moduleState = new Bundle();
                        module.saveState(moduleState);
                        savedModuleInfo.put(sessionId, new ModuleInfo(sessionId, module.getColorSlot(), moduleState));
                    }
                }
                // Copies the values, because addRedistSessionModule puts a new card under the same
                // id while this loop runs.
                for (AbstractSpeakerModule module : new ArrayList<>(moduleMap.values())) {
                    if (module instanceof SessionModule) {
                        SessionModule sessionModule = (SessionModule) module;
                        // Edited cards are rebuilt at once from their own saved state, since their
                        // session list may not report them.
                        if (sessionModule.isEditing()) {
                            Bundle moduleState = new Bundle();
                            module.saveState(moduleState);
                            addRedistSessionModule(sessionModule.getId(), sessionModule.getRedistributionState(), moduleState,
                                    sessionModule.getColorSlot(), activity);
                        }
                    }
                }
            }
        } else {
            // The session info list is written only when non-empty, so null here means no session
            // cards were saved.
            List parcelableArrayList = savedInstanceState.getParcelableArrayList("session_module_info");
            if (parcelableArrayList != null) {
                List<RedistModuleInfo> redistModules = new ArrayList<>();
                for (ModuleInfo info : (List<ModuleInfo>) parcelableArrayList) {
                    // Edited cards are collected and rebuilt after the loop. The others only seed
                    // savedModuleInfo for when their sessions arrive.
                    if (info instanceof RedistModuleInfo) {
                        redistModules.add((RedistModuleInfo) info);
                        continue;
                    }
                    if (info != null) {
                        savedModuleInfo.put(info.id, info);
                    }
                }
                for (RedistModuleInfo info : redistModules) {
                    // onSaveInstanceState stored each edited card's state both in its info and as
                    // a Bundle under its id; the id bundle is used here.
                    Bundle moduleState = savedInstanceState.getBundle(info.id);
                    addRedistSessionModule(info.id, info.redistributionState, moduleState, info.colorPosition, activity);
                }
            }
        }

        // Starts empty so the next refreshRemoteSessions builds it fresh. Until then no session is
        // known.
        knownSessions = new TreeMap<>();
        moduleHolder.invalidate();

        // The saved focus id is applied once the cards exist.
        if (savedInstanceState != null) {
            focusSessionIdPending = savedInstanceState.getString("focus_session_module_info");
            restoreFocusModule();
        }

        return view;
    }

    @Override
    public void onPause() {
        // Set before super.onPause so broadcasts arriving during the pause are queued.
        resumed = false;
        super.onPause();

        // Session callbacks stop while paused. refreshRemoteSessions in onResume registers again.
        speakerController.removeEntryListener(this);

        new StringBuilder().append(this).append(" - onPause() called");
        pauseModules();

        // The notification receiver only runs while resumed, matching its register call in
        // onResume.
        localBroadcastManager.unregisterReceiver(sessionModuleReceiver);
    }

    @Override
    public void onResume() {

        // Set before super.onResume; pending intents replayed later in this method are handled
        // immediately.
        resumed = true;
        super.onResume();

        // Clears the saved-state mark, so onReady may refocus again.
        stateSaved = false;

        // Visibility follows the permission check on every resume, which also undoes the close
        // button.
        if (isBatteryOptimizationVisible()) {
            batteryLayout.setVisibility(View.VISIBLE);
        } else {
            batteryLayout.setVisibility(View.GONE);
        }

        // Only the brand check inside sends the separator broadcast.
        updateActionBarSeparator();
        resetBackgroundTaskState();

        // The status bar color is reapplied on each resume.
        setStatusBarColor(getActivity(), ColorIds.statusBar);

        // restore all remote volume and redist/multiroom sessions
        refreshRemoteSessions();

        // restore zone modules
        addActiveZoneModules();

        // A pending focus from saved state is applied after sessions and zones were restored, so
        // its card can be found, and is then dropped.
        if (focusSessionIdPending != null) {
            restoreFocusModule();
            focusSessionIdPending = null;
        }

        // No known devices and no dialog showing starts the discovery chain: restartSearchRunnable
        // runs after restartSearchDelay. clearDiscoveryFailure first cancels any chain left over.
        List devices = speakerController.getDeviceList();
        int devicesCount = devices != null ? devices.size() : 0;

        if (devicesCount == 0 && noSpeakersDialog == null) {
            clearDiscoveryFailure();
            discoveryPending = true;
            mainHandler.postDelayed(restartSearchRunnable, restartSearchDelay);
        }

        // remove zone modules that are neither in the module data nor have zone devices
        ArrayList<AbstractSpeakerModule> moduleArrayList = new ArrayList<>(moduleMap.values());
        AbstractSpeakerModule module = null;
        // Iterates a copy because removeModule changes moduleMap.
        for (Iterator<AbstractSpeakerModule> iter = moduleArrayList.iterator(); iter.hasNext(); ) {
            module = iter.next();

            if (module instanceof ZoneModule) {
                ZoneModule zoneModule = (ZoneModule) module;

                String savedModuleID = zoneModule.getId();

                // A zone card is removed only if the store lost its entry and the controller has
                // no devices for the zone.
                if (!moduleData.hasModule(savedModuleID)) {

                    if (speakerController.getZoneDevices(zoneModule.getZoneId()) == null) {

                        DebugLogger.logException(new Throwable("Removing " + savedModuleID + " from mHashOfGarraBexModule because ModuleData was missing"));

                        new StringBuilder().append(this).append(" removing ").append(savedModuleID)
                                .append(" from mHashOfGarraBexModule");
                        removeModule(savedModuleID);
                    }
                }
            }

        }

        // in case we need to redo the add based off module data map
        addMissingZoneModules();

        new StringBuilder().append(this).append(" - onResume() called");
        // Fresh copy after the removals and additions above; every remaining card is resumed.
        moduleArrayList = new ArrayList<>(moduleMap.values());

        for (Iterator<AbstractSpeakerModule> iter = moduleArrayList.iterator(); iter.hasNext(); ) {
            module = iter.next();

            module.resume();
        }

        // With focus restore on, the last focused card is refocused, or focus is recomputed when
        // none was recorded. With it off, the active card just loses focus.
        if (deviceManager.isFocusRestoreEnabled()) {
            if (focusModule != null) {

                // Looked up by id, so the current card object is used even if the view rebuild
                // replaced the one recorded in focusModule.
                module = moduleMap.get(focusModule.getId());

                if (getActiveModule() != module) {

                    // A zone card is focused without unfocusing the active card first; a session
                    // card unfocuses it first.
                    if (module instanceof ZoneModule) {

                        ZoneModule zoneModule = (ZoneModule) module;

                        zoneModule.focus();
                        focusModule = zoneModule;
                    } else if (module instanceof SessionModule) {

                        if (module != getActiveModule()) {
                            pauseActiveModule();
                        }

                        SessionModule sessionModule = (SessionModule) module;

                        sessionModule.focus();
                        focusModule = sessionModule;
                    }
                }
            } else {
                focusActiveModule();
            }
        } else {
            pauseActiveModule();
        }

        /* Process intents that were received while the fragment was not resumed */
        for (Intent intent : pendingIntents) {

            // Each queued intent is sent again on the local bus, so sessionReceiver handles it now
            // that resumed is true.
            new StringBuilder().append(this).append("onResume() - Process pending intent [").append(intent).append("]");
            localBroadcastManager.sendBroadcast(intent);
        }
        // Cleared after the loop, so each queued intent is replayed once.
        pendingIntents.clear();

        // The notification update receiver is registered last, after focus has been settled.
        IntentFilter filter = new IntentFilter("com.solrovia.garrabex.sdk.player.notification_update_action");

        localBroadcastManager.registerReceiver(sessionModuleReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        new StringBuilder().append(this).append(" - onDestroyView() called");
        super.onDestroyView();
        // Marks state as saved, so onReady unfocuses instead of refocusing while the view is gone.
        stateSaved = true;
        // Cancels the discovery chain and dismisses the no-speakers dialog with the view.
        clearDiscoveryFailure();
        // Cards are destroyed with false but stay in moduleMap, so createContentView2 can carry
        // their state into the next view.
        destroyModules();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the registration in onCreate; skipped if onAttach never set the manager.
        LocalBroadcastManager manager = localBroadcastManager;
        if (manager != null) {
            manager.unregisterReceiver(sessionReceiver);
        }

        speakerController.removeZoneEventListener(this);

        FragmentActivity activity = getActivity();
        // Line-in playback is paused only when the activity itself is finishing, not on
        // configuration changes.
        if (activity != null && activity.isFinishing()) {
            pauseLineInModules();
        }

        // Runs again here after onDestroyView already did, so cards see destroy(false) twice when
        // the view was destroyed first.
        destroyModules();

        // Dismisses every tracked dialog except the no-speakers one, which clearDiscoveryFailure
        // already handled in onDestroyView.
        if (musicServiceDialog != null) {
            musicServiceDialog.dismiss();
            musicServiceDialog = null;
        }
        if (criticalListeningDialog != null) {
            criticalListeningDialog.dismiss();
            criticalListeningDialog = null;
        }
        if (radioUnavailableDialog != null) {
            radioUnavailableDialog.dismiss();
            radioUnavailableDialog = null;
        }
        if (maxZonesDialog != null) {
            maxZonesDialog.dismiss();
            maxZonesDialog = null;
        }
        if (openModuleWarningDialog != null) {
            openModuleWarningDialog.dismiss();
            openModuleWarningDialog = null;
        }
        if (transferFailedDialog != null) {
            transferFailedDialog.dismiss();
            transferFailedDialog = null;
        }
        if (editSessionsDialog != null) {
            editSessionsDialog.dismiss();
            editSessionsDialog = null;
        }
        if (moreSpeakersDialog != null) {
            moreSpeakersDialog.dismiss();
            moreSpeakersDialog = null;
        }
        if (redistStoppedDialog != null) {
            redistStoppedDialog.dismiss();
            redistStoppedDialog = null;
        }
        if (criticalListeningInfoDialog != null) {
            criticalListeningInfoDialog.dismiss();
            criticalListeningInfoDialog = null;
        }

        Context context = getContext();
        // The preset playback notification service is stopped when the fragment is destroyed.
        context.stopService(new Intent(context, StartPresetPlaybackNotificationService.class));
    }

    private void destroyModules() {
        // Session cards get cleanUp only when the activity is finishing; otherwise their sessions
        // are left for the next instance. Every card gets destroy(false), unlike removeModule's
        // destroy(true).
        for (AbstractSpeakerModule module : moduleMap.values()) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity.isFinishing() && module instanceof SessionModule) {
                ((SessionModule) module).cleanUp();
            }
            module.destroy(false);
        }
    }

    private boolean isBatteryOptimizationVisible() {
        // The banner shows exactly when the permission checker says the battery optimization
        // exemption is needed.
        return PermissionChecker.getInstance().needsBatteryOptimizationPermission();
    }

    public void openBatteryOptimizationSettings() {
        if (getContext() != null) {
            String packageName = getContext().getPackageName();
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // The request opens only if the app is not already exempt. The intent needs a package:
            // URI naming this app and a new-task flag.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(intent);
            }
        }
    }

    private void updateActionBarSeparator() {
        // Only under the brand check is the separator update broadcast.
        if (BrandConstants.brand == Brand.DTS) {
            Intent intent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            intent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", true);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Focuses the module of the current notification session or zone. If there is none, or its
     * module is missing, the next suitable module is focused.
     */
    protected void focusActiveModule() {

        AbstractSpeakerModule module = null;
        PlaybackState currentPlaybackSession = playbackManager.getNotificationSession();
        ZoneId activeZoneId = playbackManager.getNotificationZone();
        String moduleId = null;

        // The notification session takes priority over the notification zone when both are set.
        if (currentPlaybackSession != null) {

            moduleId = currentPlaybackSession.getName();
        } else if (activeZoneId != null) {

            moduleId = ZoneModuleStore.getModuleId(activeZoneId);
        }

        // With no notification target, or a target without a card, focus falls back to
        // focusNextModule.
        if (moduleId != null) {

            module = moduleMap.get(moduleId);

            if (module != null) {

                AbstractSpeakerModule activeModule = getActiveModule();
                // Case-insensitive like refreshModule. When the target is already active nothing
                // changes.
                if (activeModule == null || !activeModule.getId().equalsIgnoreCase(moduleId)) {

                    // Take focus from the focused module if nothing is active
                    if (getActiveModule() == null && focusModule != null && focusModule != module) {

                        // Nothing is active, so a stale focusModule pointing elsewhere is
                        // unfocused.
                        focusModule.unfocus();
                    }
                    // Example with nothing active: if focusModule is another card it was already
                    // unfocused and the target gets focus. If focusModule is the target or null,
                    // focusNextModule chooses; when it leaves a focusModule, that card is
                    // refocused and the method returns.
                    if (getActiveModule() != module) {
                        if (getActiveModule() == null) {

                            if (focusModule != null && focusModule != module) {

                                focusModule.unfocus();
                            } else {

                                // focusNextModule may set focusModule to a different card, so the
                                // focus call below can apply to that card rather than the
                                // notification target.
                                focusNextModule();

                                if (focusModule != null) {

                                    focusModule.focus();
                                    return;
                                }
                            }
                        } else {

                            // Another card is active, so it is unfocused before the target takes
                            // focus.
                            pauseActiveModule();
                        }

                        // Reached whenever the target was not already active and no early return
                        // happened; the target becomes focusModule.
                        module.focus();
                        focusModule = module;
                    }
                }
            } else {

                focusNextModule();
            }
        } else {

            focusNextModule();
        }
    }

    @Override
    public void onReady() {
        // Callback from the cards' host. Before state is saved it settles focus; afterwards it
        // only removes focus.
        if (!stateSaved) {
            focusActiveModule();
        } else {
            pauseActiveModule();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set first so an onReady arriving during or after saving does not refocus.
        stateSaved = true;
        // The active card is unfocused before the cards save their state.
        pauseActiveModule();

        // session modules are stored as module info, other modules save into the bundle directly
        AbstractSpeakerModule m = null;
        // Session cards are stored as ModuleInfo entries; every other card writes into outState
        // itself, so their keys must not collide.
        ArrayList<ModuleInfo> moduleInfo = new ArrayList<>();
        for (Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator(); iter.hasNext(); ) {
            m = iter.next();

            if (m instanceof SessionModule) {
                SessionModule sessionModule = (SessionModule) m;

                Integer color = sessionModule.getColorSlot();
                String id = sessionModule.getId();

                Bundle moduleData = new Bundle();
                sessionModule.saveState(moduleData);

                // An edited card needs its redistribution state and its own Bundle under its id to
                // be rebuilt immediately. Others are rebuilt when their session returns.
                if (sessionModule.isEditing()) {
                    moduleInfo.add(new RedistModuleInfo(id, color, sessionModule.getRedistributionState(), moduleData));
                    outState.putBundle(id, moduleData);
                } else {
                    moduleInfo.add(new ModuleInfo(id, color, moduleData));
                }
            } else {
                m.saveState(outState);
            }
        }

        // preserve the ignore+update lists
        outState.putStringArrayList("remote_session_ignore_list_key", remoteSessionIgnoreList);
        // Restored in restoreModuleState, which replaces both lists.
        outState.putStringArrayList("remote_session_update_pending_list_key", remoteSessionUpdatePending);

        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();

            // Panel data is saved only when addRemovePanel reports STATE_EXPANDED. A zone as the active
            // module saves no session id, which is how restoreModuleState tells the two cases
            // apart.
            if (activity.speakerController.getSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
                // Uses the active card, or focusModule when nothing is active. A zone card saves
                // only panel lists and the switch device.
                if ((getActiveModule() != null ? getActiveModule() : focusModule) instanceof ZoneModule) {

                    outState.putInt("com.solrovia.garrabex.add_remove_panel_state", activity.speakerController.getSheetState());
                    outState.putSerializable("com.solrovia.garrabex.add_remove_panel_linking_progress_devices", (Serializable) activity.speakerController.getPendingLinkList());
                    outState.putSerializable("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices", (Serializable) activity.speakerController.getUnlinkingList());
                    outState.putSerializable("com.solrovia.garrabex.add_remove_panel_clm_switch_device", activity.speakerController.getActiveDevice());
                } else {

                    // Same choice as above, written out: focusModule when it is the active card or
                    // nothing is active, else the active card. The cast assumes that card is a
                    // session card and that its session is non-null.
                    SessionModule smodule;
                    AbstractSpeakerModule mod = getActiveModule();
                    if (mod == focusModule) {

                        smodule = (SessionModule) focusModule;
                    } else if (getActiveModule() == null) {

                        smodule = (SessionModule) focusModule;
                    } else {

                        smodule = (SessionModule) getActiveModule();
                    }

                    outState.putInt("com.solrovia.garrabex.add_remove_panel_state", activity.speakerController.getSheetState());
                    outState.putSerializable("com.solrovia.garrabex.add_remove_panel_linking_progress_devices", (Serializable) activity.speakerController.getPendingLinkList());
                    outState.putSerializable("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices", (Serializable) activity.speakerController.getUnlinkingList());
                    outState.putSerializable("com.solrovia.garrabex.add_remove_panel_clm_switch_device", activity.speakerController.getActiveDevice());

                    // The session name is what marks the panel as a session panel in
                    // restoreModuleState.
                    outState.putSerializable("com.solrovia.garrabex.add_remove_panel_session_zone_id", smodule.getSession().getName());
                }
            }
        }

        // A dialog never created writes no flag, and restoreModuleState reads a missing flag as
        // false.
        if (musicServiceDialog != null) {
            outState.putBoolean("music_service_in_use_dialog", musicServiceDialog.isShowing());
        }

        if (maxZonesDialog != null) {
            outState.putBoolean("max_zones_dialog", maxZonesDialog.isShowing());
        }

        if (openModuleWarningDialog != null) {
            outState.putBoolean("open_module_warning_dialog", openModuleWarningDialog.isShowing());
        }

        if (moreSpeakersDialog != null) {
            outState.putBoolean("more_speakers_required_dialog", moreSpeakersDialog.isShowing());
        }

        if (editSessionsDialog != null) {
            outState.putBoolean("edit_existing_sessions_dialog", editSessionsDialog.isShowing());
        }

        if (redistStoppedDialog != null) {
            outState.putBoolean("redistribution_stopped_dialog", redistStoppedDialog.isShowing());
        }

        if (criticalListeningDialog != null) {
            outState.putBoolean("critical_listening_active_dialog", criticalListeningDialog.isShowing());
        }

        if (criticalListeningInfoDialog != null) {
            outState.putBoolean("critical_listening_information_dialog", criticalListeningInfoDialog.isShowing());
        }

        if (radioUnavailableDialog != null) {
            outState.putBoolean("internet_radio_not_available_dialog", radioUnavailableDialog.isShowing());
        }

        if (noSpeakersDialog != null) {
            outState.putBoolean("no_speakers_detected_dialog", noSpeakersDialog.isShowing());
        }

        if (transferFailedDialog != null) {
            outState.putBoolean("transfer_failed_dialog", transferFailedDialog.isShowing());
        }

        // Written only when non-empty, which is why createContentView2 checks for null.
        if (moduleInfo.size() > 0) {
            outState.putParcelableArrayList("session_module_info", moduleInfo);
        }

        // Saved by id, because card objects do not survive recreation; restoreFocusModule looks
        // the id up in the new moduleMap.
        if (focusModule != null) {
            outState.putString("focus_session_module_info", focusModule.getId());
        }

        // Saved with the other flags; restoreModuleState reads them back.
        outState.putSerializable("last_known_zone", lastKnownZone);

        outState.putBoolean("zone_module_checked_for_remote_session", zoneModuleChecked);
        outState.putBoolean("check_for_line_in_module_on_created", checkLineInModule);

        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();

            // The panel scope is saved whenever the volume panel is expanded. The session name is
            // added only when the focused card is a session card.
            if (activity.zoneVolumePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED) {

                if (focusModule instanceof SessionModule) {

                    SessionModule sm = (SessionModule) focusModule;
                    outState.putString("zone_volume_panel_session_zone_id", sm.getSession().getName());
                }

                outState.putSerializable("zone_volume_panel_speaker_list_state", activity.zoneVolumePanel.getScope());
            }
        }
    }

    @Override
    public void setPlaybackIndicatorVisible(boolean visible) {

        // The add-speaker button shows only when the holder has at most one child and the playback
        // indicator is hidden.
        int count = moduleHolder.getChildCount();
        if (count <= 1 && !visible) {
            scrollTopButton.setVisibility(View.VISIBLE);
        } else {
            scrollTopButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void closeView() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.action.close_activity");
        // Asks the activity to close the music service screen, whose name deviceManager looks up
        // for that service type.
        intent.putExtra("com.solrovia.garrabex.extra.close_activity", deviceManager.getMusicServiceActivityName(ApplicationSingleton.MusicServiceType.PANDORA));
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLayoutTapped() {
        // Same add-speaker entry as the button; the cast requires MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).openAddSpeaker();
        }
    }

    @Override
    public void onFocusModuleChangedSimple(String moduleId) {

        AbstractSpeakerModule focusedModule = moduleMap.get(moduleId);
        if (focusedModule != null && focusedModule != getActiveModule()) {

            // take focus from the active module, then focus the given one
            pauseActiveModule();
            focusedModule.focus();
            focusModule = focusedModule;
        }
    }

    @Override
    public void removeSession(String moduleId) {
        // No duplicates are added, so one updateSession call fully clears the mark.
        if (!remoteSessionIgnoreList.contains(moduleId)) {

            remoteSessionIgnoreList.add(moduleId);
        }
    }

    @Override
    public void updateSession(String moduleId) {
        // remove returns true only if the id was ignored, so only previously ignored ids become
        // pending updates.
        if (remoteSessionIgnoreList.remove(moduleId)) {

            remoteSessionUpdatePending.add(moduleId);
        }
    }

    /**
     * @param moduleId        the module to close
     * @param dismissFragment whether the activity should dismiss its panels
     */
    @Override
    public void selectZone(String moduleId, boolean dismissFragment) {

        new StringBuilder().append("onModuleClosed + ").append(moduleId);

        // removeModule has already paused, destroyed and unfocused the card. An unknown id returns
        // null and neither path below runs.
        AbstractSpeakerModule module = removeModule(moduleId);

        if (module instanceof ZoneModule) {

            ZoneModule zoneModule = (ZoneModule) module;
            ZoneId zoneId = zoneModule.getZoneId();

            // Panels are dismissed only when requested; zone events close the card without
            // dismissing.
            if (dismissFragment) {

                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {

                    mainActivity.dismissPanels();
                }
            }

            deviceManager.clearZone(zoneId);

            // Every playing or paused zone is made current in turn, so the last such slot ends up
            // current. The notification moves only when the zone changed and no session holds it.
            for (int x = 0; x < 4; x++) {

                ZoneId zone = deviceManager.getZone(x);

                if (playbackManager.isPlaying(zone) || playbackManager.isPaused(zone)) {

                    ZoneId currentZoneId = deviceManager.getCurrentZone();

                    setFocusedZone(zone);
                    if (currentZoneId != zone) {
                        if (playbackManager.getNotificationSession() == null) {

                            playbackManager.setNotificationZone(zone);
                        }
                    }
                }
            }

            // The remaining zone cards refresh, then the player forgets the closed zone.
            onGarraBexStateChanged(zoneId);
            playbackManager.clearZone(zoneId);

            return;
        }

        if (module instanceof SessionModule) {

            new StringBuilder().append("Remove session [").append(moduleId).append("] from Known sessions list");

            SessionModule sessionModule = (SessionModule) module;
            // A session card is cleaned up after removal and forgotten in knownSessions; its
            // savedModuleInfo entry remains.
            sessionModule.cleanUp();

            knownSessions.remove(moduleId);
        }
    }

    /**
     * Stops the audio of the {@link ZoneModule} with the given id
     *
     * @param moduleId The {@link ZoneModule} to stop
     */
    public void stopModuleAudio(String moduleId) {

        // The cast requires the id to belong to a zone card; an unknown id does nothing.
        ZoneModule moduleToPause = (ZoneModule) moduleMap.get(moduleId);
        if (moduleToPause != null) {

            moduleToPause.stopAudio();
        }
    }

    // the user confirmed the warning dialog, so start the pending preset playback again
    public void retryPresetPlayback(String zoneIdString) {

        // Setting presetUnpair false makes the repeated start go to the notification service
        // instead of a new in-process task.
        presetUnpair = false;
        if (presetPreset != null) {

            // Replays the stored request with unpair true, then clears it, so a second retry finds
            // nothing and only dismisses the loading dialog.
            startPresetPlaybackFlow(presetCallback, presetDeviceList, presetPrimaryDevice, presetZone, presetPreset, true);

            clearPresetRequest();
        } else {

            // Without a stored request the loading dialog for the zone is dismissed; the cast
            // requires the host to be MainActivity.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.dismissLoadingDialog(zoneIdString, true);
        }
    }

    private void startPresetPlaybackFlow(ServiceAuthenticator musicService, ArrayList deviceList, DeviceGroup primaryDevice,
                                         ZoneId zoneToUse, Preset presetZoneData, boolean unpair) {

        // An existing card for the zone is removed, because createZoneModule builds a new one
        // carrying the preset.
        if (moduleMap.containsKey(ZoneModuleStore.getModuleId(zoneToUse))) {

            // remove this module, the preset creates its own module
            removeModule(ZoneModuleStore.getModuleId(zoneToUse));
        }

        ZoneModule zoneModule = null;
        FragmentActivity activity = getActivity();

        // No card is built when the store says the zone is waiting for a source. The zone focus
        // step below is then skipped.
        if (moduleData.getConnectionState(ZoneModuleStore.getModuleId(zoneToUse)) != ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE) {

            zoneModule = createZoneModule(activity, zoneToUse, true, true, presetZoneData);
        }

        // The holder scrolls to its end even when no card was built.
        scrollToBottomLater();

        if (zoneModule != null) {

            ZoneId currentZoneId = deviceManager.getCurrentZone();
            ZoneId newZoneId = zoneModule.getZoneId();

            // Same rule as refreshModule: the notification moves if the zone changed or a session
            // held it.
            setFocusedZone(newZoneId);
            if (currentZoneId != newZoneId || playbackManager.getNotificationSession() != null) {

                playbackManager.setNotificationZone(newZoneId);
            }
        }

        // Transfer enabled and presetUnpair still true: playback runs here in a
        // SessionPlaybackTask, and the request is stored for retryPresetPlayback.
        if (presetZoneData.isTransferToSpeakerEnabled() && presetUnpair) {

            // Only the reference is replaced; a task started earlier is not cancelled here.
            if (pendingPresetTask != null) {
                pendingPresetTask = null;
            }

            presetCallback = musicService;
            presetDeviceList = deviceList;
            presetPrimaryDevice = primaryDevice;
            presetZone = zoneToUse;
            presetPreset = presetZoneData;

            // The task gets only the broadcast manager and the request, and reports back through a
            // broadcast.
            pendingPresetTask = new SessionPlaybackTask(localBroadcastManager, deviceList, primaryDevice, zoneToUse, presetZoneData);
            pendingPresetTask.execute(new Void[0]);
        } else {

            // Any other case, including a retry, resets presetUnpair and hands playback to the
            // foreground notification service.
            presetUnpair = true;

            Context activityContext = getContext();
            NotificationManager notificationManager = (NotificationManager) activityContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The service starts only on API level N or later with notifications enabled.
                // Otherwise neither a task nor a service runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    if (notificationManager.areNotificationsEnabled()) {

                        Intent intent = new Intent(activityContext, StartPresetPlaybackNotificationService.class);
                        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_callback", musicService);
                        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_device_list", deviceList);
                        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_primary_device", primaryDevice);
                        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone", zoneToUse);
                        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset", presetZoneData);
                        intent.putExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_unpair", unpair);
                        // Goes through ContextCompat.startForegroundService, so the service is
                        // started as a foreground service where the platform requires it.
                        ContextCompat.startForegroundService(activityContext, intent);
                    }
                }
            }
        }
    }

    @Override
    protected boolean getResultAction() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "ModuleFragment";
    }

    @Override
    protected int getStyleResId() {
        return StyleIds.fragmentTheme;
    }

    @Override
    protected int getModuleLayoutResId() {
        return LayoutIds.moduleFragment;
    }

    public void pausePresetTask() {
        // Sets the task's paused flag; its loop then sleeps in 5 s steps and restarts its count
        // once resumed.
        SessionPlaybackTask task = pendingPresetTask;
        if (task != null) {
            task.pauseFlag();
        }
    }

    public Drawable getPlaceholderIcon() {
        Drawable icon;
        // The placeholder drawable depends on the brand check; either one is tinted with iconTint
        // when it loads.
        if (BrandConstants.brand == Brand.DTS) {
            icon = ContextCompat.getDrawable(getDefaultLimit(), DrawableIds.dtsPlaceholderIcon);
        } else {
            icon = ContextCompat.getDrawable(getDefaultLimit(), DrawableIds.placeholderIcon);
        }

        if (icon != null) {

            DrawableCompat.setTint(icon, ContextCompat.getColor(getDefaultLimit(), ColorIds.iconTint));

        }
        return icon;
    }

    @Override
    public Drawable getDefaultArtwork() {
        // The menu icon tinted with iconTint serves as default artwork.
        Drawable icon = ContextCompat.getDrawable(getDefaultLimit(), DrawableIds.menuIcon);
        if (icon != null) {

            DrawableCompat.setTint(icon, ContextCompat.getColor(getDefaultLimit(), ColorIds.iconTint));
        }
        return icon;
    }

    /**
     * Dismisses the "Music Service in Use" dialog if it is shown.
     */
    @Override
    public void dismissMusicServiceDialog() {
        if (musicServiceDialog != null) {
            musicServiceDialog.dismiss();
            musicServiceDialog = null;
        }
    }

    @Override
    public void onSourceDeselected(String moduleId) {
        // Any deselected source shows the music-service-in-use dialog, whatever the module.
        showMusicServiceInUseDialog();
    }

    @Override
    public void showSessionClosed(String moduleId) {
        // A closed session always shows the redistribution stopped dialog.
        showRedistStoppedDialog();
    }

    /** A software update is already running: the module's update request is not sent again. */
    @Override
    public void showUpdateRunning(String moduleId) {
        Toast.makeText(getActivity(), StringResourceIds.update_in_progress_Error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showExternalSource(PlaybackState session) {
        // An external source session reported by a card destroys that card, along with its saved
        // color and state.
        destroySessionModule(session);
    }

    @Override
    public int getArtworkPlaceholderId() {
        return 2;
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.MODULE_SCREEN;
    }

    @Override
    public void onMenuTapped() {
    }

    public PlaybackState getActiveSession() {
        // Null when the active card is a zone card or nothing is active.
        if (getActiveModule() instanceof SessionModule) {
            return ((SessionModule) getActiveModule()).getSession();
        }
        return null;
    }

    @Override
    protected Drawable getBackgroundDrawable2() {
        return new ColorDrawable(ContextCompat.getColor(getDefaultLimit(), ColorIds.background));
    }

    @Override
    public Drawable getCurrentArtwork() {

        Drawable icon = ContextCompat.getDrawable(getDefaultLimit(), DrawableIds.zoneIcon);
        if (icon != null) {

            // The current zone's type, looked up in ZoneModuleStore, picks the tint: critical
            // listening zones get their own color, others get iconTint.
            if (ZoneModuleStore.getInstance().getZoneType(ZoneModuleStore.getModuleId(ApplicationSingleton.getInstance().getCurrentZone())) ==
                    ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE) {

                DrawableCompat.setTint(icon, ContextCompat.getColor(getDefaultLimit(), ColorIds.criticalListeningTint));
                return icon;
            }
            DrawableCompat.setTint(icon, ContextCompat.getColor(getDefaultLimit(), ColorIds.iconTint));

        }
        return icon;
    }

    /**
     * @param savedInstanceState the state to restore the modules, panels and dialogs from
     */
    public void restoreModuleState(Bundle savedInstanceState) {
        // Non-session cards read their state from the shared bundle. Session cards were already
        // rebuilt from ModuleInfo in createContentView2.
        AbstractSpeakerModule module = null;
        for (Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator(); iter.hasNext(); ) {
            module = iter.next();

            if (module instanceof SessionModule) { // session modules are special, we don't save/load their states here.
                continue;
            }

            module.restoreState(savedInstanceState);
        }

        // The recorded card is looked up by id in the new map and given focus after the active
        // card is unfocused.
        if (focusModule != null) {

            module = moduleMap.get(focusModule.getId());

            if (getActiveModule() != module) {

                if (module instanceof ZoneModule) {

                    ZoneModule zoneModule = (ZoneModule) module;
                    pauseActiveModule();
                    zoneModule.focus();
                    focusModule = zoneModule;
                } else if (module instanceof SessionModule) {

                    SessionModule sessionModule = (SessionModule) module;
                    pauseActiveModule();
                    sessionModule.focus();
                    focusModule = sessionModule;
                }
            }
        }

        // restore the zone volume panel if it was shown
        zoneVolumeFilter = (ZoneVolumePanel.ZoneScope) savedInstanceState.
                getSerializable("zone_volume_panel_speaker_list_state");

        // The session name is kept in zoneVolumeSessionId so onEntriesUpdated can reopen the panel
        // once that session arrives.
        String sessionId = savedInstanceState.getString("zone_volume_panel_session_zone_id");
        zoneVolumeSessionId = sessionId;

        // With a scope and a focused card, a zone card reopens the panel now, and the scope is
        // cleared whatever the card type.
        if (zoneVolumeFilter != null && focusModule != null) {

            if (focusModule instanceof ZoneModule) {

                Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");
                intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ((ZoneModule) focusModule).getZoneId());
                intent.putExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_enum", zoneVolumeFilter);
                intent.putExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_visibility", true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            zoneVolumeFilter = null;

        } else if (sessionId != null) {

            // Otherwise, when the session card already exists the panel reopens now and both
            // pending values clear. A missing card leaves them for onEntriesUpdated, which reopens
            // the panel only while a scope is still set.
            AbstractSpeakerModule sessionModuleCandidate = moduleMap.get(sessionId);
            if (sessionModuleCandidate != null) {

                SessionModule sessionModule = (SessionModule) sessionModuleCandidate;
                Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");
                intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices", (Serializable) sessionModule.getSession().getDevices());
                intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", sessionModule.getSession());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                zoneVolumeFilter = null;
                zoneVolumeSessionId = null;
            }
        }

        // Handle Add/Remove Panel, the panel uses the saved states to update the UI
        int state = savedInstanceState.getInt("com.solrovia.garrabex.add_remove_panel_state", 0);
        // Stays set when the session card is still missing; onEntriesUpdated reopens the panel
        // when that session arrives.
        addRemoveSessionId = savedInstanceState.getString("com.solrovia.garrabex.add_remove_panel_session_zone_id");
        DeviceGroup clmSwitchGroup = (DeviceGroup) savedInstanceState.getSerializable("com.solrovia.garrabex.add_remove_panel_clm_switch_device");
        List linkingDevices = (List) savedInstanceState.getSerializable("com.solrovia.garrabex.add_remove_panel_linking_progress_devices");
        List unlinkingDevices = (List) savedInstanceState.getSerializable("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices");
        // STATE_EXPANDED matches what onSaveInstanceState stored. A session id selects the session panel,
        // which waits for onEntriesUpdated when its module is missing.
        if (state == BottomSheetBehavior.STATE_EXPANDED) {
            // A zone panel is recognised by a focused zone card and no saved session name.
            if ((focusModule instanceof ZoneModule) && (addRemoveSessionId == null)) {

                Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel");
                intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ((ZoneModule) focusModule).getZoneId());
                intent.putExtra("com.solrovia.garrabex.add_remove_panel_linking_progress_devices", (Serializable) linkingDevices);
                intent.putExtra("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices", (Serializable) unlinkingDevices);
                intent.putExtra("com.solrovia.garrabex.add_remove_panel_clm_switch_device", clmSwitchGroup);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                // the panel belonged to a session module
                if (addRemoveSessionId != null) {

                    // The session panel reopens now only if its card exists.
                    AbstractSpeakerModule sessionModuleCandidate = moduleMap.get(addRemoveSessionId);
                    if (sessionModuleCandidate != null) {

                        SessionModule sm = (SessionModule) sessionModuleCandidate;
                        Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel");
                        intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices", (Serializable) sm.getSession().getDevices());
                        intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone", sm.getSession().getPrimaryDevice());
                        intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", sm.getSession());
                        intent.putExtra("com.solrovia.garrabex.add_remove_panel_linking_progress_devices", (Serializable) linkingDevices);
                        intent.putExtra("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices", (Serializable) unlinkingDevices);
                        intent.putExtra("com.solrovia.garrabex.add_remove_panel_clm_switch_device", clmSwitchGroup);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                        addRemoveSessionId = null;
                    }
                }
            }
        }

        // Both lists are replaced by the saved ones.
        remoteSessionIgnoreList = savedInstanceState.getStringArrayList("remote_session_ignore_list_key");
        remoteSessionUpdatePending = savedInstanceState.getStringArrayList("remote_session_update_pending_list_key");

        // The zone clearZone returns to survives recreation.
        lastKnownZone = (ZoneId) savedInstanceState.getSerializable("last_known_zone");

        zoneModuleChecked = savedInstanceState.getBoolean("zone_module_checked_for_remote_session", false);
        checkLineInModule = savedInstanceState.getBoolean("check_for_line_in_module_on_created", false);

        // Flags written by onSaveInstanceState; missing keys read as false.
        boolean musicServiceDialog = savedInstanceState.getBoolean("music_service_in_use_dialog");
        boolean maxZonesDialog = savedInstanceState.getBoolean("max_zones_dialog");
        boolean openModuleWarningDialog = savedInstanceState.getBoolean("open_module_warning_dialog");
        boolean moreSpeakersRequiredDialog = savedInstanceState.getBoolean("more_speakers_required_dialog");
        boolean isEditSessionsDialog = savedInstanceState.getBoolean("edit_existing_sessions_dialog");
        boolean isRedistStoppedDialog = savedInstanceState.getBoolean("redistribution_stopped_dialog");
        boolean isCriticalListeningDialog = savedInstanceState.getBoolean("critical_listening_active_dialog");
        boolean isRadioUnavailableDialog = savedInstanceState.getBoolean("internet_radio_not_available_dialog");
        boolean noSpeakersDialog = savedInstanceState.getBoolean("no_speakers_detected_dialog", false);
        boolean transferFailedDialog = savedInstanceState.getBoolean("transfer_failed_dialog", false);
        boolean criticalListeningInformationDialog = savedInstanceState.getBoolean("critical_listening_information_dialog");

        // bring back the dialog that was shown
        if (musicServiceDialog) {
            // The else-if chain reopens at most one dialog, the first in this order whose flag is
            // set.
            showMusicServiceInUseDialog();
        } else if (maxZonesDialog) {
            showMaxZonesDialog();
        } else if (openModuleWarningDialog) {
            showOpenModuleWarningDialog();
        } else if (moreSpeakersRequiredDialog) {
            showMoreSpeakersDialog();
        } else if (isRedistStoppedDialog) {
            showRedistStoppedDialog();
        } else if (isCriticalListeningDialog) {
            showCriticalListeningDialog();
        } else if (isRadioUnavailableDialog) {
            showRadioUnavailableDialog();
        } else if (isEditSessionsDialog) {
            showEditSessionsDialog();
        } else if (noSpeakersDialog) {

            showNoSpeakersDialog();
        } else if (transferFailedDialog) {

            showTransferFailedDialog();
        } else if (criticalListeningInformationDialog) {

            showCriticalListeningInfoDialog();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");

        inflater.inflate(MenuIds.optionsMenu, menu);
        requireActivity().getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE);
        Context context = getContext();

        if (context != null) {
            MenuItem item = menu.findItem(ViewIds.menuSettingsId);
            // mutate keeps the tint from changing other users of the same icon drawable.
            Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, ColorIds.menuIconTint));
            item.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The overflow item opens a popup anchored to the view that carries the same id in the
        // activity.
        if (id == ViewIds.overflowMenuId) {

            FragmentActivity activity = getActivity();
            if (activity != null) {

                View menuItemView = activity.findViewById(ViewIds.overflowMenuId); // SAME ID AS MENU ITEM
                PopupMenu popupMenu = new PopupMenu(activity, menuItemView);
                popupMenu.inflate(MenuIds.popupMenu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int menuItemId = item.getItemId();
                        // Adding a zone is blocked offline. A zone with a store entry that is not
                        // active shows the open-module warning. Otherwise the first free slot gets
                        // a card.
                        if (menuItemId == ViewIds.menuAddZoneId) {

                            if (isOfflineBlocked()) {

                                return true;
                            }

                            for (int x = 0; x < 4; x++) {

                                ZoneId zoneId = deviceManager.getZone(x);

                                if (moduleData.hasModule(ZoneModuleStore.getModuleId(zoneId)) && !speakerController.isZoneActive(zoneId)) {

                                    showOpenModuleWarningDialog();
                                    return true;
                                }
                            }

                            addFirstEmptyZoneModule();
                            return true;

                        } else if (menuItemId == ViewIds.menuSpotifyId) {

                            if (!isOfflineBlocked()) {

                                launchSpotifyActivity();
                            }
                            return true;

                        } else if (menuItemId == ViewIds.menuExternalSourceId) {

                            // The external source item works once: it stores the preference,
                            // enables the source, scrolls down and adds a card for the own
                            // external session if one exists. Later taps do nothing.
                            if (!deviceManager.getBooleanPreference("com.solrovia.garrabex.preference.external_source_module_preference", false)) {

                                deviceManager.setBooleanPreference("com.solrovia.garrabex.preference.external_source_module_preference", true);

                                speakerController.setExternalSourceEnabled(true);

                                moduleScroll.fullScroll(View.FOCUS_DOWN);

                                FragmentActivity activity = getActivity();
                                if (activity != null && speakerController.getOwnExternalSession() != null) {

                                    addSessionModuleFromInfo(speakerController.getOwnExternalSession(), activity);
                                }
                            }
                            return true;

                        } else if (menuItemId == ViewIds.menuMultiroomId) {

                            if (!isOfflineBlocked()) {

                                // Counts devices with the multiroom input whose input is active or
                                // linked. A device that throws ControllerException is not counted.
                                List linkedDevices = speakerController.getDevicesWithInput(InputSource.TV_MULTIROOM);
                                int totalDevices = linkedDevices.size();
                                if (totalDevices > 0) {

                                    int matchCount = 0;
                                    for (Iterator iter = linkedDevices.iterator(); iter.hasNext(); ) {
                                        DeviceGroup group = (DeviceGroup) iter.next();

                                        try {
                                            if (speakerController.isInputActive(group) ||
                                                    speakerController.isInputLinked(group)) {

                                                matchCount++;
                                            }
                                        } catch (DeviceGroup.ControllerException e) {
                                        }
                                    }

                                    // Every such device is already in use, so the edit-sessions
                                    // dialog is shown instead of a new setup.
                                    if (matchCount == totalDevices) {

                                        showEditSessionsDialog();
                                        return true;
                                    }

                                    List devices = speakerController.getDeviceList();
                                    // One known device or none starts setup from the more-speakers
                                    // path.
                                    if (devices == null || devices.size() <= 1) {
                                        launchLineInSetup(false, true);
                                        return true;
                                    }
                                }

                                // Otherwise, or when no device has the input, setup starts with
                                // the stream flag set. Example: 3 devices with the input, 2 in
                                // use, 4 devices known, so launchLineInSetup(true, false).
                                launchLineInSetup(true, false);
                            }
                            return true;

                        } else if (menuItemId == ViewIds.menuPresetId) {

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.preset.ui.garrabex_preset_fragment");
                            localBroadcastManager.sendBroadcast(intent);
                            return true;
                        } else if (menuItemId == ViewIds.menuRecentId) {

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.preset.ui.recent_fragment");
                            localBroadcastManager.sendBroadcast(intent);
                            return true;
                        } else if (menuItemId == ViewIds.menuPresetListId) {

                            Intent presetIntent = new Intent();
                            presetIntent.setAction("com.solrovia.garrabex.preset.ui.preset_fragment");
                            localBroadcastManager.sendBroadcast(presetIntent);
                            return true;
                        } else if (menuItemId == ViewIds.menuHeadFiId) {

                            ApplicationSingleton.launchHeadFi(getActivity());
                            return true;
                        }

                        return false;
                    }
                });

                popupMenu.getMenu().findItem(ViewIds.menuSpotifyId).setVisible(true);
                popupMenu.getMenu().findItem(ViewIds.menuMultiroomId).setVisible(true);
                popupMenu.getMenu().findItem(ViewIds.menuExternalSourceId).setVisible(true);

                // The preset item is hidden while recent, preset list and the other items are
                // shown.
                popupMenu.getMenu().findItem(ViewIds.menuPresetId).setVisible(false);
                popupMenu.getMenu().findItem(ViewIds.menuRecentId).setVisible(true);
                popupMenu.getMenu().findItem(ViewIds.menuPresetListId).setVisible(true);
                popupMenu.getMenu().findItem(ViewIds.menuHeadFiId).setVisible(true);

                popupMenu.show();
            }
            return true;
        }

        if (id == ViewIds.menuSettingsId) {
            // Locked settings show a toast and the settings screen does not open.
            if (showSettingsBlockedToast()) {
                return true;
            }
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.settings_activity");
            localBroadcastManager.sendBroadcast(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it keeps no reference to the fragment; it talks back only through the broadcast
     * manager it was given.
     */
    private static class SessionPlaybackTask extends MediumPriorityAsyncTask {

        /**
         * volatile because pauseFlag and resumeFlag run on the main thread while the background
         * loop reads it.
         */
        private volatile boolean paused;
        private final LocalBroadcastManager broadcastManager;
        private final ArrayList deviceList;
        private final DeviceGroup primaryDevice;
        private final ZoneId zone;
        private final Preset preset;
        /**
         * Set by the background loop when the started session is seen; the final result requires
         * it.
         */
        private boolean sessionFound;

        private void pauseFlag() {
            paused = true;
        }

        private void resumeFlag() {
            paused = false;
        }

        /**
         * Runs when the task was cancelled, with the result doInBackground returned, and
         * broadcasts it as the completion.
         */
        @Override
        protected void onCancelled(Object result) {

            sendCompletionBroadcast((PlaybackError) result);
        }

        /**
         * Starts the preset playback on the primary device and waits until its remote session shows up.
         */
        protected PlaybackError doInBackground2(Void... params) {

            int returnValue;

            // The source is looked up from the preset's content description; no match leaves the
            // failure marker and returns an error.
            MediaSource mediaSource = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
            if (mediaSource != null) {

                PlayerFacade playerFacade = PlayerFacade.getInstance();
                SourceFactory entity = PlaybackUtils.createSourceHandler(mediaSource);

                // A handler must exist and support the source before any device is contacted.
                if (entity != null && entity.isPlayerSupported(mediaSource)) {

                    boolean connectSuccess = false;
                    String mPrimaryServer = null;

                    // A stereo pair with exactly two server ids uses the first server whose
                    // firmware version parses to at least 3, provided the group supports the
                    // source. Example: servers a (version 2) and b (version 4) pick b.
                    if (primaryDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES &&
                            primaryDevice.getServerIds().size() == 2) {

                        Iterator iterator = primaryDevice.getServerIds().iterator();
                        while (iterator.hasNext()) {
                            String server = (String) iterator.next();
                            int version = ApplicationSingleton.parseIntSafe(primaryDevice.getFirmwareVersion(server));
                            if (playerFacade.isSourceSupported(primaryDevice, mediaSource, zone) && version >= 3) {
                                mPrimaryServer = server;
                                connectSuccess = true;
                                break;
                            }
                        }
                    } else {
                        // Any other group uses its own id as the server, with the same support and
                        // version test.
                        mPrimaryServer = primaryDevice.getId();
                        int versionPrimary = ApplicationSingleton.parseIntSafe(primaryDevice.getFirmwareVersion(mPrimaryServer));
                        if (playerFacade.isSourceSupported(primaryDevice, mediaSource, zone) && versionPrimary >= 3) {
                            connectSuccess = true;
                        }
                    }

                    // No usable server ends the task with the connection error before any request
                    // is sent.
                    if (!connectSuccess) {

                        return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                    }

                    List addressList = PlaybackUtils.collectSources(primaryDevice, deviceList);
                    // No source data means no request; the failure marker leads to the connection
                    // error.
                    SlingData data = entity.createSource(preset, mediaSource, mPrimaryServer, addressList);

                    if (data != null) {

                        GarraBexController oController = GarraBexController.getInstance();
                        // The sling stopped flag is cleared before the request is sent.
                        ApplicationSingleton.getInstance().setSlingStopped(false);

                        returnValue = GarraBexController.getInstance().sendSlingPlaybackRequest(data.getAudioContentSourceDescription(), data.getStationId(), data.getStationName(),
                                data.getStationArtUrl(), data.getArtistName(), data.getAlbumName(), data.getTrackName(),
                                data.getServiceIcon(), data.getTrackPosition(), data.getTrackOffset(), data.getShuffleState(),
                                data.getRepeatState(), data.getContentType(), data.getExtra(), data.getUsername(),
                                data.getPrimaryDeviceId(), data.getCriticalListeningMode(), data.getStreamingQuality(), data.getLinkedDeviceIds());
                        new StringBuilder().append("doInBackground - response: ").append(returnValue);
                        // A response of 0 starts polling for the new session; any other value
                        // skips polling, so sessionFound stays false and the result is an error.
                        if (returnValue == 0) {

                            // Local map for getSessions, separate from the fragment's
                            // knownSessions.
                            TreeMap knownSessions = new TreeMap<>();
                            AtomicReference sessions = new AtomicReference<>(), oGroupSessions = new AtomicReference<>(), streamingSessions = new AtomicReference<>(), podcastSessions = new AtomicReference<>();

                            // Up to 40 polls about 1 s apart, so roughly 40 s of unpaused waiting
                            // before giving up.
                            searchLoop:
                            for (int i = 0; i < 40; i++) {

                                // Cancellation is checked at the start of each poll, so
                                // cancelPresetTask takes effect within about a second.
                                if (isCancelled()) {

                                    return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
                                }

                                // While paused the loop sleeps 5 s and resets its counter, so a
                                // full set of polls follows each resume.
                                if (paused) {

                                    try {
                                        Thread.sleep(5000L);
                                    } catch (InterruptedException e) {
                                    }

                                    i = 0;
                                    continue;
                                }

                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                }

                                new StringBuilder().append("doInBackground - searching remote sessions - ").append(i);

                                // Fills the references from the controller; only the first list is
                                // searched.
                                oController.getSessions(knownSessions, sessions, oGroupSessions, streamingSessions, podcastSessions);

                                List remoteSessions = (List) sessions.get();
                                if (remoteSessions != null) {

                                    for (Iterator remoteSession = remoteSessions.iterator(); remoteSession.hasNext(); ) {
                                        PlaybackState session = (PlaybackState) remoteSession.next();

                                        DeviceGroup sessionDevice = session.getPrimaryDevice();
                                        // For a stereo pair, any server id containing the
                                        // requested primary id counts as a match. The group's own
                                        // id is not checked for such sessions.
                                        if (sessionDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                                            for (Iterator server = sessionDevice.getServerIds().iterator(); server.hasNext(); ) {
                                                String mServer = (String) server.next();
                                                if (mServer.contains(data.getPrimaryDeviceId())) {
                                                    sessionFound = true;
                                                    // give an extra five seconds
                                                    SystemClock.sleep(5000L);
                                                    break searchLoop;
                                                }
                                            }
                                            continue;
                                        }

                                        // Other sessions match when the group id contains the
                                        // requested primary id.
                                        if (sessionDevice.getId().contains(data.getPrimaryDeviceId())) {
                                            sessionFound = true;
                                            // give an extra five seconds
                                            SystemClock.sleep(5000L);
                                            break searchLoop;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        returnValue = -666;
                    }
                } else {
                    returnValue = -666;
                }
            } else {
                returnValue = -666;
            }

            // Success needs both a sent request and a found session. Example: response 0 but no
            // match in 40 polls gives the connection error.
            return returnValue != -666 && sessionFound ? PlaybackError.NO_ERROR : PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
        }

        protected void sendCompletionBroadcast(PlaybackError playbackError) {
            // Forwards to MediumPriorityAsyncTask's onCancelled first, then broadcasts the error, zone, preset
            // and primary speaker id, with the sling flag always true.
            super.onCancelled(playbackError);
            Intent intent = new Intent();

            intent.setAction("com.solrovia.garrabex.preset.preset_playback_notification_service_complete");
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_error_enum", playbackError);
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_zone", zone);
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_sling", true);
            intent.putExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_preset_data", preset);
            intent.putExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id", primaryDevice.getId());
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the raw AsyncTask signature to the typed method; execute passes a Void
            // array, so the cast holds.
            return doInBackground2((Void[]) params);
        }

        /**
         * Private, so only this class creates tasks; sessionFound starts false.
         */
        private SessionPlaybackTask(LocalBroadcastManager broadcastManager,
                                    ArrayList deviceList,
                                    DeviceGroup primaryDevice,
                                    ZoneId zone,
                                    Preset presetData) {

            this.broadcastManager = broadcastManager;
            this.deviceList = deviceList;
            this.primaryDevice = primaryDevice;
            this.zone = zone;
            this.preset = presetData;
            sessionFound = false;
        }
    }

    @Override
    public boolean onBackPressed(boolean actionModeActive) {
        boolean result = false;

        // intercept back while a critical listening zone is open
        Iterator<AbstractSpeakerModule> iter = moduleMap.values().iterator();
        // Any zone card of the critical listening type consumes the back press.
        while (iter.hasNext()) {
            AbstractSpeakerModule module = iter.next();

            if (module instanceof ZoneModule) {
                ZoneModule zoneModule = (ZoneModule) module;
                if (zoneModule.getZoneType() == ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE) {

                    result = true;
                    break;
                }
            }
        }

        // The dialog appears only when the action mode flag is set. Without it, back is still
        // consumed silently.
        if (result) {

            if (actionModeActive) {

                showCriticalListeningDialog();
            }
        }

        return result;
    }

    private void showRedistStoppedDialog() {
        // hide old one if necessary
        if (redistStoppedDialog != null) {
            redistStoppedDialog.dismiss();
            redistStoppedDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shown through showSessionClosed and restored from its saved flag.
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.redistStoppedTitle);
            builder.setMessage(StringResourceIds.redistStoppedMessage);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                }
            });
            builder.setPositiveButton(android.R.string.ok, null);

            redistStoppedDialog = builder.create();
            redistStoppedDialog.show();
        }
    }

    /**
     * Shows critical listening dialog
     */
    private void showCriticalListeningDialog() {

        // Shown through the helper, so this dialog is not stored in criticalListeningDialog.
        playbackHelper.showMessageDialog(getString(StringResourceIds.criticalListeningTitle),
                getString(StringResourceIds.criticalListeningMessage), null);
    }

    private void showCriticalListeningInfoDialog() {
        // hide old one if necessary
        if (criticalListeningInfoDialog != null) {

            criticalListeningInfoDialog.dismiss(); // hide old dialog
            criticalListeningInfoDialog = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.criticalListeningInfoTitle);
            builder.setMessage(StringResourceIds.criticalListeningInfoMessage);
            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            criticalListeningInfoDialog = builder.create();
            criticalListeningInfoDialog.show();

            // The message view exists only after show, so line spacing is adjusted afterwards with
            // a 1.2 multiplier.
            if (criticalListeningInfoDialog != null && criticalListeningInfoDialog.isShowing()) {
                TextView textView = (TextView) criticalListeningInfoDialog.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setLineSpacing(1.0F, 1.2F);
                }
            }
        }
    }

    private void showNoSpeakersDialog() {
        // hide old one if necessary
        if (noSpeakersDialog != null) {
            noSpeakersDialog.dismiss(); // hide old dialog
            noSpeakersDialog = null;
        }

        // discoveryPending is set even without an activity, so FOUND_DEVICES or a network change
        // still runs clearDiscoveryFailure.
        discoveryPending = true;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

            builder.setTitle(StringResourceIds.noSpeakersDetectedTitle);
            builder.setMessage(StringResourceIds.noSpeakersDetectedMessage);
            // Not cancelable; only its button or clearDiscoveryFailure closes it.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                }
            });
            builder.setPositiveButton(StringResourceIds.noSpeakersDetectedButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the field lets the next onResume start a new discovery chain.
                    noSpeakersDialog = null;
                }
            });

            noSpeakersDialog = builder.create();
            noSpeakersDialog.show();
        }
    }

    // go thru all known sessions and replay their associated modules
    private void refreshRemoteSessions() {

        AtomicReference sessions = new AtomicReference<>(),
                redistSessions = new AtomicReference<>(),
                streamingSessions = new AtomicReference<>(),
                podcastSessions = new AtomicReference<>();

        // The controller sorts sessions, given the current knownSessions, into four lists, and
        // each list is fed to a different callback below.
        speakerController.getSessions(knownSessions, sessions,
                redistSessions, streamingSessions, podcastSessions);

        List remoteSessions = (List) sessions.get();
        List mRedistSessions = (List) redistSessions.get();
        List mStreamingSessions = (List) streamingSessions.get();
        List mPodcastSessions = (List) podcastSessions.get();

        TreeMap<String, PlaybackState> sessionMap = new TreeMap<>();

        // These sessions go through onEntriesAdded, which destroys cards, while knownSessions
        // still holds the old map.
        if (mStreamingSessions != null) {
            onEntriesAdded(mStreamingSessions, null);
        }

        if (mRedistSessions != null) {
            // Redistribution sessions are added or updated through onEntriesChanged and kept in
            // the new map.
            onEntriesChanged(mRedistSessions, null);

            for (Iterator iter = mRedistSessions.iterator(); iter.hasNext(); ) {
                PlaybackState session = (PlaybackState) iter.next();
                sessionMap.put(session.getName(), session);
            }
        }

        if (remoteSessions != null) {
            // Remote sessions go through onEntriesUpdated, which builds cards for new ones, and
            // are kept in the new map.
            onEntriesUpdated(remoteSessions, null);

            for (Iterator iter = remoteSessions.iterator(); iter.hasNext(); ) {
                PlaybackState session = (PlaybackState) iter.next();
                sessionMap.put(session.getName(), session);
            }
        }

        if (mPodcastSessions != null) {
            // These go through onEntriesRemoved and are also kept. Sessions from the first list
            // are left out of the new map.
            onEntriesRemoved(mPodcastSessions, null);

            for (Iterator iter = mPodcastSessions.iterator(); iter.hasNext(); ) {
                PlaybackState session = (PlaybackState) iter.next();
                sessionMap.put(session.getName(), session);
            }
        }

        // replace the old session list with the new session list
        knownSessions = sessionMap;

        // Callbacks start only after the map is replaced; onPause removes the listener again.
        speakerController.addEntryListener(this);
    }

    @Override
    public void onEntriesAdded(List sessions, String extraData) {

        // Despite the name, this removes cards: each listed session that is known, not ignored and
        // not the hidden own session has its card destroyed, with the exceptions below.
        PlaybackState currentSession;
        for (Iterator iter = sessions.iterator(); iter.hasNext(); ) {
            currentSession = (PlaybackState) iter.next();
            String moduleId = currentSession.getName();

            // don't destroy own session.
            if (!speakerController.isOwnSessionVisible() && speakerController.getOwnExternalSession() != null && speakerController.getOwnExternalSession().getName() != null) {
                // The own external-source session is skipped while it is hidden, so its card is
                // kept.
                if (currentSession.getSessionType() == SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION &&
                        speakerController.getOwnExternalSession().getName().equals(moduleId)) {
                    continue;
                }
            }

            // Sessions missing from knownSessions have no card to destroy and are skipped.
            if (knownSessions.get(moduleId) == null) {
                continue;
            }

            // don't handle ignored sessions
            if (remoteSessionIgnoreList.contains(moduleId)) {
                continue;
            }

            boolean destroy = true;
            // For redistribution, multiroom and video sessions an existing card is destroyed only
            // when it is not being edited; with no card nothing happens. Other types are
            // destroyed, which does nothing when no card exists.
            switch (currentSession.getSessionType()) {
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION: {
                    // do not destroy edited sessions!
                    SessionModule sessionModule = (SessionModule) moduleMap.get(moduleId);

                    if (sessionModule != null) {
                        destroy = !sessionModule.isEditing();

                        new StringBuilder().append("Ignore Session Destroy [").append(currentSession)
                                .append("] as it is being edited");
                        break;
                    }
                    destroy = false;
                    break;
                }
                default:
                    break;
            }

            if (destroy) {

                destroySessionModule(currentSession);
            }

        }

        // The remaining cards get their stored sessions afterwards.
        refreshSessionModules();
    }

    @Override
    public void onEntriesRemoved(List sessions, String extraData) {

        // Pending updates first: each listed session that is pending and still has a card is
        // refreshed and leaves the pending list; the loop stops once the list is empty.
        if (!remoteSessionUpdatePending.isEmpty()) {

            for (Iterator iter = sessions.iterator(); iter.hasNext(); ) {
                PlaybackState currentSession = (PlaybackState) iter.next();
                String moduleId = currentSession.getName();

                // don't update own session.
                if (!speakerController.isOwnSessionVisible() && speakerController.getOwnExternalSession() != null && speakerController.getOwnExternalSession().getName() != null) {
                    if (currentSession.getSessionType() == SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION &&
                            speakerController.getOwnExternalSession().getName().equals(moduleId)) {
                        continue;
                    }
                }

                // don't update other ignored sessions
                if (remoteSessionIgnoreList.contains(moduleId)) {
                    continue;
                }

                if (remoteSessionUpdatePending.contains(moduleId) && moduleMap.get(moduleId) != null) {

                    remoteSessionUpdatePending.remove(moduleId);

                    updateSessionModule(currentSession);

                    if (remoteSessionUpdatePending.isEmpty()) {
                        break;
                    }
                }
            }
        }

        AbstractSpeakerModule module;
        SessionModule sessionModule;
        // Then every listed session: a card waiting for its redistribution is updated through
        // updateSessionModule, and an edited card gets the session directly without touching
        // knownSessions.
        for (Iterator iterSessions = sessions.iterator(); iterSessions.hasNext(); ) {
            PlaybackState session = (PlaybackState) iterSessions.next();
            module = moduleMap.get(session.getName());

            if (module instanceof SessionModule) {
                sessionModule = (SessionModule) module;

                if (sessionModule.getRedistributionState() == SessionModule.RedistributionState.WAITING_STATE) {

                    updateSessionModule(session);
                }

                if (sessionModule.isEditing()) {

                    sessionModule.setSession(session);
                }
            }
        }
    }

    /**
     * The four session types that receive redistribution-style focus priority.
     */
    boolean isRedistributionOrMultiroomSession(PlaybackState session) {
        return session.getSessionType().equals(SessionType.GARRABEX_REDISTRIBUTION_SESSION) ||
                session.getSessionType().equals(SessionType.GARRABEX_TV_MULTIROOM_SESSION) ||
                session.getSessionType().equals(SessionType.GARRABEX_WINDOWS_VIDEO_SESSION) ||
                session.getSessionType().equals(SessionType.GARRABEX_DIRECT_STREAM_SESSION);
    }

    @Override
    public void onEntriesChanged(List sessions, String deviceID) {

        // Sessions without an entry or without a card are collected for onEntriesUpdated; sessions
        // with both are updated in place.
        List changedSessions = new ArrayList<>();
        PlaybackState currentSession, oldSession;
        for (Iterator iter = sessions.iterator(); iter.hasNext(); ) {
            currentSession = (PlaybackState) iter.next();
            String moduleId = currentSession.getName();
            boolean remove = false;

            // own session: only destroy an outdated module
            if (!speakerController.isOwnSessionVisible() && speakerController.getOwnExternalSession() != null && speakerController.getOwnExternalSession().getName() != null) {
                // The hidden own session only ever loses an outdated, non-editing card; it never
                // gets a new one.
                if (currentSession.getSessionType() == SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION &&
                        speakerController.getOwnExternalSession().getName().equals(moduleId)) {

                    oldSession = knownSessions.get(moduleId);
                    // A card is destroyed only when the stored session differs from the new one
                    // and the card is not being edited.
                    if (oldSession != null && !oldSession.equals(currentSession)) {

                        SessionModule module = (SessionModule) moduleMap.get(moduleId);
                        if (module != null) {
                            remove = !module.isEditing();
                        }

                        if (remove) {
                            destroySessionModule(oldSession);
                        }
                    }
                    continue;
                }
            }

            // ignored sessions: only destroy an outdated module
            if (remoteSessionIgnoreList.contains(moduleId)) {

                // Ignored sessions follow the same rule: outdated, non-editing cards are
                // destroyed, nothing is added.
                oldSession = knownSessions.get(moduleId);
                if (oldSession != null && !oldSession.equals(currentSession)) {
                    SessionModule module = (SessionModule) moduleMap.get(moduleId);
                    if (module != null) {
                        remove = !module.isEditing();
                    }
                    if (remove) {
                        destroySessionModule(oldSession);
                    }
                }
                continue;
            }

            // session is known, update it
            // session is new, add it
            if ((knownSessions.get(moduleId) == null || moduleMap.get(moduleId) == null)) {

                // onEntriesUpdated sends sessions that already have cards back here, and those are
                // updated, never forwarded again, so the two methods do not loop.
                changedSessions.add(currentSession);
            } else {

                updateSessionModule(currentSession);
            }
        }

        if (changedSessions.size() > 0) {
            // Forwarded with the same device id as extra data.
            onEntriesUpdated(changedSessions, deviceID);
        }
    }

    @Override
    public void onEntriesUpdated(List changedSessions, String extraData) {

        // Sessions that already have a card are collected and passed to onEntriesChanged for
        // updating.
        List existingSessions = new ArrayList<>();

        PlaybackState mNewSession = null;

        for (Iterator iterNewSessions = changedSessions.iterator(); iterNewSessions.hasNext(); ) {

            PlaybackState session = (PlaybackState) iterNewSessions.next();
            String moduleId = session.getName();

            // if this is our own remote volume session, ignore it
            if (!speakerController.isOwnSessionVisible() && speakerController.getOwnExternalSession() != null && speakerController.getOwnExternalSession().getName() != null
                    && session.getSessionType() == SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION
                    && speakerController.getOwnExternalSession().getName().equals(moduleId)
                    || remoteSessionIgnoreList.contains(moduleId)) {
                continue;
            }

            // An existing card makes sure its session is known and is updated via
            // onEntriesChanged; no new card is built.
            if (moduleMap.containsKey(moduleId)) {

                if (!knownSessions.containsKey(moduleId)) {
                    knownSessions.put(moduleId, session);
                }
                existingSessions.add(session);
                continue;
            }

            FragmentActivity activity = getActivity();
            if (activity != null) {

                // New sessions get a card, using saved color and state when present. mNewSession
                // ends as the last one added.
                addSessionModuleFromInfo(session, activity);
                mNewSession = session;
            }
        }

        // Runs even when the list is empty, which does nothing there.
        onEntriesChanged(existingSessions, extraData);

        if (checkLineInModule) {

            // The line-in check requested by the receiver runs once here, now that sessions are
            // known.
            checkLineInModule = false;
            if (lineInSessionExists()) {

                removeStaleZoneModules();
            }
        }

        // try to focus the last module added
        if (mNewSession != null) {

            // The last new card may take focus if it is not already active.
            AbstractSpeakerModule focusedModule = moduleMap.get(mNewSession.getName());

            if (focusedModule != null && getActiveModule() != focusedModule) {

                // With more cards, focus stays where it is if any zone card exists, or if the new
                // session is of a redistribution-style, remote volume or assistant type, or is
                // playing or paused. Only an idle session of another type, with no zone cards,
                // takes focus.
                if (moduleMap.size() != 1) {

                    boolean keepCurrentFocus = false;

                    for (AbstractSpeakerModule module : moduleMap.values()) {
                        if (module instanceof ZoneModule) {
                            keepCurrentFocus = true;
                            break;
                        }
                        if (module instanceof SessionModule) {

                            SessionModule sessionModule = (SessionModule) focusedModule;

                            if (sessionModule.getSession().getSessionType().equals(SessionType.GARRABEX_REDISTRIBUTION_SESSION) ||
                                    sessionModule.getSession().getSessionType().equals(SessionType.GARRABEX_TV_MULTIROOM_SESSION) ||
                                    sessionModule.getSession().getSessionType().equals(SessionType.GARRABEX_WINDOWS_VIDEO_SESSION) ||
                                    sessionModule.getSession().getSessionType().equals(SessionType.GARRABEX_DIRECT_STREAM_SESSION) ||
                                    sessionModule.getSession().getStatus() == PlaybackState.PlaybackStatus.PLAYING ||
                                    sessionModule.getSession().getStatus() == PlaybackState.PlaybackStatus.PAUSED ||
                                    sessionModule.getSession().getSessionType().equals(SessionType.GARRABEX_REMOTE_VOLUME_SESSION) ||
                                    sessionModule.getSession().getSessionType().equals(SessionType.GARRABEX_ALEXA_3PDA_SESSION) ||
                                    sessionModule.getSession().getSessionType().equals(SessionType.GARRABEX_ALEXA_AVS_SESSION)) {

                                keepCurrentFocus = true;
                                break;
                            }
                        }
                    }

                    if (!keepCurrentFocus) {

                        if (getActiveModule() != focusedModule) {
                            pauseActiveModule();
                            focusedModule.focus();
                        }
                    }
                } else {

                    // As the only card it takes focus directly. In neither branch is focusModule
                    // updated.
                    pauseActiveModule();
                    focusedModule.focus();
                }
            }
        }

        // restore panels that were waiting for their session
        for (Iterator iterNewSessions = changedSessions.iterator(); iterNewSessions.hasNext(); ) {
            // Panels waiting for a session reopen when that session arrives here.
            PlaybackState session = (PlaybackState) iterNewSessions.next();

            // The volume panel reopens only while a scope is still set. The ALL scope also asks
            // for filter visibility; then both pending values clear.
            if ((zoneVolumeFilter != null) && session.getName().equals(zoneVolumeSessionId)) {
                if (zoneVolumeFilter == ZoneVolumePanel.ZoneScope.ALL) {
                    Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");
                    intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices", (Serializable) session.getDevices());
                    intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", session);
                    intent.putExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_visibility", true);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");

                    intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices", (Serializable) session.getDevices());
                    intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", session);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }

                zoneVolumeFilter = null;
                zoneVolumeSessionId = null;
            }

            // The add/remove panel reopens for its saved session name and the pending name clears.
            if (session.getName().equals(addRemoveSessionId)) {
                Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel");
                intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices", (Serializable) session.getDevices());
                intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone", session.getPrimaryDevice());
                intent.putExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession", session);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                addRemoveSessionId = null;
            }
        }
    }

    @Override
    public void onCoverTapped() {

        // Ignored while the active zone's card is connecting or the zone is pairing.
        if (moduleData.getConnectionState(ZoneModuleStore.getModuleId(speakerController.getActiveZone())) != ConnectionState.CONNECTING_STATE) {

            GarraBexController controller = speakerController;
            if (!controller.isZonePairing(controller.getActiveZone()) && getActivity() != null) {

                MainActivity activity = (MainActivity) getActivity();
                List<AbstractSpeakerModule> modules = new ArrayList<>(moduleMap.values());
                // With no cards, the volume panel opens for ZONE_0 with the ALL scope.
                if (modules.size() == 0) {

                    Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");
                    intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
                    intent.putExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_enum", ZoneVolumePanel.ZoneScope.ALL);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {

                    for (AbstractSpeakerModule module : modules) {

                        // Only cards the store marks as in focus open a panel, unless there is a
                        // single card. Several in-focus cards each open one.
                        if (!moduleData.isInFocus(module.getId()) && modules.size() != 1) {
                            continue;
                        }

                        // Session cards open the session volume panel, zone cards the zone volume
                        // panel.
                        if (module instanceof SessionModule) {

                            PlaybackState session = ((SessionModule) module).getSession();
                            if (session != null) {
                                activity.showSessionVolumePanel(session.getDevices(), session, true);
                            }
                            continue;
                        }

                        if (module instanceof ZoneModule) {
                            activity.showZoneVolumePanel(((ZoneModule) module).getZoneId());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onZoneEvent(ControllerEvent controllerEvent, String deviceId, ZoneId zone) {

        switch (controllerEvent) {

            case STATE_PAIRED: {

                // Missing modules are added first so the lookup below can find the paired zone's
                // module, which takes the focus; focusModule becomes null when none exists.
                addMissingZoneModules();

                new StringBuilder().append("stateChanged - STATE_PAIRED - zone: ").append(zone);

                // The paired zone's card id; switch mode in the store triggers a device switch on
                // the controller.
                String moduleID = ZoneModuleStore.getModuleId(zone);

                if (moduleData.hasModule(moduleID)) {
                    boolean switchMode = moduleData.isSwitchMode(moduleID);
                    new StringBuilder().append("stateChanged - STATE_PAIRED - zone: ").append(zone)
                            .append(", switchMode: ").append(switchMode);

                    if (switchMode) {

                        speakerController.switchZoneDevice(zone);
                    }
                }

                // Focus moves to the paired zone's card, unfocusing the active one; focusModule
                // becomes null when the zone has no card.
                focusModule = moduleMap.get(moduleID);
                if (focusModule != null) {
                    pauseActiveModule();
                    focusModule.focus();
                }
                break;
            }
            case COMMUNICATION_LOST:
            case TAKEN_OVER: {

                new StringBuilder().append("stateChanged - ").append(controllerEvent).append(" - zone: ").append(zone);

                // The zone card is removed without dismissing panels; the zone panels are
                // dismissed separately below.
                selectZone(ZoneModuleStore.getModuleId(zone), false);
                // A fixed command is sent to the player for the zone before the zone is stopped.
                PlayerFacade.getInstance().sendCommand(391808, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zone);

                PlayerFacade.getInstance().stopZone(zone);

                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {

                    activity.dismissZonePanels(zone);
                }

                // Other zones are checked for staleness too; this may block while the zone
                // speakers are polled.
                removeStaleZoneModules();
                break;
            }
            // Reconnecting only dismisses the zone's panels; the card stays.
            case RECONNECT_STARTED: {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {

                    mainActivity.dismissZonePanels(zone);
                }
                break;
            }
            // The zone stops playing and stale cards are removed; a powered-off zone with a card
            // may survive if it is in a protected state.
            case POWER_OFF: {

                PlayerFacade.getInstance().stopZone(zone);
                removeStaleZoneModules();
                break;
            }
            case FOUND_DEVICES:

                // Newly found devices are counted for analytics and end any discovery retry chain.
                reportDeviceCount();
                if (discoveryPending) clearDiscoveryFailure();
                break;
            case NETWORK_HAS_CHANGED:

                // A network change also ends a pending discovery chain, so onResume can start a
                // fresh one.
                if (discoveryPending) clearDiscoveryFailure();
                break;
            case STATE_UNPAIRED: {

                AbstractSpeakerModule module = moduleMap.get(ZoneModuleStore.getModuleId(zone));
                // The card is removed unless the zone is switching devices, in one of three
                // waiting states, or in switch mode.
                if (module != null && moduleData.getConnectionState(ZoneModuleStore.getModuleId(zone)) != ConnectionState.CONNECTED_OR_CONNECTING_SWITCH_DEVICE &&
                        moduleData.getConnectionState(ZoneModuleStore.getModuleId(zone)) != ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT &&
                        moduleData.getConnectionState(ZoneModuleStore.getModuleId(zone)) != ConnectionState.RECONNECTING_STATE &&
                        moduleData.getConnectionState(ZoneModuleStore.getModuleId(zone)) != ConnectionState.CONNECTED_SELECT_MUSIC_WITH_ACTIVE &&
                        !moduleData.isSwitchMode(ZoneModuleStore.getModuleId(zone))) {

                    removeModule(ZoneModuleStore.getModuleId(zone));
                }

                if (moduleData.isSwitchMode(ZoneModuleStore.getModuleId(zone))) {

                    // In switch mode a card may be missing for a stored zone, so missing cards are
                    // added back before the stale check.
                    addMissingZoneModules();
                }

                removeStaleZoneModules();
                break;
            }
            default:
                break;
        }
    }

    private void reportDeviceCount() {

        List devices = speakerController.getDeviceList();
        // Reported only with analytics enabled and at least one device.
        if (devices != null && !devices.isEmpty() && deviceManager.isAnalyticsEnabled()) {

            Map<String, String> props = new HashMap<>();

            String label = AnalyticsEvent.DEVICES.getLabel();

            // The count is sent as text, for example 3 devices as "3".
            props.put(ReportField.TOTAL_DEVICE_COUNT.getLabel(), String.valueOf(devices.size()));

            speakerController.reportEvent(label, props);
        }
    }
}
