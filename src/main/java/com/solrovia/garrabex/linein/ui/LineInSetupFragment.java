package com.solrovia.garrabex.linein.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.Source;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.linein.LineInConfig;
import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.linein.GarraBexDeviceWrapper;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EntryListener;
import com.solrovia.garrabex.sdk.controller.GroupListener;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.NetworkType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.SpeakerEventHandlers;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import databinding.LineInMusicTvAudioDialogLayoutBinding;
import app.update.state.UpdateAvailability;
import app.dialog.DialogWrapper;
import app.window.WindowFocusListener;
import app.list.ItemListAdapter;
import app.list.GenericSpinnerAdapter;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import app.zone.control.SpeakerZoneUtils;

/**
 * Sets up or edits a Line In stream: the source speaker, its input source, the mode and the output speakers.
 * It is started either for a source device or for an existing session of that source.
 */
public class LineInSetupFragment extends DummyWidgetFragment implements ZoneEventListener, WindowFocusListener,
        EntryListener, GroupListener {
    /**
     * Command codes used to determine the follow-up behavior to be executed after resolving MCU and update issues.
     */
    private enum SpeakerCommand {
        /**
         * Command code for selecting a device as source for a stream from.
         */
        LINE_IN_SOURCE_SPEAKER_SELECTION_COMMAND,
        /**
         * Command code for confirming a device as source for a stream from.
         */
        LINE_IN_SOURCE_SPEAKER_CONFIRM_COMMAND,
        /**
         * Command code for selecting a device as a destination for a stream from.
         */
        LINE_IN_DESTINATION_SPEAKER_SELECTION_COMMAND,
        /**
         * Command code for confirming a device as a destination for a stream from.
         */
        LINE_IN_DESTINATION_SPEAKER_CONFIRM_COMMAND
    }

    /**
     * Static, so one value is shared by every instance of the fragment. onCreate sets it to false
     * for a session launch, and refreshSelectionState sets it on each edit. In session mode,
     * updateConfirmButton enables the button only while it is true.
     */
    private static boolean canApplySelection;
    /**
     * Maps each list item rule to an on/off flag. It is filled once in the static block and passed
     * to resolveDrawable only for output rows whose device is already part of the current session.
     */
    private static final Map ruleDefaults = new HashMap<>();

    /**
     * Runs refreshRunnable on the main looper. setSourceDevice and onDestroy remove any pending
     * post, so a stale refresh cannot run after the source changes or the fragment goes away.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the row data (0 source, 1 input source, 2 mode) of the spinner touched last, or -1
     * when none is waiting. performRowClick uses it to replay that click after a restore.
     */
    private int pendingClickRow = -1;
    /**
     * Output candidates. refreshDeviceLists refills this from the controller's output devices and
     * leaves out the source itself unless the source hasAnySOrB.
     */
    private List<DeviceGroup> devices = new ArrayList<>();
    /**
     * Paired host ids of the checked outputs. saveConfig stores these, getSelectedDevices turns
     * them into devices, and refreshDeviceLists drops any id that is no longer valid.
     */
    private List<String> selectedDeviceIds = new ArrayList<>();
    /**
     * Baseline taken in onViewCreated. refreshSelectionState compares the live selection against
     * it to decide whether there is anything to apply.
     */
    private List<String> initialSelectedIds = new ArrayList<>();
    /**
     * Ids the user has explicitly unchecked. refreshDeviceLists and setSourceDevice skip these
     * when they merge saved output ids back in, so an unchecked device stays unchecked.
     */
    private List<String> deselectedIds = new ArrayList<>();
    /**
     * Input source names of the current source. The list comes either from InputSourceLoader
     * (comma-separated and split) or from a saved LineInConfig. Its size decides which form the
     * input source row takes.
     */
    private List<String> inputSourceList = new ArrayList<>();
    /**
     * Output ids passed in by newInstance. The session launch does not supply them, so the value
     * may be null, and setSourceDevice checks for null before merging them.
     */
    private ArrayList<String> savedOutputIds = new ArrayList<>();
    private String inputSource;
    /**
     * Maps row data (0, 1, 2) to the row's child position in the list. buildInputSourceItem fills
     * it, and it shifts when the input source row is left out.
     */
    private final SparseIntArray rowIndexByViewType = new SparseIntArray();
    /**
     * Ids that have already passed the MCU dialog. confirmSourceSelection passes this list on, so
     * validateDestination does not raise the MCU dialog again for those devices.
     */
    private List<String> pendingDeviceIds = new ArrayList<>();
    /**
     * The session being edited, or the one found for the source. onEntriesChanged keeps it current
     * while editing, and getDummyItems reads its entries to mark outputs that already belong to
     * it.
     */
    private PlaybackState session;
    private TextView confirmButton;
    private GarraBexController deviceManager;
    private UpdateManager updateManager;
    private ApplicationSingleton garraBexSettings;
    private Gson gson;
    private DeviceGroup sourceDevice;
    private LineInModeEnum initialMode;
    private String initialInputSource;
    private String selectedSourceId;
    private DeviceGroup pendingDevice;
    private SpeakerCommand pendingCommand;
    private SpeakerStatusResolver deviceItemHelper;
    private SpeakerDialogs speakerManager;
    private InputSourceLoader sourceLoader;
    private AlertDialog illustrationDialog;
    private AlertDialog oneDialog;
    private AlertDialog mcuDialog;
    private AlertDialog updateDialog;
    private AlertDialog allOptionsDialog;
    private AlertDialog inUseDialog;
    private AlertDialog legacyDialog;
    private AlertDialog oemSpeakerDialog;
    private SharedPreferences preferences;
    private LocalBroadcastManager localBroadcaster;
    private LineInConfig lineInConfig;
    private boolean restoredFromState;
    private boolean scrollToSelected;
    private boolean inRedistributionSession;
    /**
     * Number of TV multiroom devices the controller reports. 0 shows the no-speakers row, 1 shows
     * a fixed source row, and more shows a source spinner. The input source and mode rows appear
     * only when it is above 0.
     */
    private int deviceCount;
    /**
     * Time in milliseconds of the last FOUND_DEVICES event that led to a refresh. It starts at 0,
     * so the first such event always refreshes.
     */
    private long lastFoundDevicesTime;
    /**
     * True from loadInputSourceList until refreshRunnable runs. While it is true, a single input
     * source still gets its own row, so the user briefly sees which one was found.
     */
    private boolean loadingInputSources;
    private GenericSpinnerAdapter sourceDeviceAdapter;
    private GenericSpinnerAdapter lineInModeAdapter;
    private GenericSpinnerAdapter inputSourceAdapter;
    /**
     * True only when the fragment was created from an existing session. Together with
     * inRedistributionSession it makes the source row fixed, and together with session it switches
     * updateConfirmButton to change detection.
     */
    private boolean hasSession;
    private LineInModeEnum lineInMode;
    private Map<String, String> legacyModelNames;
    private String legacyMessage;
    /**
     * Ensures refreshRunnable is posted at most once until it runs or setSourceDevice resets it.
     */
    private boolean refreshScheduled;
    private boolean modeChanged;
    /**
     * Runs 2000 ms after a single input source was shown. It ends the loading state, rebuilds only
     * if isVisible() returns true, and then allows the next schedule.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The loading flag is cleared before the rebuild. With one input source,
            // buildInputSourceItem then returns null, so the single source row disappears and the
            // mode row moves up one position.
            loadingInputSources = false;
            if (isVisible()) {
                refreshList();
            }
            refreshScheduled = false;
        }
    };

    static {
        // Rules mapped to true stay on when resolveDrawable decides the icon and text of a device
        // already in the session. Rules mapped to false are turned off for those rows.
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Used to create new instances of {@link LineInSetupFragment}.
     *
     * @param aSourceDevice        The {@link Device} to be used as the source.
     * @param selectedDeviceIdList Ids of the output devices to preselect.
     * @return The the newly instantiated fragment.
     */
    static LineInSetupFragment newInstance(DeviceGroup aSourceDevice, ArrayList selectedDeviceIdList) {
        // "LineInSourceDevice" and the id list are read back in onCreate. A session launch takes its
        // source from the session instead.
        LineInSetupFragment fragment = new LineInSetupFragment();

        // onCreate reads these arguments back. The session key is absent here, so hasSession stays
        // false.
        Bundle args = new Bundle();
        args.putSerializable("LineInSourceDevice", aSourceDevice);
        args.putStringArrayList(LineInActivity.SELECTED_DEVICE_ID_LIST_KEY, selectedDeviceIdList);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Used to create new instances of {@link LineInSetupFragment} off of an existing {@link PlaybackState}.
     *
     * @param session The existing session to start Line In setup from.
     * @return A {@link LineInSetupFragment} instance, prepared with a saved session for edit launch.
     */
    static LineInSetupFragment newInstance(PlaybackState session) {
        LineInSetupFragment fragment = new LineInSetupFragment();

        Bundle args = new Bundle();
        // Only the session is stored here. onCreate gets sourceDevice from applySession, which
        // takes the session's leader entry, before it checks the source's features.
        args.putSerializable("LineInSourceSession", session);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Counterpart of onResume. Both listeners must be removed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        // These calls mirror the additions made in onResume.
        deviceManager.removeListener(this);
        deviceManager.removeEntryListener(this);
    }

    /**
     * Called from the mode adapter's onSpinnerTouched. The row data is an Integer row code, not a
     * position, and the position argument is ignored.
     */
    protected void rememberClickedRow(ListItemConfig item, int position) {
        // Remember which row was touched so the click can be replayed once the list is laid out again.
        pendingClickRow = (Integer) item.getData();
    }

    /**
     * Called from onSpinnerLaidOut. It acts only after a state restore, when scrollToSelected is
     * true. When the laid-out spinner is the one remembered in pendingClickRow, it clicks that
     * row's rowAction view so the open spinner comes back, then clears the flag. For example, with
     * no input source row, row 2 maps to child position 1.
     */
    protected void performRowClick(ListItemConfig item, int position) {
        if (scrollToSelected) {
            if (pendingClickRow == -1) {
                // No pending click.  Don't do anything.
                return;
            }

            int clickedRow = (Integer) item.getData();
            if (pendingClickRow == clickedRow) {
                // rowIndexByViewType turns the row code into a child position. An unmapped code
                // gives 0, and a null child is skipped.
                View input = getChildAtPosition(rowIndexByViewType.get(clickedRow));
                if (null != input) {
                    input.findViewById(ViewIds.rowAction).performClick();
                }
                scrollToSelected = false;
            }
        }
    }

    /**
     * Only acts when not editing. If an updated session carries the source's paired host id as its
     * name, setSourceDevice runs again through reloadSourceOnSession, which can switch the screen
     * into edit mode.
     */
    @Override
    public void onEntriesUpdated(List sessions, String localDeviceId) {
        if (inRedistributionSession) {
            return;
        }

        for (PlaybackState session : (List<PlaybackState>) sessions) {
            if (session.getName().equals(sourceDevice.getPairedHostId())) {
                reloadSourceOnSession(session);
                return;
            }
        }
    }

    /**
     * Chooses the toolbar navigation icon. TV audio mode gets its own icon, any other mode gets
     * the music icon, and before any mode is set the generic Line In icon is used.
     */
    @Override
    protected Drawable getNavigationIcon() {
        if (lineInMode != null) {
            if (lineInMode.equals(LineInModeEnum.LINE_IN_MODE_TV_AUDIO)) {
                return ContextCompat.getDrawable(requireContext(),
                        DrawableIds.tvAudioNavIcon);
            }
            return ContextCompat.getDrawable(requireContext(),
                    DrawableIds.musicNavIcon);
        }
        return ContextCompat.getDrawable(requireContext(),
                DrawableIds.lineInNavIcon);
    }

    /**
     * Listeners added here are removed in onPause. Then the screen is reconciled: if it was editing and
     * the session is gone, it finishes; if it was not editing and a session exists, it switches to
     * that session.
     */
    @Override
    public void onResume() {
        super.onResume();
        deviceManager.addZoneListener(this);
        deviceManager.addListener(this);

        // The session of the source may have changed while we were not listening.
        PlaybackState newSession = findSessionForDevice(sourceDevice);

        if (inRedistributionSession) {
            // The session we were editing is gone.
            if (null == newSession) {
                // A session that was being edited has ended, so the screen broadcasts
                // finish_line_in instead of staying on outdated data.
                finishWithMessage();
            }
        } else {
            if (null != newSession) {
                // A session for this source started while the screen was paused, so the screen
                // switches into edit mode for it.
                reloadSourceOnSession(newSession);
            }
        }
    }

    /**
     * Starts setup right away with the current selection and skips the validation, counting and
     * saving that confirmSourceSelection performs. The source is appended to the outputs when it
     * is not already among them.
     */
    public void startSetupForSelection() {
        List<DeviceGroup> outputDevices = getSelectedDevices();
        if (!outputDevices.contains(sourceDevice)) {
            outputDevices.add(sourceDevice);
        }
        startSetup(sourceDevice, lineInMode, inputSource, outputDevices);
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.lineInSetupLayout;
    }

    @Override
    public void onViewCreated(View aView, Bundle savedInstanceState) {
        super.onViewCreated(aView, savedInstanceState);

        // Takes the baseline that refreshSelectionState compares against: the selection, mode and
        // input source as they stand once the view exists. The confirm button is then set from
        // that state.
        initialSelectedIds.clear();
        initialSelectedIds.addAll(selectedDeviceIds);
        initialMode = lineInMode;
        initialInputSource = inputSource;
        updateConfirmButton();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Both flags are true only after a restore. restoredFromState keeps the next window focus
        // gain from clearing pendingClickRow, and scrollToSelected lets performRowClick replay the
        // remembered spinner click.
        restoredFromState = savedInstanceState != null;
        scrollToSelected = savedInstanceState != null;
        super.onViewStateRestored(savedInstanceState);
        if (null == savedInstanceState) {
            return;
        }
        // Reopens at most one dialog, chosen in this order. The MCU and update dialogs rely on
        // pendingDevice and pendingCommand, which survive because the instance is retained.
        if (savedInstanceState.getBoolean("LineInIllustrationDialogShownKey", false)) {
            showIllustrationDialog();
        } else if (savedInstanceState.getBoolean("LineInOneDeviceDialogShownKey")) {
            showOneDeviceDialog();
        } else if (savedInstanceState.getBoolean("LineInMcuDialogShownKey")) {
            showSpeakerSelectionDialog(pendingDevice, pendingCommand);
        } else if (savedInstanceState.getBoolean("LineInUpdateDialogShownKey")) {
            showUpdateDialog(pendingDevice);
        } else if (savedInstanceState.getBoolean("LineInNoOutputSpeakerDialogShownKey")) {
            showNoOutputDialog();
        } else if (savedInstanceState.getBoolean("LineInInUseDialogShownKey")) {
            showInUseDialog();
        } else if (savedInstanceState.getBoolean("LineInMoreSpeakersRequiredDialogShownKey")) {
            showMoreSpeakersRequiredDialog();
        } else if (savedInstanceState.getBoolean("LineInLegacyModeOptimizedSpeakerDialogShownKey")) {
            showLegacyModeDialog();
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Handles three kinds of row data. A DeviceGroup output row toggles, and a device that is
     * already selected can be unchecked without validation. The no-speakers marker shows a toast.
     * The Integer 0 source row explains why the source cannot be changed. Rows carrying 1 or 2,
     * and headers without data, do nothing here.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        Object data = item.getData();
        if (data instanceof DeviceGroup) {
            DeviceGroup device = (DeviceGroup) data;
            // Selecting a new output runs the full destination checks with the MCU dialog allowed
            // and optionsAvailable true, so the legacy mode dialog may open and the device is
            // still accepted.
            if (selectedDeviceIds.contains(device.getPairedHostId())
                    || validateDestination(device, true,
                    SpeakerCommand.LINE_IN_DESTINATION_SPEAKER_SELECTION_COMMAND, true)) {
                onDestinationSelected(device);
            }
        } else if (data != null && data == "NoSourceDeviceItem") {
            Toast.makeText(getActivity(), getString(ResourceIds.noSpeakersFound),
                    Toast.LENGTH_LONG).show();
        } else if (data != null && ((Integer) data) == 0) {
            // An edited session's source cannot be swapped. With devices present, the one-device
            // dialog explains the fixed source; with none, a toast says so.
            if (inRedistributionSession) {
                Toast.makeText(view.getContext(), ResourceIds.sourceLockedInSession,
                        Toast.LENGTH_SHORT).show();
            } else {
                if (deviceCount > 0) {
                    showOneDeviceDialog();
                } else {
                    Toast.makeText(view.getContext(),
                            ResourceIds.noSpeakersFound, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onVolumeChanged(String anId) {

    }

    /**
     * Mirrors onEntriesUpdated. When the source's session is removed while the screen is not
     * editing, the screen re-runs setSourceDevice, which asks the controller again whether a
     * session exists.
     */
    @Override
    public void onEntriesRemoved(List sessions, String localDeviceId) {
        if (inRedistributionSession) {
            return;
        }

        for (PlaybackState session : (List<PlaybackState>) sessions) {
            if (session.getName().equals(sourceDevice.getPairedHostId())) {
                reloadSourceOnSession(session);
                return;
            }
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.lineInTheme;
    }

    @Override
    protected String getDataKey() {
        return "LineInSetupFragment";
    }

    @Override
    protected void onItemHold(ListItemConfig item, int parentPosition, int position, long id) {
        int row = (Integer) item.getData();
        if (row == 0) {
            DeviceGroup device = (DeviceGroup) sourceDeviceAdapter.getItem(position).getData();
            if (sourceDevice == null || !sourceDevice.getPairedHostId().equalsIgnoreCase(device.getPairedHostId())) {
                // A source that fails validation is not applied. The rebuild puts the spinner back
                // on the current source, and the MCU dialog may then finish the change through
                // LINE_IN_SOURCE_SPEAKER_SELECTION_COMMAND.
                if (validateSource(device, true, SpeakerCommand.LINE_IN_SOURCE_SPEAKER_SELECTION_COMMAND)) {
                    setSourceDevice(device);
                } else {
                    refreshList();
                }
            }
        } else if (row == 1) {
            String source = (String) inputSourceAdapter.getItem(position).getData();
            if (inputSource == null || !inputSource.equalsIgnoreCase(source)) {
                setInputSource(source);
            }
        } else if (row == 2) {
            LineInModeEnum mode = (LineInModeEnum) lineInModeAdapter.getItem(position).getData();
            if (lineInMode != mode) {
                setLineInMode(mode);
            }
        }
        // Once a selection has been handled, no spinner click is waiting to be replayed.
        pendingClickRow = -1;
    }

    @Override
    protected CharSequence getSubtitle() {
        if (lineInMode != null) {
            return lineInMode.equals(LineInModeEnum.LINE_IN_MODE_TV_AUDIO) ?
                    getResources().getString(
                            ResourceIds.tvAudioTitle) :
                    getResources().getString(
                            ResourceIds.musicTitle).toUpperCase();
        }
        return getResources().getString(
                ResourceIds.lineInTitle);
    }

    @Override
    public void onEntriesChanged(List sessions, String localDeviceId) {
        // Only an edit screen tracks the session. Otherwise updates arrive through
        // onEntriesUpdated.
        if (!inRedistributionSession) {
            return;
        }

        // Keep the edited session current
        for (PlaybackState newList : (List<PlaybackState>) sessions) {
            if (newList.getName().equals(sourceDevice.getPairedHostId())) {
                session = newList;
                break;
            }
        }
    }

    @Override
    public void onEntriesAdded(List sessions, String localDeviceId) {
        // While editing, a newly added session named after the source means the edited one was
        // replaced, so the screen closes with a message.
        if (!inRedistributionSession) {
            return;
        }

        for (PlaybackState session : (List<PlaybackState>) sessions) {
            if (session.getName().equals(sourceDevice.getPairedHostId())) {
                finishWithMessage();
                return;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A normal focus gain drops any remembered spinner click. The first gain after a restore
        // keeps it so performRowClick can replay it, and later gains clear it again.
        if (hasFocus && !restoredFromState) {
            pendingClickRow = -1;
        }
        restoredFromState = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Controller, update manager and settings are singletons fetched once. The rest of the
        // fragment uses these fields without null checks.
        deviceManager = GarraBexController.getInstance();
        updateManager = UpdateManager.getInstance();
        garraBexSettings = ApplicationSingleton.getInstance();
        gson = new Gson();
        speakerManager = new SpeakerDialogs(getContext());
        // Retaining the instance keeps every field across configuration changes. That is why
        // onViewStateRestored can reopen dialogs using pendingDevice, pendingCommand and
        // legacyMessage.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        sourceDevice = (DeviceGroup) args.getSerializable("LineInSourceDevice");
        savedOutputIds = args.getStringArrayList(LineInActivity.SELECTED_DEVICE_ID_LIST_KEY);
        PlaybackState existingSession = (PlaybackState) args.getSerializable("LineInSourceSession");
        session = existingSession;
        if (existingSession != null) {
            hasSession = true;
            // canApplySelection is static, so it is reset here. That keeps a value left by an
            // earlier instance from enabling the apply button before the user changes anything.
            canApplySelection = false;
            // For a session launch, this replaces the null sourceDevice from the arguments with
            // the session's leader and preselects the session's entries.
            applySession(existingSession);
        }
        // The source must support TV multiroom or line in. Otherwise creation fails at once with
        // an IllegalStateException.
        if (!sourceDevice.supportsFeature(InputSource.TV_MULTIROOM)
                && !sourceDevice.supportsFeature(InputSource.LINE_IN)) {
            throw new IllegalStateException("Device [" + sourceDevice.getSelectedName()
                    + "] - No support forMulti room and LineIn");
        }
        // Fills devices and deviceCount before any view exists, because getDummyItems depends on
        // both.
        refreshDeviceLists();
        new StringBuilder().append("LineInSetupFragment for Device [").append(sourceDevice.getSelectedName())
                .append("]");
        // legacyModelNames must exist before validateDestination runs for a source that
        // hasAnySOrB.
        initModelNames();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the loader keeps its result from updating lists that no longer belong to a
        // live fragment. Removing refreshRunnable does the same for the delayed rebuild.
        if (sourceLoader != null) {
            sourceLoader.cancel2(true);
            sourceLoader = null;
        }
        mainHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each dialog is dismissed and its field set to null when the view goes, so dialogs do not
        // outlive the window they were shown in, and saveResultSet later sees none of them as
        // showing.
        if (illustrationDialog != null) {
            if (illustrationDialog.isShowing()) {
                illustrationDialog.dismiss();
            }
            illustrationDialog = null;
        }
        if (oneDialog != null) {
            if (oneDialog.isShowing()) {
                oneDialog.dismiss();
            }
            oneDialog = null;
        }
        if (mcuDialog != null) {
            if (mcuDialog.isShowing()) {
                mcuDialog.dismiss();
            }
            mcuDialog = null;
        }
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            updateDialog = null;
        }
        if (oemSpeakerDialog != null) {
            if (oemSpeakerDialog.isShowing()) {
                oemSpeakerDialog.dismiss();
            }
            oemSpeakerDialog = null;
        }
        if (inUseDialog != null) {
            if (inUseDialog.isShowing()) {
                inUseDialog.dismiss();
            }
            inUseDialog = null;
        }
        if (allOptionsDialog != null) {
            if (allOptionsDialog.isShowing()) {
                allOptionsDialog.dismiss();
            }
            allOptionsDialog = null;
        }
        if (legacyDialog != null) {
            if (legacyDialog.isShowing()) {
                legacyDialog.dismiss();
            }
            legacyDialog = null;
        }
    }

    /**
     * Builds every row of the list. A source header comes first, then the source row and
     * optionally the input source and mode rows, then an output header and one checkable row per
     * output device. The method also sets lineInMode for some sources, as a side effect of
     * building.
     */
    @Override
    protected List getDummyItems() {
        List<ListItemConfig> items = new ArrayList<>();
        ListItemType headerType;
        ListItemConfig sourceHeader = new ListItemConfig(headerType = ListItemType.LIST_ITEM_COLORABLE_HEADER);
        sourceHeader.setSelectable(false);
        sourceHeader.setTitle(getResources().getString(ResourceIds.sourceHeader).toUpperCase(Locale.getDefault()));
        items.add(sourceHeader);
        items.add(buildSourceItem());
        // A source that hasAnySOrB gets only its source row, and the mode is forced to TV audio. A
        // source whose lower-cased model name is in tvAudioModelNames is also forced to TV audio
        // and gets an input source row but no mode row. Every other source gets both rows, but
        // only when devices exist.
        if (sourceDevice.hasAnySOrB()) {
            lineInMode = LineInModeEnum.LINE_IN_MODE_TV_AUDIO;
        } else if (ApplicationSingleton.tvAudioModelNames.contains(sourceDevice.getModelName().toLowerCase())) {
            lineInMode = LineInModeEnum.LINE_IN_MODE_TV_AUDIO;
            if (deviceCount > 0) {
                ListItemConfig inputItem = buildInputSourceItem();
                if (inputItem != null) {
                    items.add(inputItem);
                }
            }
        } else if (deviceCount > 0) {
            ListItemConfig inputItem = buildInputSourceItem();
            if (inputItem != null) {
                items.add(inputItem);
            }
            items.add(buildModeItem());
        }
        ListItemConfig outputHeader = new ListItemConfig(headerType);
        outputHeader.setSelectable(false);
        outputHeader.setTitle(getResources().getString(ResourceIds.outputHeader).toUpperCase(Locale.getDefault()));
        items.add(outputHeader);

        // Outputs of the session of the current source
        List<String> sessionOutputIds = new ArrayList<>();
        // Collects the output ids of the session only when that session belongs to the current
        // source. The leader id is added when containsLeader() returns false.
        if (session != null && session.getName().equals(sourceDevice.getPairedHostId())) {
            for (DeviceGroup device : (List<DeviceGroup>) session.getSortedEntries()) {
                sessionOutputIds.add(device.getPairedHostId());
            }
            if (!session.containsLeader()) {
                sessionOutputIds.add(session.getLeaderEntry().getPairedHostId());
            }
        }

        // These holders are passed to the resolver calls, and after each call the loop reads them
        // to choose the title color, subtitle and title suffix.
        AtomicBoolean useBottomView = new AtomicBoolean(false);
        AtomicBoolean useSubText = new AtomicBoolean(false);
        AtomicBoolean greyedOut = new AtomicBoolean(false);
        AtomicBoolean redTitleText = new AtomicBoolean(false);
        StringBuilder subtextBuilder = new StringBuilder();
        Context ctx = requireContext();
        // Chooses a color from speakerTypeIdsView by cycling. It advances only for rows that use
        // the bottom view. For example, with 3 colors and styleIndex 4, the color at index 1 is
        // used.
        int styleIndex = 0;
        for (DeviceGroup device : devices) {
            // Devices that hasAnySOrB never get an output row.
            if (device.hasAnySOrB()) {
                continue;
            }
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);
            String title = device.getSelectedName();
            int color;
            String subtitle;
            Drawable icon;
            // The first matching branch decides the row. Legacy-only devices are disabled unless
            // the source hasAnySOrB. TV audio flagged or unsupported devices are disabled in TV
            // audio mode. Only sources that hasAnySOrB apply the band check.
            if (!sourceDevice.hasAnySOrB() && isLegacyModeOnly(device)) {
                greyedOut.set(true);
                subtitle = getString(ResourceIds.legacyModeOnly);
                color = ContextCompat.getColor(ctx, android.R.color.black);
                icon = ContextCompat.getDrawable(ctx, DrawableIds.unavailableIcon);
            } else if (lineInMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO
                    && ApplicationSingleton.isTvAudioFlagged(device)) {
                greyedOut.set(true);
                subtitle = getString(ResourceIds.legacyModeOnly);
                color = ContextCompat.getColor(ctx, android.R.color.black);
                icon = ContextCompat.getDrawable(ctx, DrawableIds.unavailableIcon);
            } else if (device.hasAnySOrB() && device instanceof SpeakerLayout
                    && ((SpeakerLayout) device).getSetupType() != SpeakerLayout.SetupType.NOT_YET_SETUP) {
                greyedOut.set(true);
                subtitle = getString(ResourceIds.speakerUnavailable);
                color = ContextCompat.getColor(ctx, android.R.color.black);
                icon = ContextCompat.getDrawable(ctx, DrawableIds.sobSpeakerIcon);
            } else if (lineInMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO && device.isTvAudioUnsupported()) {
                greyedOut.set(true);
                subtitle = getString(ResourceIds.speakerUnavailable);
                color = ContextCompat.getColor(ctx, android.R.color.black);
                icon = ContextCompat.getDrawable(ctx, DrawableIds.tvAudioUnsupportedIcon);
                listItem.setChecked(false);
            } else {
                // Band 1 shows the update-required text and band 2 the legacy-only text. Both are
                // greyed out with the unavailable icon.
                int bandMode = sourceDevice.hasAnySOrB() ? getFrequencyBand(device) : 0;
                if (bandMode != 0) {
                    greyedOut.set(true);
                    subtitle = getString(bandMode == 1 ? ResourceIds.speakerUpdateRequired : ResourceIds.legacyModeOnly);
                    color = ContextCompat.getColor(ctx, android.R.color.black);
                    icon = ContextCompat.getDrawable(ctx, DrawableIds.unavailableIcon);
                } else {
                    List speakerColors = SpeakerStatusResolver.speakerTypeIdsView;
                    int modelColorId = (Integer) speakerColors.get(styleIndex % speakerColors.size());
                    // Devices already in the source's session go through resolveDrawable with
                    // ruleDefaults. All others go through getSpeakerDrawableForGroup, both for the
                    // redistribution zone.
                    if (sessionOutputIds.contains(device.getPairedHostId())) {
                        icon = deviceItemHelper.resolveDrawable(device, modelColorId, useBottomView,
                                useSubText, subtextBuilder, greyedOut, redTitleText, ZoneId.REDISTRIBUTION_ZONE,
                                ruleDefaults, SpeakerStatusResolver.defaultRuleSettingsView);
                    } else {
                        icon = deviceItemHelper.getSpeakerDrawableForGroup(device, modelColorId, useBottomView, useSubText,
                                subtextBuilder, greyedOut, redTitleText, ZoneId.REDISTRIBUTION_ZONE);
                    }
                    if (useBottomView.get()) {
                        styleIndex++;
                    }
                    // Greyed rows get dark red when redTitleText is set and black otherwise.
                    // Enabled rows pass -666, and setTitleColor receives !greyedOut as its first
                    // argument.
                    color = greyedOut.get()
                            ? redTitleText.get() ? ContextCompat.getColor(ctx, android.R.color.holo_red_dark)
                            : ContextCompat.getColor(ctx, android.R.color.black) : -666;
                    if (useSubText.get()) {
                        subtitle = subtextBuilder.toString();
                    } else {
                        subtitle = null;
                        // When the resolver text is not used as a subtitle but is present, it is
                        // added to the title in parentheses, for example "Kitchen (text)".
                        if (subtextBuilder.length() > 0) {
                            title = title + " (" + subtextBuilder + ")";
                        }
                    }
                }
            }
            int checkBoxColorId = greyedOut.get() ? StringIds.disabledItemColor : StringIds.enabledItemColor;
            listItem.setTitle(title);
            listItem.setSubtitle(subtitle);
            listItem.setData(device);
            listItem.setSelectable(true);
            listItem.setIcon(icon);
            listItem.setGreyedOut(greyedOut.get());
            listItem.setTitleColor(!greyedOut.get(), color);
            listItem.setIconVisible(true);
            listItem.setCheckBoxColor(ContextCompat.getColor(ctx, checkBoxColorId));
            // A greyed row is never shown checked, even when its id is still in selectedDeviceIds.
            if (selectedDeviceIds.contains(device.getPairedHostId()) && !greyedOut.get()) {
                listItem.setChecked(true);
            }
            items.add(listItem);
        }
        // The title and navigation icon depend on lineInMode, which this build may have just
        // changed, so the action bar is refreshed with every rebuild.
        updateActionBar();
        return items;
    }

    /**
     * Returns one of three forms of the source row: a no-speakers row, a fixed row naming the
     * source, or a spinner of candidate sources.
     */
    private ListItemConfig buildSourceItem() {
        Context ctx = requireContext();
        // No TV multiroom devices at all: the row shows a tinted unavailable icon and the
        // no-speakers text.
        if (deviceCount == 0) {
            ListItemConfig sourceDeviceItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT);
            sourceDeviceItem.setTitle(getString(ResourceIds.noSpeakersFound));
            Drawable sourceDeviceListItemIcon = ContextCompat.getDrawable(ctx, DrawableIds.unavailableIcon);
            sourceDeviceListItemIcon = SpeakerViewUtils.tintDrawable(
                    sourceDeviceListItemIcon, ContextCompat.getColor(ctx, StringIds.noSpeakerTint));
            sourceDeviceItem.setIcon(sourceDeviceListItemIcon);
            // There is no device to store, so the item carries a marker string instead.
            sourceDeviceItem.setData("NoSourceDeviceItem");
            return sourceDeviceItem;
        }

        ListItemConfig sourceDeviceItem;
        // One device, or an edit of a session passed in at launch: the source cannot change, so a
        // plain row is enough.
        if (deviceCount == 1 || (inRedistributionSession && hasSession)) {
            sourceDeviceItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT);

            Drawable sourceDeviceListItemIcon;
            if (sourceDevice.hasAnySOrB()) {
                sourceDeviceListItemIcon = ContextCompat.getDrawable(ctx, DrawableIds.sobSpeakerIcon);
            } else {
                sourceDeviceListItemIcon = ContextCompat.getDrawable(ctx, DrawableIds.speakerIcon);
            }
            // The icon is tinted per brand. One brand value uses the first speaker type color; all
            // others use the enabled item color.
            if (BrandConstants.brand == Brand.PHILIPS) {
                sourceDeviceItem.setIcon(SpeakerViewUtils.tintDrawable(
                        sourceDeviceListItemIcon, ContextCompat.getColor(ctx,
                                (Integer) SpeakerStatusResolver.speakerTypeIdsView.get(0))));
            } else {
                sourceDeviceItem.setIcon(SpeakerViewUtils.tintDrawable(
                        sourceDeviceListItemIcon, ContextCompat.getColor(ctx, StringIds.enabledItemColor)));
            }
            String deviceTitle = sourceDevice.getSelectedName();
            sourceDeviceItem.setTitle(deviceTitle);

        } else {
            sourceDeviceItem = new ListItemConfig(ListItemType.LIST_ITEM_DIALOG_SPINNER);
            AtomicInteger currentSelectedPosition = new AtomicInteger(0);
            sourceDeviceAdapter = buildSourceAdapter(ctx, currentSelectedPosition);

            sourceDeviceItem.setSpinnerAdapter(sourceDeviceAdapter);
            sourceDeviceItem.setSpinnerSelection(currentSelectedPosition.get());
        }
        // Row code 0 marks the source row for onListItemClick and onItemHold.
        sourceDeviceItem.setData(0);
        return sourceDeviceItem;
    }

    /*
     * Builds the source speaker spinner. If the current source is not in the list, falls back to the
     * last used device, then to any other device, then to a legacy device.
     */
    private GenericSpinnerAdapter buildSourceAdapter(Context ctx, AtomicInteger currentSelectedPosition) {
        List<ListItemConfig> listItemConfigurations = new ArrayList<>();
        List<ListItemConfig> dialogItemConfigurations = new ArrayList<>();

        // helper objects to convey information from our Dynamic speaker objects to the layout
        AtomicBoolean useBottomView = new AtomicBoolean(false);
        AtomicBoolean useSubText = new AtomicBoolean(false);
        AtomicBoolean greyedOut = new AtomicBoolean(false);
        AtomicBoolean redTitleText = new AtomicBoolean(false);
        StringBuilder subtextBuilder = new StringBuilder();
        // Candidates come from the controller's TV multiroom list in alphabetical order, so the
        // spinner order follows names.
        List<DeviceGroup> allDevices = (List<DeviceGroup>) deviceManager.getDevices(InputSource.TV_MULTIROOM,
                SortOrder.ALPHABETICAL);
        DeviceGroup preferredDevice = null;
        // The id written by saveConfig on the last confirm. It is null if nothing was ever
        // confirmed.
        String deviceId = preferences.getString(
                "com.solrovia.garrabex.preference.line_in_last_used_device_id_preference", null);
        DeviceGroup legacySourceDevice = null;
        DeviceGroup fallbackDevice = null;
        int position = 0;
        boolean preferredSelected = false;
        int styleIndex = 0;
        for (DeviceGroup device : allDevices) {
            // Legacy-only devices get no spinner row and are never chosen as a fallback.
            if (isLegacyModeOnly(device)) {
                continue;
            }
            // Picks a replacement source in a single pass. Legacy devices are remembered first,
            // the saved id wins, and with no saved id the first non-legacy device wins. For
            // example, with no match for the saved id and the order A (legacy), B, C,
            // legacySourceDevice becomes A, fallbackDevice becomes B, and B is used.
            if (null == preferredDevice) {
                if (isLegacyDevice(device)) {
                    if (null == legacySourceDevice) {
                        legacySourceDevice = device;
                    }
                } else if (null == deviceId || device.getPairedHostId().equals(deviceId)) {
                    preferredDevice = device;
                } else if (null == fallbackDevice) {
                    fallbackDevice = device;
                }
            }

            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_RADIO_BUTTON);

            String title = device.getSelectedName();
            List speakerColors = SpeakerStatusResolver.speakerTypeIdsView;
            int modelDataID = (Integer) speakerColors.get(styleIndex % speakerColors.size());
            int color;
            Drawable icon;

            // Stereo pairs cannot be a source, so they are listed but disabled. Devices that need
            // an update show the in-use text, and devices in an active setup show the setup label.
            if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                greyedOut.set(true);
                listItem.setSubtitle(getString(ResourceIds.stereoPairNotSupported));
                color = ContextCompat.getColor(ctx, android.R.color.black);
                icon = ContextCompat.getDrawable(ctx, DrawableIds.unavailableIcon);
            } else if (isUpdateRequired(device)) {
                greyedOut.set(true);
                listItem.setSubtitle(getString(ResourceIds.speakerInUse));
                color = ContextCompat.getColor(ctx, android.R.color.black);
                icon = ContextCompat.getDrawable(ctx, DrawableIds.inUseIcon);
            } else if (device.hasAnySOrB() && device instanceof SpeakerLayout
                    && ((SpeakerLayout) device).getSetupType() != SpeakerLayout.SetupType.NOT_YET_SETUP) {
                greyedOut.set(true);
                listItem.setSubtitle(getString(ResourceIds.speakerSetupActiveLabel));
                color = ContextCompat.getColor(ctx, android.R.color.black);
                icon = ContextCompat.getDrawable(ctx, DrawableIds.sobSpeakerIcon);
            } else {
                icon = deviceItemHelper.getSpeakerDrawable(device, modelDataID, useBottomView,
                        useSubText, subtextBuilder,
                        greyedOut, redTitleText);
                if (useBottomView.get()) {
                    styleIndex++;
                }
                if (greyedOut.get()) {
                    if (redTitleText.get()) {
                        color = ContextCompat.getColor(ctx, android.R.color.holo_red_dark);
                    } else {
                        color = ContextCompat.getColor(ctx, android.R.color.black);
                    }
                } else {
                    color = -666;
                }
                if (useSubText.get()) {
                    listItem.setSubtitle(subtextBuilder.toString());
                } else if (subtextBuilder.length() > 0 && !device.hasAnySOrB()) {
                    title += " (" + subtextBuilder + ")";
                }
            }

            int radioButtonTitleColorId = greyedOut.get() ? StringIds.disabledItemColor : StringIds.enabledItemColor;
            listItem.setSelectable(true);
            listItem.setTitle(title);
            listItem.setIcon(icon);
            listItem.setGreyedOut(greyedOut.get());
            listItem.setIconVisible(true);
            listItem.setTitleColor(!greyedOut.get(), color);
            listItem.setRadioButtonColor(ContextCompat.getColor(ctx, radioButtonTitleColorId));
            listItem.setData(device);
            // The row of the current source is checked, and its index among the rows that were
            // actually added becomes the spinner selection.
            if (sourceDevice.getPairedHostId().equals(device.getPairedHostId())) {
                listItem.setChecked(true);
                currentSelectedPosition.set(position);
                preferredSelected = true;
            }
            listItemConfigurations.add(listItem);

            // the associated item in the drop down when a device is selected
            ListItemConfig dialogItem = new ListItemConfig(
                    ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);
            // One dialog item is added per list row, and each shows the current source's name and
            // icon with the source label.
            dialogItem.setIcon(SpeakerViewUtils.tintDrawable(sourceDevice.hasAnySOrB()
                    ? ContextCompat.getDrawable(ctx, DrawableIds.sobSpeakerIcon)
                    : ContextCompat.getDrawable(ctx, DrawableIds.speakerIcon),
                    ContextCompat.getColor(ctx, StringIds.enabledItemColor)));
            dialogItem.setTitle(sourceDevice.getSelectedName());
            dialogItem.setSubtitle(getString(ResourceIds.sourceSpeakerLabel));
            dialogItemConfigurations.add(dialogItem);

            position++;
        }

        // The adapter is reused across rebuilds of the same view. createContentView sets it to
        // null, so a new view gets a new adapter.
        if (sourceDeviceAdapter == null) {
            sourceDeviceAdapter = new GenericSpinnerAdapter(ctx, listItemConfigurations,
                    dialogItemConfigurations);
        } else {
            sourceDeviceAdapter.updateItems(listItemConfigurations, dialogItemConfigurations);
            sourceDeviceAdapter.notifyDataSetChanged();
        }

        // The current source is not among the candidates. After a toast, the saved device, then
        // the first other device, then a legacy device is applied. setSourceDevice rebuilds the
        // list, and that build finds the new source as long as the controller list has not
        // changed.
        if (!preferredSelected) {
            Toast.makeText(ctx, ResourceIds.previousSourceNotFound,
                    Toast.LENGTH_SHORT).show();
            if (null == preferredDevice) {
                if (null != fallbackDevice) {
                    preferredDevice = fallbackDevice;
                } else if (null != legacySourceDevice) {
                    preferredDevice = legacySourceDevice;
                }
            }
            if (null != preferredDevice) {
                setSourceDevice(preferredDevice);
            }
        }

        return sourceDeviceAdapter;
    }

    /*
     * Builds the input source row: a progress row while loading, a single row or a spinner.
     */
    private ListItemConfig buildInputSourceItem() {
        ListItemConfig inputSourceItem;
        int sourceCount = inputSourceList.size();
        Context ctx = requireContext();
        // Row form by size. 0 shows a searching progress row. 1 shows a plain row while loading
        // and posts a rebuild 2000 ms later; after loading, no row is shown. 2 or more shows a
        // spinner.
        switch (sourceCount) {
            case 0:
                inputSourceItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_INDETERMINATE_PROGRESSBAR);
                inputSourceItem.setIcon(ContextCompat.getDrawable(
                        ctx, DrawableIds.inputSourceIcon));
                inputSourceItem.setTitle(getString(ResourceIds.searchingInputSources));
                break;
            case 1:
                if (loadingInputSources) {
                    inputSourceItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT);
                    inputSourceItem.setIcon(ContextCompat.getDrawable(
                            ctx, DrawableIds.inputSourceIcon));
                    inputSourceItem.setTitle(getString(ResourceIds.singleInputSource));
                    if (!refreshScheduled) {
                        mainHandler.postDelayed(refreshRunnable, 2000);
                        refreshScheduled = true;
                    }
                } else {
                    inputSourceItem = null;
                }
                break;
            default:
                inputSourceItem = new ListItemConfig(ListItemType.LIST_ITEM_DIALOG_SPINNER);
                AtomicInteger currentSelectedPosition = new AtomicInteger();
                inputSourceAdapter = buildInputSourceAdapter(ctx, currentSelectedPosition);
                inputSourceItem.setSpinnerAdapter(inputSourceAdapter);
                inputSourceItem.setSpinnerSelection(currentSelectedPosition.get());
                break;
        }
        // With the row present, row codes 0, 1 and 2 map to positions 0, 1 and 2. Without it, the
        // mode row takes position 1. performRowClick depends on this mapping.
        if (inputSourceItem != null) {
            inputSourceItem.setData(1);
            rowIndexByViewType.put(0, 0);
            rowIndexByViewType.put(1, 1);
            rowIndexByViewType.put(2, 2);
        } else {
            // No input source row, so the mode row moves up by one.
            rowIndexByViewType.put(0, 0);
            rowIndexByViewType.put(2, 1);
        }

        return inputSourceItem;
    }

    /*
     * Builds the input source spinner with the current input source selected.
     */
    private GenericSpinnerAdapter buildInputSourceAdapter(Context ctx, AtomicInteger currentSelectedPosition) {
        List<ListItemConfig> listItemConfigurations = new ArrayList<>();
        List<ListItemConfig> dialogItemConfigurations = new ArrayList<>();

        int position = 0;

        // The spinner lists the sources in loader or config order.
        for (String source : inputSourceList) {
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_RADIO_BUTTON);

            listItem.setTitle(source);
            listItem.setData(source);

            // A null inputSource matches nothing, so the spinner falls back to position 0 and no
            // row is checked.
            if (source.equals(inputSource)) {
                listItem.setChecked(true);
                currentSelectedPosition.set(position);
            }
            listItemConfigurations.add(listItem);

            // the associated item in the drop down when a device is selected
            ListItemConfig dialogItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INFO);
            dialogItem.setTitle(source);
            dialogItem.setInfoText(getString(ResourceIds.inputSourceInfo));
            dialogItemConfigurations.add(dialogItem);

            position++;
        }

        if (inputSourceAdapter == null) {
            inputSourceAdapter = new GenericSpinnerAdapter(ctx, listItemConfigurations,
                    dialogItemConfigurations);
        } else {
            inputSourceAdapter.updateItems(listItemConfigurations, dialogItemConfigurations);
            inputSourceAdapter.notifyDataSetChanged();
        }
        return inputSourceAdapter;
    }

    /**
     * Row code 2 marks the mode spinner for onItemHold and performRowClick.
     */
    private ListItemConfig buildModeItem() {
        ListItemConfig lineInModeItem = new ListItemConfig(ListItemType.LIST_ITEM_DIALOG_SPINNER);
        AtomicInteger currentSelectedPosition = new AtomicInteger();
        lineInModeAdapter = buildModeAdapter(requireContext(), currentSelectedPosition);
        lineInModeItem.setSpinnerAdapter(lineInModeAdapter);
        lineInModeItem.setSpinnerSelection(currentSelectedPosition.get());
        lineInModeItem.setData(2);
        return lineInModeItem;
    }

    /*
     * Builds the Line In mode spinner with the current mode selected.
     */
    private GenericSpinnerAdapter buildModeAdapter(Context ctx, AtomicInteger currentSelectedPosition) {
        List<ListItemConfig> listItemConfigurations = new ArrayList<>();
        List<ListItemConfig> dialogItemConfigurations = new ArrayList<>();

        int position = 0;

        // One row per LineInModeEnum value in declaration order. Each row shows the mode's
        // description and icon, and the value itself is stored as the row data.
        for (LineInModeEnum mode : LineInModeEnum.values()) {

            String title = getString(mode.getDesResId());
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_RADIO_BUTTON);

            listItem.setTitle(title);
            listItem.setData(mode);
            listItem.setIconResource(mode.getIconResId());


            if (mode == lineInMode) {
                listItem.setChecked(true);
                currentSelectedPosition.set(position);
            }
            listItemConfigurations.add(listItem);

            // the associated item in the drop down when a device is selected
            ListItemConfig dialogItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INFO_BUTTON);

            dialogItem.setTitle(title);
            dialogItem.setInfoText(getString(ResourceIds.lineInModeInfo));
            dialogItem.setInfoButtonVisible(false);
            dialogItemConfigurations.add(dialogItem);

            position++;
        }

        if (lineInModeAdapter == null) {
            lineInModeAdapter = new GenericSpinnerAdapter(ctx, listItemConfigurations,
                    dialogItemConfigurations, new ItemListAdapter.ItemListener() {
                @Override
                public boolean onIconClick(ListItemConfig anItem, int anIndex) {
                    return false;
                }

                @Override
                public void onInfoClick(ListItemConfig anItem, int anIndex, TextView aTitleView) {

                }

                @Override
                public boolean hasIconAction(ListItemConfig anItem, int anIndex) {
                    return false;
                }

                @Override
                public boolean isItemSelected(ListItemConfig anItem, int anIndex) {
                    return false;
                }

                @Override
                public boolean onItemClick(ListItemConfig anItem, int anIndex) {
                    return handleIllustrationRequest();
                }

                @Override
                public boolean onLeftPress(ListItemConfig anItem, int anIndex, TextView aTitleView) {
                    return false;
                }

                @Override
                public boolean onLeftRelease(ListItemConfig anItem, int anIndex) {
                    return false;
                }

                @Override
                public boolean onRightPress(ListItemConfig anItem, int anIndex, TextView aTitleView) {
                    return false;
                }

                @Override
                public boolean onRightRelease(ListItemConfig anItem, int anIndex) {
                    return false;
                }

                @Override
                public boolean onOptionsClick(ListItemConfig anItem, int anIndex) {
                    return false;
                }

                @Override
                public void onSpinnerLaidOut(ListItemConfig anItem, int anIndex) {
                    performRowClick(anItem, anIndex);

                }

                @Override
                public void onCheckedChange(ListItemConfig anItem, int anIndex, CompoundButton buttonView, boolean isChecked) {

                }

                @Override
                public void onVolumeIconClick(ListItemConfig anItem, int anIndex) {

                }

                @Override
                public void onSpinnerItemSelected(ListItemConfig anItem, int parentPosition, int aPosition, long anId) {

                }

                @Override
                public void onSpinnerTouched(ListItemConfig anItem, int anIndex) {
                    rememberClickedRow(anItem, anIndex);
                }

                @Override
                public String getTag() {
                    return "LineInSetupFragment";
                }

                @Override
                public ApplicationSingleton.PaddingSide getSourceInfo() {
                    return ApplicationSingleton.PaddingSide.ALL;
                }

                @Override
                public boolean shouldOverrideCount() {
                    return false;
                }

                @Override
                public boolean onSeekStart(ListItemConfig anItem, int anIndex, int aLocation) {
                    return false;
                }

                @Override
                public boolean onSeekStop(ListItemConfig anItem, int anIndex, int aLocation) {
                    return false;
                }
            });
        } else {
            lineInModeAdapter.updateItems(listItemConfigurations, dialogItemConfigurations);
            lineInModeAdapter.notifyDataSetChanged();
        }
        return lineInModeAdapter;
    }

    /*
     * Used to get session based on the given device if it exists
     */
    private PlaybackState findSessionForDevice(DeviceGroup aDevice) {
        TreeMap allSpeakerDeviceMap = new TreeMap<>();
        AtomicReference streamSessions = new AtomicReference<>();
        AtomicReference allOtherDeviceMap = new AtomicReference<>(); //unused
        AtomicReference wiredSpeakerDeviceMap = new AtomicReference<>(); //unused
        AtomicReference steamSessions = new AtomicReference<>(); //unused
        // The controller fills the holders. The second one receives the stream session list that
        // is searched below.
        deviceManager.getDeviceMaps(allSpeakerDeviceMap, streamSessions, wiredSpeakerDeviceMap,
                allOtherDeviceMap, steamSessions);
        List redSessions = (List) streamSessions.get();

        if (redSessions != null) {
            for (PlaybackState session : (List<PlaybackState>) redSessions) {
                // A session belongs to a device when the session name equals the device's paired
                // host id, the same rule the entry listeners use.
                if (aDevice.getPairedHostId().equals(session.getName())) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Tells the user the line-in session is gone and closes line-in: LineInActivity finishes on
     * finish_line_in.
     */
    private void finishWithMessage() {
        Toast.makeText(getThemedContext(), Source.lineInSessionLostMessage, Toast.LENGTH_SHORT).show();
        getLocalBroadcastManager().sendBroadcast(new Intent("com.solrovia.garrabex.linein.ui.finish_line_in"));
    }

    /**
     * The device lists are recomputed before each rebuild, so rows, counts and selection pruning
     * reflect the controller's current state.
     */
    private void refreshList() {
        refreshDeviceLists();
        List listItemConfigurations = getDummyItems();
        setItems2(listItemConfigurations);
    }

    private void refreshDeviceLists() {
        // deviceCount counts TV multiroom devices, while the rows come from getOutputDevices, so
        // the two lists can differ.
        deviceCount = deviceManager.getDevices(InputSource.TV_MULTIROOM, SortOrder.ALPHABETICAL).size();
        List allDevices = deviceManager.getOutputDevices();
        // A null output list leaves the previous devices in place rather than emptying the list.
        if (allDevices != null) {
            devices.clear();

            if (sourceDevice.hasAnySOrB()) {
                devices.addAll(allDevices);
            } else {
                for (DeviceGroup device : (List<DeviceGroup>) allDevices) {
                    if (!device.equals(sourceDevice)) {
                        devices.add(device);
                    }
                }
            }
        }

        List<String> validDeviceIds = new ArrayList<>();
        for (DeviceGroup device : devices) {
            // With an ordinary source every listed device is valid. With a source that hasAnySOrB,
            // only devices in band 0 are.
            int bandMode = sourceDevice.hasAnySOrB() ? getFrequencyBand(device) : 0;

            if (bandMode == 0) {
                validDeviceIds.add(device.getPairedHostId());
            }
        }

        // Drops selected ids that are no longer valid, for example a device that left the network
        // or falls outside band 0.
        Iterator<String> deviceIterator = selectedDeviceIds.iterator();

        while (deviceIterator.hasNext()) {
            if (!validDeviceIds.contains(deviceIterator.next())) {
                deviceIterator.remove();
            }
        }

        // Ids from the saved config are merged back unless the user unchecked them or they are
        // invalid now. A source that hasAnySOrB clears the config's output list instead and
        // returns.
        if (lineInConfig != null) {
            List<String> outputDevices = lineInConfig.getOutputDeviceIdList();
            if (sourceDevice.hasAnySOrB()) {
                lineInConfig.getOutputDeviceIdList().clear();
                return;
            }
            for (String pairedDeviceId : outputDevices) {
                if (!selectedDeviceIds.contains(pairedDeviceId) && !deselectedIds.contains(pairedDeviceId) && validDeviceIds.contains(pairedDeviceId) && !selectedDeviceIds.contains(pairedDeviceId)) {
                    selectedDeviceIds.add(pairedDeviceId);
                }
            }
        }
    }

    /**
     * Makes sure the config's input source is one that still exists. A missing one is replaced by
     * the first listed source. For example, with list ["A","B"] and saved "C", it becomes "A" and
     * the result is true. It returns false only when the list is empty and the saved source is
     * absent, and setSourceDevice then drops the config.
     */
    private boolean ensureInputSourceValid(LineInConfig someConfig) {
        List<String> currentInputSourceList = someConfig.getInputSourceList();
        boolean returnValue = currentInputSourceList.contains(someConfig.getInputSource());

        // Fall back to the first input source when the saved one is gone
        if (!returnValue && !currentInputSourceList.isEmpty()) {
            someConfig.setInputSource(currentInputSourceList.get(0));
            returnValue = true;
        }

        return returnValue;
    }

    private static boolean isDifferentSourceDevice(PlaybackState aSession, DeviceGroup aDevice) {
        return !aDevice.getPairedHostId().equals(aSession.getName());
    }

    /**
     * The config is stored as JSON under the device's paired host id. A missing key reads as the
     * empty default, which returns null.
     */
    private LineInConfig loadConfig(String deviceName) {
        String json = preferences.getString(deviceName, "");
        if (!TextUtils.isEmpty(json)) {
            return gson.fromJson(json, LineInConfig.class);
        } else {
            return null;
        }
    }

    /**
     * Joins every digit of the name into a single number. For example, "AB12C3" gives 123. Null, a
     * name without digits, or a digit run too long for a long gives -1 because parsing fails.
     */
    private long parseDigitsToLong(String deviceName) {
        String filtered;
        long frequency = -1;

        if (deviceName == null) {
            return -1;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < deviceName.length(); i++) {
            char letter = deviceName.charAt(i);
            if (Character.isDigit(letter)) {
                builder.append(letter);
            }
        }

        filtered = builder.toString();

        try {
            frequency = Long.parseLong(filtered);
        } catch (Exception e) {
            new StringBuilder().append("convertStringToLong - Failed to parseLong, error is ").append(e);
        }
        return frequency;
    }

    /**
     * The keys are compared with the port names returned by getPortByName in validateDestination,
     * and each value fills the legacy mode message.
     */
    private void initModelNames() {
        legacyModelNames = new HashMap<>();
        legacyModelNames.put("B95_GC",
                getString(ResourceIds.modelNameB95));
        legacyModelNames.put("B10_GC",
                getString(ResourceIds.modelNameB10));
    }

    /*
     * Returns 0 when the device can be an output of a sob source, 1 when it is a bass device whose
     * number is below 600073, 2 when it is another device whose number is below 600073.
     */
    private int getFrequencyBand(DeviceGroup aDevice) {
        boolean bassMismatch = false, speakerMismatch = false;

        // Devices with a bass part that fall below the threshold get 1, and devices without one
        // that fall below it get 2. A name that cannot be parsed gives -1 and so always falls
        // below.
        if (aDevice.hasAnyBassDevice() && 600073 > parseDigitsToLong(aDevice.getLowestRankedName())) {
            bassMismatch = true;
        } else if (!aDevice.hasAnyBassDevice() && parseDigitsToLong(aDevice.getLowestRankedName()) < 600073) {
            speakerMismatch = true;
        }

        if (bassMismatch) {
            return 1;
        }
        if (speakerMismatch) {
            return 2;
        }
        return 0;
    }

    /**
     * Turns selectedDeviceIds into devices in selection order. Ids not present in devices are
     * dropped, and that includes the source when refreshDeviceLists left it out.
     */
    private List<DeviceGroup> getSelectedDevices() {
        List<DeviceGroup> selectedDeviced = new ArrayList<>();
        Map<String, DeviceGroup> allDevices = new HashMap<>();

        // Build a lookup map
        for (DeviceGroup device : devices) {
            allDevices.put(device.getPairedHostId(), device);
        }

        for (String deviceId : selectedDeviceIds) {
            DeviceGroup foundDevice = allDevices.get(deviceId);
            if (null != foundDevice) {
                selectedDeviced.add(foundDevice);
            }
        }

        return selectedDeviced;
    }

    /**
     * Toggles the device. An uncheck is recorded in deselectedIds so saved lists do not re-add it;
     * a check removes that record.
     */
    private void onDestinationSelected(DeviceGroup aDevice) {
        String deviceId = aDevice.getPairedHostId();
        if (selectedDeviceIds.contains(deviceId)) {
            selectedDeviceIds.remove(deviceId);
            if (!deselectedIds.contains(deviceId)) {
                deselectedIds.add(deviceId);
            }
        } else {
            selectedDeviceIds.add(deviceId);
            deselectedIds.remove(deviceId);
        }

        refreshSelectionState();
    }

    /**
     * In session mode the button is enabled only when the selection differs from the session and
     * canApplySelection is true. Otherwise any selected output enables it.
     */
    private void updateConfirmButton() {
        if (null != session && hasSession) {
            if (sessionChanged(session, sourceDevice, lineInMode, inputSource, getSelectedDevices()) && canApplySelection) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        } else if (selectedDeviceIds.size() > 0) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    /**
     * aSourceId is selectedSourceId, which stays null until the MCU dialog sets it. On a plain
     * confirm sourceChanged is therefore true and the source goes through the MCU check. After the
     * dialog confirmed the source, the ids match and that check is skipped.
     */
    private void confirmSourceSelection(String aSourceId, List<String> aDeviceIdList) {
        boolean proceed = false;
        if (deviceCount == 0) {
            Toast.makeText(requireContext(), ResourceIds.noSpeakersFound, Toast.LENGTH_SHORT).show();
            return;
        }
        if (inputSource == null) {
            Toast.makeText(requireContext(), ResourceIds.noInputSourceSelected, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean sourceChanged = !sourceDevice.getPairedHostId().equals(aSourceId);
        boolean valid = validateSource(sourceDevice, sourceChanged,
                SpeakerCommand.LINE_IN_SOURCE_SPEAKER_CONFIRM_COMMAND);
        if (!valid) {
            return;
        }
        List<DeviceGroup> outputDevices = getSelectedDevices();
        if (!outputDevices.contains(sourceDevice)) {
            outputDevices.add(sourceDevice);
        }
        // A stereo pair counts as two outputs in TV audio mode
        int outputCount = 0;
        // Each output, the source included, is validated in order, and the first failure stops the
        // loop. Ids already in aDeviceIdList skip the MCU dialog.
        for (DeviceGroup device : outputDevices) {
            if (!validateDestination(device, !aDeviceIdList.contains(device.getPairedHostId()),
                    SpeakerCommand.LINE_IN_DESTINATION_SPEAKER_CONFIRM_COMMAND, false)) {
                valid = false;
                break;
            }
            if (lineInMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO
                    && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                outputCount += 2;
                continue;
            }
            outputCount++;
        }
        if (valid) {
            // Example in music mode with the source's own id selected and 4 other outputs: the
            // count is 5, it is reduced to 4, and setup proceeds. If the source is not selected,
            // it is appended, 4 others give 5, and the too-many toast appears.
            if (outputCount == 0) {
                showNoOutputDialog();
            } else if (outputCount == 1 && selectedDeviceIds.contains(sourceDevice.getPairedHostId())) {
                showMoreSpeakersRequiredDialog();
            } else {
                switch (lineInMode) {
                    case LINE_IN_MODE_MUSIC:
                        if (selectedDeviceIds.contains(sourceDevice.getPairedHostId())) {
                            outputCount--;
                        }
                        break;
                    case LINE_IN_MODE_TV_AUDIO:
                        break;
                    default:
                        throw new IllegalStateException("Unknown Line-in Mode");
                }
                if (outputCount > 4) {
                    // The TV audio text is used only when editing a music session in TV audio
                    // mode. Every other case uses the general too-many text.
                    int message = session != null
                            && session.getSessionType() == SessionType.GARRABEX_REDISTRIBUTION_SESSION
                            && lineInMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO
                            ? ResourceIds.tooManySpeakersTvAudio : ResourceIds.tooManySpeakers;
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    proceed = true;
                }
            }
        }
        if (proceed) {
            // The config is saved before any broadcast, so the next launch finds this selection
            // and this source as the last one used.
            saveConfig();
            if (inRedistributionSession) {
                if (sessionChanged(session, sourceDevice, lineInMode, inputSource, outputDevices)) {
                    // A change that keeps the session's mode and source is sent as an in-place
                    // edit. A changed mode or source goes through a new setup that carries the old
                    // session. With no change, the screen simply closes.
                    if (!isSessionModeMismatch(session, lineInMode) && !isDifferentSourceDevice(session, sourceDevice)) {
                        broadcastStartEdit(session, lineInMode, inputSource, outputDevices);
                        return;
                    }
                    sendSetupIntent(sourceDevice, session, lineInMode, inputSource, outputDevices);
                    return;
                }
                Intent finishIntent = new Intent("com.solrovia.garrabex.linein.ui.finish_line_in");
                localBroadcaster.sendBroadcast(finishIntent);
                return;
            }
            broadcastSourceSetup(sourceDevice, outputDevices);
        }
    }

    /**
     * Shows the speaker settings dialog. Confirm opens the external utility app by package name,
     * cancel does nothing, and skip or dismiss pass the callback to SpeakerEventHandlers.
     */
    private void registerSpeakerListener() {
        speakerManager.showSettingsDialog(new SpeakerDialogs.DialogCallback() {
            @Override
            public void onConfirm() {
                openPr5Utility();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSkip() {
                SpeakerEventHandlers.handleDisconnected(this);
            }

            @Override
            public void onDismiss() {
                SpeakerEventHandlers.handleConnecting(this);
            }
        });
    }

    private void openPr5Utility() {
        ApplicationSingleton.launchExternalApp(getContext(), "com.solrovia.pr5utility");
    }

    private void broadcastSourceSetup(DeviceGroup aSelectedSourceDevice, List<DeviceGroup> aDevices) {
        // The network type is the value of the first entry in the source's settings map.
        NetworkType networkType = (NetworkType) ((Map.Entry) aSelectedSourceDevice.getSettingsMap().entrySet()
                .iterator().next()).getValue();

        if (null != networkType) {
            switch (networkType) {
                // On 2.4 GHz the source name is broadcast for a warning instead of starting setup.
                // Wired, 5 GHz and other networks start setup directly, and a null or other type
                // does nothing.
                case WIRELESS_2_4_G: {
                    Intent selectedSourceDevice = new Intent("com.solrovia.garrabex.stream_from_2_4_ghz_warning");
                    selectedSourceDevice.putExtra("LineInSourceDevice", sourceDevice.getSelectedName());
                    localBroadcaster.sendBroadcast(selectedSourceDevice);
                }
                break;
                case WIRED:
                case WIRELESS_5_G:
                case OTHER_NETWORK_TYPE:
                    startSetup(sourceDevice, lineInMode, inputSource, aDevices);
                    break;
                default:
                    break;
            }
        }
    }

    private void showIllustrationDialog() {
        Activity ctx = getActivity();

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(ctx);
        builder.setCancelable(true);
        Rect r = new Rect();

        // The visible display frame of the decor view is read into r before the dialog layout is
        // inflated.
        Window w = ctx.getWindow();
        View dv = w.getDecorView();
        dv.getWindowVisibleDisplayFrame(r);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        LineInMusicTvAudioDialogLayoutBinding binding = (LineInMusicTvAudioDialogLayoutBinding) DataBindingUtil
                .inflate(inflater,
                        ResourceIdsSetOne.lineInIllustrationDialog,
                        null, false);

        // The dialog is created before the binding gets its handler, because DialogWrapper wraps
        // the created dialog. The view is set after creation and before show.
        illustrationDialog = builder.create();

        DialogWrapper wrapper = new DialogWrapper(illustrationDialog);
        binding.setHandler(wrapper);

        illustrationDialog.setView(binding.getRoot());

        illustrationDialog.show();
    }

    private void showOneDeviceDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(),
                ResourceIdsSetSeven.dialogTheme);
        builder.setTitle(ResourceIds.oneDeviceTitle);
        builder.setMessage(ResourceIds.oneDeviceMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the first press of the search key, so it does not reach
                // the activity. Later repeats are not consumed.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        oneDialog = builder.create();
        oneDialog.show();
    }

    private void showMoreSpeakersRequiredDialog() {
        // The field for this dialog is allOptionsDialog, and any earlier instance is dismissed so
        // only one is open.
        if (allOptionsDialog != null) {
            allOptionsDialog.dismiss();
            allOptionsDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(),
                ResourceIdsSetSeven.dialogTheme);

        builder.setTitle(ResourceIds.moreSpeakersRequiredTitle);
        builder.setMessage(ResourceIds.moreSpeakersRequiredMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        allOptionsDialog = builder.create();
        allOptionsDialog.show();
    }

    private void showSpeakerSelectionDialog(final DeviceGroup aDevice, final SpeakerCommand aCommand) {
        FragmentActivity ctx = getActivity();
        // The settings object builds the MCU update dialog and may return null. The positive click
        // still runs the unsupported-device check before it continues the interrupted step named
        // by aCommand.
        mcuDialog = garraBexSettings
                .createMcuUpdateDialog(
                        ctx,
                        aDevice,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (!handleUnsupportedDevice(aDevice)) {
                                    return;
                                }
                                switch (aCommand) {
                                    case LINE_IN_DESTINATION_SPEAKER_SELECTION_COMMAND:
                                        // Adding the id to pendingDeviceIds lets the follow-up
                                        // confirm validate this device without showing the MCU
                                        // dialog again.
                                        pendingDeviceIds.add(aDevice.getPairedHostId());
                                        onDestinationSelected(aDevice);
                                        break;
                                    case LINE_IN_DESTINATION_SPEAKER_CONFIRM_COMMAND:
                                        pendingDeviceIds.add(aDevice.getPairedHostId());
                                        confirmSourceSelection(selectedSourceId, pendingDeviceIds);
                                        break;
                                    case LINE_IN_SOURCE_SPEAKER_SELECTION_COMMAND:
                                        // Setting selectedSourceId to the device makes the next
                                        // confirmSourceSelection see an unchanged source, so
                                        // validateSource skips both the MCU and the unsupported
                                        // checks.
                                        selectedSourceId = aDevice.getPairedHostId();
                                        pendingDeviceIds.add(aDevice.getPairedHostId());
                                        setSourceDevice(aDevice);
                                        break;
                                    case LINE_IN_SOURCE_SPEAKER_CONFIRM_COMMAND:
                                        selectedSourceId = aDevice.getPairedHostId();
                                        pendingDeviceIds.add(aDevice.getPairedHostId());
                                        confirmSourceSelection(selectedSourceId, pendingDeviceIds);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, ResourceIds.mcuUpdateTitle,
                        ResourceIds.mcuUpdateMessage,
                        ResourceIds.mcuUpdateButton);
        // pendingDevice and pendingCommand are stored only when a dialog was created. onViewStateRestored uses them
        // to reopen it.
        if (mcuDialog != null) {
            pendingDevice = aDevice;
            pendingCommand = aCommand;
            mcuDialog.show();
        }
    }

    private void showNoOutputDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(),
                ResourceIdsSetSeven.dialogTheme);
        builder.setTitle(ResourceIds.noOutputSpeakerTitle);
        builder.setMessage(ResourceIds.noOutputSpeakerMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        // The no-output dialog is kept in oemSpeakerDialog, which is the field saveResultSet
        // checks for it.
        oemSpeakerDialog = builder.create();
        oemSpeakerDialog.show();
    }

    private void showUpdateDialog(final DeviceGroup aDevice) {
        final Context ctx = requireContext();

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(
                ctx);
        builder.setIcon(ContextCompat.getDrawable(
                ctx, DrawableIds.updateIcon));
        builder.setTitle(ResourceIds.speakerUpdateRequired);
        builder.setMessage(ResourceIds.speakerUpdateRequiredMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // The positive button only cancels. The negative button starts the update path.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setNegativeButton(ResourceIds.updateNow,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent updateIntent = null;
                        UpdateAvailability updateAvailability = updateManager.getUpdateSession(aDevice);

                        // No longer supported devices, or a running update, lead to the
                        // update-available transition. Any other state except NO_UPDATE leads to
                        // the update transition, and NO_UPDATE sends nothing.
                        if (updateAvailability == UpdateAvailability.NO_LONGER_SUPPORTED
                                || updateAvailability == UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY
                                || updateManager.isUpdateRunning()
                                ) {

                            updateIntent = new Intent();
                            updateIntent
                                    .setAction("com.solrovia.garrabex.linein.ui.line_in_transition_to_main_menu_and_start_update_available");

                        } else if (updateAvailability != UpdateAvailability.NO_UPDATE) {
                            updateIntent = new Intent();
                            updateIntent
                                    .setAction("com.solrovia.garrabex.linein.ui.line_in_transition_to_main_menu_and_start_update");
                        }

                        if (updateIntent != null)
                            localBroadcaster.sendBroadcast(updateIntent);
                    }
                });

        // An earlier update dialog is dismissed so only one is showing. pendingDevice is kept so a
        // restore can reopen the dialog for the same device.
        if (updateDialog != null) {
            updateDialog.dismiss();
        }

        pendingDevice = aDevice;
        updateDialog = builder.create();
        updateDialog.show();
    }

    private void showInUseDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(),
                ResourceIdsSetSeven.dialogTheme);
        builder.setTitle(ResourceIds.inUseTitle);
        builder.setMessage(ResourceIds.inUseMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        inUseDialog = builder.create();
        inUseDialog.show();
    }

    /**
     * Shows the dialog for a destination device that is optimized for legacy mode.
     */
    private void showLegacyModeDialog() {
        if (legacyDialog != null) {
            legacyDialog.dismiss();
            legacyDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(), ResourceIdsSetSeven.dialogTheme);
        builder.setIcon(DrawableIds.legacyModeIcon);
        builder.setTitle(ResourceIds.legacyModeTitle);
        // legacyMessage is set by validateDestination just before this runs. On restore the
        // retained field still holds it.
        builder.setMessage(legacyMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        legacyDialog = builder.create();
        legacyDialog.show();
    }

    /**
     * One loader per load. setSourceDevice and onDestroy cancel the running one.
     */
    private class InputSourceLoader extends MediumPriorityAsyncTask {
        private final DeviceGroup device;

        InputSourceLoader(DeviceGroup aDevice) {
            device = aDevice;
        }

        @Override
        protected void onPostExecute(Object result) {
            onInputSourcesLoaded((String) result);
        }

        protected String fetchInputSources(Void... params) {
            String returnValue = "";
            try {
                // the controller throws this without declaring it
                if (false) {
                    throw (DeviceGroup.DeviceException) null;
                }
                // The controller returns the source's input sources as one comma-separated string,
                // and the empty default stays in place when a DeviceException is caught.
                returnValue = deviceManager.getInputSourceList(device);
            } catch (DeviceGroup.DeviceException e) {
            }

            return returnValue;
        }

        protected void onInputSourcesLoaded(String anInputSourceList) {
            new StringBuilder().append("Input Source List for Device [")
                    .append(device.getSelectedName()).append("] is [")
                    .append(anInputSourceList).append("]");

            // An empty result starts another load for the same device, which replaces
            // sourceLoader. The loop continues until some source is reported or the loader is
            // cancelled.
            if (TextUtils.isEmpty(anInputSourceList)) {
                loadInputSourceList(device);
            } else {
                // StringTokenizer skips empty tokens, so "A,,B" yields A and B. The tokens are
                // appended to a list that loadInputSourceList cleared before.
                StringTokenizer tokenizer = new StringTokenizer(anInputSourceList, ",");

                while (tokenizer.hasMoreTokens()) {
                    inputSourceList.add(tokenizer.nextToken());
                }

                // When the current input source is missing from the new list, the first entry is
                // chosen.
                if (!inputSourceList.isEmpty() && (inputSource == null
                        || !inputSourceList.contains(inputSource))) {
                    inputSource = inputSourceList.get(0);
                }

                // The list is rebuilt only if isVisible() returns true.
                if (isVisible()) {
                    refreshList();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInputSources((Void[]) params);
        }
    }

    /**
     * Loads the list of input sources of the device in the background.
     *
     * @param device Device instance
     */
    private void loadInputSourceList(DeviceGroup device) {
        // Setting the flag first lets a single source show briefly as its own row. Clearing the
        // list makes buildInputSourceItem show the searching row until the result arrives.
        loadingInputSources = true;
        inputSourceList.clear();
        sourceLoader = new InputSourceLoader(device);
        sourceLoader.execute(new Void[0]);
    }

    /**
     * Update the action bar with current state.
     */
    private void updateActionBar() {
        FragmentActivity ctx = getActivity();

        // Only an AppCompatActivity with a support action bar is updated, and only when the
        // fragment uses the action bar.
        if (ctx != null && ctx instanceof AppCompatActivity && shouldUseActionBar()) {
            AppCompatActivity activity = (AppCompatActivity) ctx;
            ActionBar actionBar = activity.getSupportActionBar();

            if (null != actionBar) {
                actionBar.setTitle(getSubtitle());
                actionBar.setDisplayHomeAsUpEnabled(shouldShowHomeUp());
                actionBar.setHomeAsUpIndicator(getNavigationIcon());
            }
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Broadcaster, preferences and resolver are set before the base view is built and before
        // setSourceDevice, since setSourceDevice, loadConfig and the item builders use them.
        localBroadcaster = LocalBroadcastManager.getInstance(context);
        preferences = context.getSharedPreferences("com.solrovia.garrabex.lineinpreferences",
                Context.MODE_PRIVATE);
        deviceItemHelper = new SpeakerStatusResolver(context);
        // The adapters are cleared so the builders create new ones bound to this view instead of
        // reusing those from a destroyed view.
        lineInModeAdapter = null;
        sourceDeviceAdapter = null;
        inputSourceAdapter = null;

        View result = super.createContentView(context, container, savedInstanceState);

        confirmButton = (TextView) result.findViewById(ViewIds.confirmButton);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSourceSelection(selectedSourceId, pendingDeviceIds);
            }
        });

        // On first creation setSourceDevice sets up everything, including the button text. After a
        // restore the retained fields are kept, and only the button text is set.
        if (savedInstanceState == null) {
            setSourceDevice(sourceDevice);
        } else {
            confirmButton
                    .setText(inRedistributionSession ? ResourceIds
                            .editLineIn : ResourceIds
                            .startLineIn);
        }

        return result;
    }

    private void setSourceDevice(DeviceGroup device) {
        // A redistribution or TV multiroom session for the new source switches the screen into
        // edit mode and takes the session's leader, input source, mode and entries. Any other
        // session type, or none, means a new setup.
        PlaybackState existingSession = findSessionForDevice(device);
        boolean redistribution;
        if (existingSession != null) {
            switch (existingSession.getSessionType()) {
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                    applySession(existingSession);
                    redistribution = true;
                    break;
                default:
                    redistribution = false;
                    break;
            }
        } else {
            redistribution = false;
        }
        inRedistributionSession = redistribution;
        confirmButton.setText(redistribution ? ResourceIds.applyChanges : ResourceIds.startLineIn);
        // Any pending delayed refresh, loaded config or running loader belongs to the previous
        // source, so all of them are discarded before the switch.
        refreshScheduled = false;
        mainHandler.removeCallbacks(refreshRunnable);
        lineInConfig = null;
        if (sourceLoader != null) {
            sourceLoader.cancel2(true);
        }

        // The previous source becomes an output again, unless it is a sob device
        if (selectedDeviceIds != null && !selectedDeviceIds.contains(sourceDevice.getPairedHostId())
                && !sourceDevice.hasAnySOrB()) {
            selectedDeviceIds.add(sourceDevice.getPairedHostId());
        }
        if (sourceDevice.hasAnySOrB()) {
            selectedDeviceIds.remove(sourceDevice.getPairedHostId());
        }
        sourceDevice = device;
        // A saved config whose input source cannot be repaired is dropped, and the input sources
        // are loaded again.
        LineInConfig config = loadConfig(device.getPairedHostId());
        if (config != null && !ensureInputSourceValid(config)) {
            config = null;
        }
        if (!garraBexSettings.getBooleanPreference("com.solrovia.garrabex.preference.line_in_intro_shown_preference", false)) {
            garraBexSettings.setBooleanPreference("com.solrovia.garrabex.preference.line_in_intro_shown_preference", true);
        }
        // In edit mode the session already set the mode and input source, so only the input source
        // list is needed: from the config, or loaded in the background.
        if (redistribution) {
            if (config == null) {
                loadInputSourceList(device);
            } else {
                inputSourceList = config.getInputSourceList();
            }
        } else {
            lineInConfig = config;
            if (config == null) {
                // Without a config, the launch's output ids are merged in. The mode becomes music,
                // and the device's active input source is used unless it is empty or "off".
                if (savedOutputIds != null && savedOutputIds.size() > 0) {
                    for (String deviceId : savedOutputIds) {
                        if (!deselectedIds.contains(deviceId) && !selectedDeviceIds.contains(deviceId)) {
                            selectedDeviceIds.add(deviceId);
                        }
                    }
                }
                lineInMode = LineInModeEnum.LINE_IN_MODE_MUSIC;
                String activeInputSource = deviceManager.getActiveInputSource(device);
                if (!inRedistributionSession && !TextUtils.isEmpty(activeInputSource)
                        && !activeInputSource.equalsIgnoreCase("off")) {
                    inputSource = activeInputSource;
                } else {
                    inputSource = null;
                }
                loadInputSourceList(device);
            } else {
                lineInMode = config.getLineInModeEnum();
                inputSource = lineInConfig.getInputSource();
                inputSourceList = lineInConfig.getInputSourceList();
                // With a config, non-empty launch ids are merged. An empty but non-null launch
                // list clears both the config outputs and the selection. A null launch list adds
                // the saved outputs.
                if (savedOutputIds != null && savedOutputIds.size() > 0) {
                    for (String deviceId : savedOutputIds) {
                        if (!deselectedIds.contains(deviceId) && !selectedDeviceIds.contains(deviceId)) {
                            selectedDeviceIds.add(deviceId);
                        }
                    }
                } else if (lineInConfig != null && savedOutputIds != null) {
                    lineInConfig.getOutputDeviceIdList().clear();
                    selectedDeviceIds.clear();
                } else {
                    selectedDeviceIds.addAll(lineInConfig.getOutputDeviceIdList());
                }
                // A source that hasAnySOrB always counts among its own outputs.
                if (sourceDevice.hasAnySOrB() && !selectedDeviceIds.contains(sourceDevice.getPairedHostId())) {
                    selectedDeviceIds.add(sourceDevice.getPairedHostId());
                }
            }
        }
        updateConfirmButton();
        refreshList();
    }

    private void setInputSource(String inputSource) {
        this.inputSource = inputSource;
        // refreshSelectionState recomputes canApplySelection, updates the button and rebuilds the
        // list.
        refreshSelectionState();
    }

    private void setLineInMode(LineInModeEnum mode) {
        lineInMode = mode;
        setModeChanged(true);
        refreshSelectionState();
    }

    private void setModeChanged(boolean modeChanged) {
        this.modeChanged = modeChanged;
    }

    private boolean isUpdateRequired(DeviceGroup device) {
        boolean result = false;
        try {
            // the controller throws this without declaring it
            if (false) {
                throw (DeviceGroup.DeviceException) null;
            }
            // A DeviceException thrown by the controller is treated as not requiring an update.
            result = deviceManager.checkUpdateRequired(device);
        } catch (DeviceGroup.DeviceException ex) {
        }
        return result;
    }

    private boolean isLegacyDevice(DeviceGroup device) {
        boolean result = false;
        try {
            // the controller throws this without declaring it
            if (false) {
                throw (DeviceGroup.DeviceException) null;
            }
            // A legacy speaker or a legacy receiver counts as legacy. A DeviceException leaves the
            // result false.
            if (!deviceManager.isLegacySpeaker(device) && !deviceManager.isLegacyReceiver(device)) {
                return result;
            }
            result = true;
        } catch (DeviceGroup.DeviceException ex) {
        }
        return result;
    }

    /**
     * Stores the mode, input source, input source list and selected outputs as JSON under the
     * source's paired host id, and records that id as the last used one. apply() writes
     * asynchronously.
     */
    private void saveConfig() {
        String deviceId = sourceDevice.getPairedHostId();
        LineInConfig config = new LineInConfig(deviceId);
        config.setLineInMode(lineInMode);
        config.setInputSource(inputSource);
        config.setInputSourceList(inputSourceList);
        for (String outputId : selectedDeviceIds) {
            config.addOutputDevice(outputId);
        }
        SharedPreferences.Editor editor = preferences.edit();
        String json = gson.toJson(config);
        editor.putString(sourceDevice.getPairedHostId(), json);
        editor.putString("com.solrovia.garrabex.preference.line_in_last_used_device_id_preference", deviceId);
        editor.apply();
    }

    /**
     * Records which dialogs are open so onViewStateRestored can reopen them. The no-output dialog lives in
     * oemSpeakerDialog and the more-speakers dialog in allOptionsDialog.
     */
    @Override
    protected void saveResultSet(Bundle outBundle, String dataKey) {
        if (null != illustrationDialog && illustrationDialog.isShowing()) {
            outBundle.putBoolean("LineInIllustrationDialogShownKey", true);
        }
        if (null != oneDialog && oneDialog.isShowing()) {
            outBundle.putBoolean("LineInOneDeviceDialogShownKey", true);
        }
        if (null != mcuDialog && mcuDialog.isShowing()) {
            outBundle.putBoolean("LineInMcuDialogShownKey", true);
        }
        if (null != updateDialog && updateDialog.isShowing()) {
            outBundle.putBoolean("LineInUpdateDialogShownKey", true);
        }
        if (null != oemSpeakerDialog && oemSpeakerDialog.isShowing()) {
            outBundle.putBoolean("LineInNoOutputSpeakerDialogShownKey", true);
        }
        if (null != inUseDialog && inUseDialog.isShowing()) {
            outBundle.putBoolean("LineInInUseDialogShownKey", true);
        }
        if (null != allOptionsDialog && allOptionsDialog.isShowing()) {
            outBundle.putBoolean("LineInMoreSpeakersRequiredDialogShownKey", true);
        }
        if (null != legacyDialog && legacyDialog.isShowing()) {
            outBundle.putBoolean("LineInLegacyModeOptimizedSpeakerDialogShownKey", true);
        }

        // The dialog flags are put into the bundle before the base class adds its own state.
        super.saveResultSet(outBundle, dataKey);
    }

    /**
     * NETWORK_HAS_CHANGED and SET_DEVICE_NAME always rebuild the list. FOUND_DEVICES rebuilds only
     * when more than 3000 ms have passed since the last rebuild it caused. For example, events at
     * 0, 2000 and 3500 ms rebuild at 0 and 3500.
     */
    @Override
    public void onZoneEvent(ControllerEvent event, String id, ZoneId body) {
        boolean refreshFlag = true;

        switch (event) {
            case NETWORK_HAS_CHANGED:
            case FOUND_DEVICES:
            case SET_DEVICE_NAME:
                // Found devices refresh the list at most every 3 seconds
                if (event == ControllerEvent.FOUND_DEVICES) {
                    long now = System.currentTimeMillis();

                    if (now - lastFoundDevicesTime <= 3000) {
                        refreshFlag = false;
                    }
                    if (refreshFlag) {
                        lastFoundDevicesTime = now;
                    }
                }
                if (refreshFlag) {
                    refreshList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the mode adapter's onItemClick. It returns true to that adapter after the dialog
     * opens.
     */
    protected boolean handleIllustrationRequest() {
        showIllustrationDialog();
        return true;
    }

    /**
     * The first failing check decides the outcome: a stereo pair, an update being retrieved, a
     * busy device, a required update (the in-use dialog), an MCU update, or an active setup. With
     * canShowMcu false, both the MCU check and the final unsupported-device check are skipped.
     */
    private boolean validateSource(final DeviceGroup device, boolean canShowMcu, LineInSetupFragment.SpeakerCommand aSpeakerCommand) {
        Context ctx = requireContext();

        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            Toast.makeText(ctx, ResourceIds.stereoPairNotSupported, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (garraBexSettings.canRetrieveUpdate(device)) {
            Toast.makeText(ctx, ResourceIds.speakerUpdating, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (deviceManager.isDeviceBusy(device)) {
            Toast.makeText(ctx, ResourceIds.speakerBusy,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (isUpdateRequired(device)) {
            showInUseDialog();
            return false;
        }

        if (canShowMcu && garraBexSettings.needsMcuUpdate(device)) {
            showSpeakerSelectionDialog(device, aSpeakerCommand);

            return false;
        }

        if (device.hasAnySOrB() && device instanceof SpeakerLayout
                && ((SpeakerLayout) device).getSetupType() != SpeakerLayout.SetupType.NOT_YET_SETUP) {
            Toast.makeText(ctx, ResourceIds.speakerSetupActive,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!canShowMcu || handleUnsupportedDevice(device)) {
            return true;
        }

        return false;
    }

    /**
     * Checks run in order and the first failure shows its message. canShowMcu controls both the
     * MCU dialog and the final unsupported-device check. optionsAvailable controls only whether
     * the legacy mode dialog may open.
     */
    private boolean validateDestination(final DeviceGroup device, boolean canShowMcu, SpeakerCommand aCommand, boolean optionsAvailable) {

        Context ctx = requireContext();

        if (ApplicationSingleton.isSpeakerDevice(device)) {
            Toast.makeText(ctx, ResourceIds.speakerNotSupported,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (garraBexSettings.canRetrieveUpdate(device)) {
            Toast.makeText(ctx, ResourceIds.speakerUpdating, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (deviceManager.isDeviceBusy(device)) {
            Toast.makeText(ctx, ResourceIds.speakerBusy,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (canShowMcu && garraBexSettings.needsMcuUpdate(device)) {
            showSpeakerSelectionDialog(device, aCommand);

            return false;
        }

        if (device.hasAnySOrB() && device instanceof SpeakerLayout
                && (((SpeakerLayout) device).getSetupType() != SpeakerLayout.SetupType.NOT_YET_SETUP)) {
            Toast.makeText(ctx, ResourceIds.speakerSetupActive,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (lineInMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO && device.isTvAudioUnsupported()) {
            Toast.makeText(ctx, ResourceIds.tvAudioNotSupported,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // A legacy-only device is accepted only when the source hasAnySOrB and one of its port
        // names is a key in legacyModelNames. If no port matches, it is rejected without a toast;
        // with an ordinary source, the legacy-only toast is shown.
        if (isLegacyModeOnly(device)) {
            if (sourceDevice.hasAnySOrB()) {
                List<String> deviceNames = device.getAllNames();
                for (String deviceName : deviceNames) {
                    if (legacyModelNames.containsKey(device.getPortByName(deviceName))) {
                        if (optionsAvailable) {
                            legacyMessage = String.format(getString(ResourceIds.legacyModeOptimizedFormat), legacyModelNames.get(device.getPortByName(deviceName)));
                            showLegacyModeDialog();
                        }
                        return true;
                    }
                }
                return false;
            }

            Toast.makeText(ctx, ResourceIds.legacyModeOnly,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (lineInMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO
                && ApplicationSingleton.isTvAudioFlagged(device)) {
            Toast.makeText(ctx, ResourceIds.tvAudioNotRecommended, Toast.LENGTH_SHORT).show();
            return false;
        }

        // For a source that hasAnySOrB, the band check gives the final answer, and the
        // unsupported-device check below is not reached.
        if (sourceDevice.hasAnySOrB()) {
            int bandMode = getFrequencyBand(device);

            switch (bandMode) {
                case 1:
                    Toast.makeText(ctx, ResourceIds.speakerUpdateRequired,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(ctx, ResourceIds.legacyModeOnly,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    return true;
            }

            return false;
        }
        if (!canShowMcu || handleUnsupportedDevice(device)) {
            return true;
        }

        return false;
    }

    /**
     * A device needing an update is rejected. Depending on its update info it opens either the
     * external settings dialog or the update dialog, and the caller stops.
     */
    private boolean handleUnsupportedDevice(DeviceGroup device) {
        boolean result = true;
        if (ApplicationSingleton.isUpdateRequired(device)) {
            if (SpeakerZoneUtils.getUpdateInfo(device).equals(UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY)) {
                registerSpeakerListener();
            } else {
                showUpdateDialog(device);
            }
            result = false;
        }

        return result;
    }

    /**
     * Devices are wrapped in GarraBexDeviceWrapper so they can travel as a parcelable list.
     */
    private void broadcastStartEdit(PlaybackState aSession, LineInModeEnum aMode, String anInputSource, List<DeviceGroup> aDevices) {
        // The extra keys match those of sendSetupIntent, so the receiver reads the input source,
        // mode, session and output list the same way for both actions.
        Intent editIntent = new Intent("com.solrovia.garrabex.linein.ui.start_edit");

        editIntent.putExtra("com.solrovia.garrabex.linein.ui.session_extra", aSession);
        editIntent.putExtra("com.solrovia.garrabex.linein.ui.source_input_extra", anInputSource);
        editIntent.putExtra("com.solrovia.garrabex.linein.ui.mode_extra", aMode);

        ArrayList<GarraBexDeviceWrapper> wrappers = new ArrayList<>();
        for (DeviceGroup device : aDevices) {
            wrappers.add(new GarraBexDeviceWrapper(device));
        }

        editIntent.putParcelableArrayListExtra("com.solrovia.garrabex.linein.ui.output_device_list_extra", wrappers);

        localBroadcaster.sendBroadcast(editIntent);
    }

    /**
     * A new setup carries a null session extra.
     */
    private void startSetup(DeviceGroup aDevice, LineInModeEnum aMode, String anInput, List<DeviceGroup> aDeviceList) {
        sendSetupIntent(aDevice, null, aMode, anInput, aDeviceList);
    }

    /**
     * aSession is set only when a running session is replaced by a setup with a different mode or
     * source.
     */
    private void sendSetupIntent(DeviceGroup aDevice, PlaybackState aSession, LineInModeEnum aMode, String anInput, List<DeviceGroup> aDeviceList) {
        Intent setupIntent = new Intent("com.solrovia.garrabex.linein.ui.start_setup");

        setupIntent.putExtra("com.solrovia.garrabex.linein.ui.source_device_extra", aDevice);
        setupIntent.putExtra("com.solrovia.garrabex.linein.ui.source_input_extra", anInput);
        setupIntent.putExtra("com.solrovia.garrabex.linein.ui.mode_extra", aMode);
        setupIntent.putExtra("com.solrovia.garrabex.linein.ui.session_extra", aSession);
        ArrayList<GarraBexDeviceWrapper> wrappers = new ArrayList<>();

        for (DeviceGroup device : aDeviceList) {
            wrappers.add(new GarraBexDeviceWrapper(device));
        }

        setupIntent.putParcelableArrayListExtra("com.solrovia.garrabex.linein.ui.output_device_list_extra", wrappers);

        localBroadcaster.sendBroadcast(setupIntent);
    }

    /**
     * Loads the fragment state from a session. The leader becomes the source and the comment
     * becomes the input source. A redistribution session maps to music and a TV multiroom session
     * to TV audio; any other type throws. The session's entries are added to the selection without
     * duplicates.
     */
    private void applySession(PlaybackState aSession) {
        session = aSession;
        sourceDevice = session.getLeaderEntry();
        inputSource = session.getComment();
        switch (session.getSessionType()) {
            case GARRABEX_REDISTRIBUTION_SESSION:
                lineInMode = LineInModeEnum.LINE_IN_MODE_MUSIC;
                break;
            case GARRABEX_TV_MULTIROOM_SESSION:
                lineInMode = LineInModeEnum.LINE_IN_MODE_TV_AUDIO;
                break;
            default:
                throw new IllegalStateException(
                        "Line In Edit for non stream from session [" + session.getSessionType() + "]");
        }
        for (DeviceGroup device : (List<DeviceGroup>) session.getSortedEntries()) {
            if (!selectedDeviceIds.contains(device.getPairedHostId())) {
                selectedDeviceIds.add(device.getPairedHostId());
            }
        }
    }

    /**
     * Re-runs setSourceDevice with the same source, so it looks up the session again and switches
     * between setup and edit mode as needed. Other session types are ignored.
     */
    private void reloadSourceOnSession(PlaybackState aSession) {
        switch (aSession.getSessionType()) {
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
                setSourceDevice(sourceDevice);
                break;
            default:
                break;
        }
    }

    /**
     * Sets canApplySelection. With equal sizes, the outputs are compared as sets, then the mode
     * and the input source; a null initial input source always counts as changed. For example,
     * [A,B] then [B,A] with the same mode and input source is unchanged. With different sizes, any
     * non-empty selection counts as changed, so [A] then [] is not.
     */
    private void refreshSelectionState() {
        boolean changed;
        if (initialSelectedIds.size() == selectedDeviceIds.size()) {
            changed = false;
            for (String initialId : initialSelectedIds) {
                if (!selectedDeviceIds.contains(initialId)) {
                    changed = true;
                    break;
                }
            }
            // same outputs: compare the mode, then the input source
            if (!changed) {
                changed = !initialMode.equals(lineInMode) || initialInputSource == null
                        || !initialInputSource.equals(inputSource);
            }
        } else {
            changed = selectedDeviceIds.size() > 0;
        }
        canApplySelection = changed;
        updateConfirmButton();
        // The rebuild shows the new check state and enables or disables rows accordingly.
        refreshList();
    }

    /**
     * Determine if a device being checked is exclusively legacy mode optimized.
     *
     * @param aDevice The device to be checked.
     * @return {@code True} if the device is considered legacy mode only, {@code False} otherwise.
     */
    private boolean isLegacyModeOnly(DeviceGroup aDevice) {
        // A device is legacy-only when any of its port names, upper-cased with the default locale,
        // appears in the config's legacy-only list.
        List<String> deviceNames = aDevice.getAllNames();
        for (String deviceName : deviceNames) {
            if (LineInConfig.sOnlyLegacyModeSupportedLineInOutDevice
                    .contains(aDevice.getPortByName(deviceName).toUpperCase(Locale.getDefault())))
                return true;
        }
        return false;
    }

    /**
     * Check to see if we have changed either the output device list, source or input source from the current session.
     *
     * @param session     The current {@link PlaybackState}.
     * @param source      The current source device
     * @param mode        The current mode
     * @param inputSource The current input source.
     * @param outputList  The output device list.
     * @return {@code True} if changed, {@code False} otherwise.
     */
    private static boolean sessionChanged(PlaybackState session, DeviceGroup source, LineInModeEnum mode, String inputSource, List<DeviceGroup> outputList) {
        // Checks the input source first, then the source device, then the mode, and finally the
        // output set. The first difference found returns true.
        if (!session.getComment().equals(inputSource)) {
            return true;
        }

        if (isDifferentSourceDevice(session, source)) {
            return true;
        }

        if (isSessionModeMismatch(session, mode)) {
            return true;
        }

        return !sameDeviceSet(session.getSortedEntries(), outputList);
    }

    /**
     * Determine if the mode the user is moving to is different from the existing session mode
     *
     * @param aSession The current session mode
     * @param aMode    The selection mode
     * @return Return {@code True} if switching modes, {@code False} otherwise.
     */
    private static boolean isSessionModeMismatch(PlaybackState aSession, LineInModeEnum aMode) {
        // Only two pairs count as a mismatch: a redistribution session with TV audio mode, and a
        // TV multiroom session with music mode. Any other session type never mismatches.
        SessionType type = aSession.getSessionType();
        return ((type == SessionType.GARRABEX_REDISTRIBUTION_SESSION)
                && (aMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO))
                || ((type == SessionType.GARRABEX_TV_MULTIROOM_SESSION)
                && (aMode == LineInModeEnum.LINE_IN_MODE_MUSIC));
    }

    /**
     * Determine whether two device lists hold the same devices.
     *
     * @param source  The list of devices from the current session.
     * @param current The current list of selected devices in this fragment.
     * @return Return {@code True} if the list is the same, {@code False} otherwise.
     */
    private static boolean sameDeviceSet(List source, List current) {
        // If the same size, check against one another
        if (source.size() == current.size()) {
            List<String> sourceList = new ArrayList<>();
            List<String> sessionList = new ArrayList<>();

            // Build the lists
            for (DeviceGroup device : (List<DeviceGroup>) source) {
                sourceList.add(device.getPairedHostId());
            }
            for (DeviceGroup destination : (List<DeviceGroup>) current) {
                sessionList.add(destination.getPairedHostId());
            }

            // Example: [A,B] against [B,C] leaves [A], so the sets differ. Because the check is
            // one-way and only sizes are compared, [A,A] against [A,B] leaves nothing and counts
            // as the same.
            sourceList.removeAll(sessionList);

            // Empty means every device of the first list is in the second one.
            return sourceList.isEmpty();
        }
        return false;
    }


}
