/*
 * Shows each device in the activity-scoped playback view model's queue as a list row once a name
 * is held for every one of them, and lets the user open a device for renaming, play an audio cue,
 * or finish setup. Attaching loads the zone's available devices into the queue, and getDummyItems
 * then starts a single name fetch that fills deviceNames and posts a list rebuild for each name.
 * Done renames remote devices one at a time through a loader, and each completion reloads the
 * queue and picks the next device. When none is left, setup finishes with a close broadcast and
 * the success screen.
 */
package app.rename;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;

import app.device.AudioCueTask;
import app.device.RenameDeviceLoader;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.Toggleable;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.PairingAvailability;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.setup.SetupSuccessActivity;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import dialogs.AlertDialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import playback.viewmodel.PlaybackViewModel;
import garrabex.setup.WifiSetupController;

import androidx.loader.content.Loader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Lists the newly set up devices and lets the user rename them before setup is finished.
 */
public class RenameSingleSetupFragment extends BaseStaticListFragment implements Toggleable {

    /* Tag passed as the return fragment when a device is opened for renaming. */
    protected static final String RENAME_MULTI_FRAGMENT_TAG = "RenameMultiSetupFragment";

    /**
     * Action broadcast by onListItemClick, carrying the chosen device and the return tag, to open
     * a single device for renaming.
     */
    private static final String RENAME_SINGLE_FRAGMENT_INTENT =
            "com.solrovia.garrabex.setup.rename.view.rename_single_setup_fragment";

    /**
     * Bundle key written by saveResultSet and read by restoreResultSet.
     */
    private static final String DISCONNECT_DIALOG = "disconnect_dialog";

    /**
     * Ten seconds, used as both the length and the tick interval of the empty-queue timer in getDummyItems.
     */
    private static final long LOOKUP_TIMEOUT = 10000;

    private TextView titleText;
    private ImageView deviceIcon;
    private ImageView secondaryIcon;
    /**
     * Obtained from the activity's ViewModelProvider, so its queue and current title are shared
     * with other fragments of the same activity.
     */
    private PlaybackViewModel viewModel;
    private GarraBexController deviceController;
    private ApplicationSingleton speakerManager;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private RelativeLayout overlayLayout;
    private Button doneButton;
    private SpeakerStatusResolver iconResolver;
    /**
     * Sends the open-device broadcast from onListItemClick.
     */
    private LocalBroadcastManager navigator;

    // Devices to skip when getting the name and renaming the next one.
    private List failedDevices = new ArrayList();
    /**
     * Devices whose rename loader reported success; renameNextDevice skips these as well.
     */
    private List succeededDevices = new ArrayList();
    /**
     * Used only as a started flag: getDummyItems starts a fetch only while this is null and
     * deviceNames is empty, and onDoneClick resets it.
     */
    private Thread lookupThread;
    /**
     * Fetched names keyed by paired host id; getDummyItems builds rows only once this holds one entry per
     * queued device.
     */
    private Map deviceNames = Collections.synchronizedMap(new HashMap());
    /**
     * Started by the empty-queue branch of getDummyItems and cancelled in onDestroy.
     */
    private CountDownTimer lookupTimeout;
    private CountDownTimer retryTimer;
    private androidx.appcompat.app.AlertDialog disconnectDialog;

    /**
     * bindViews reads these three values into the list header, and subclasses may override them.
     */
    protected int getTitleRes() {
        return StringResourceIds.renameSetupHeader;
    }

    protected int getDeviceIconRes() {
        return ResourceIds.setupDeviceIcon;
    }

    protected int getSecondaryIconRes() {
        return ResourceIds.setupSecondaryIcon;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.renameSetupTitle);
    }

    /**
     * Returns the tinted icon drawable.
     *
     * @return Drawable.
     */
    @Override
    protected Drawable getLogo() {
        // The drawable is the back arrow, tinted with the back-arrow colour before it is wrapped.
        Drawable backArrow = ContextCompat.getDrawable(requireContext(), ResourceIds.backArrow);
        DrawableCompat.setTint(
                backArrow,
                ContextCompat.getColor(
                        requireContext(),
                        StringIds.backArrowTint));
        backArrow = DrawableCompat.wrap(backArrow.mutate());
        return backArrow;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.renameSingleSetup;
    }

    @Override
    protected String getDataKey() {
        return "RenameSingleSetupFragment";
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.renameSetupLayout;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected View createContentView(Context context, ViewGroup root, Bundle savedInstanceState) {
        View view = super.createContentView(context, root, savedInstanceState);
        iconResolver = new SpeakerStatusResolver(context);
        ListView listView = getListView();
        listView.setDivider(null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the header's root layout params are not applied until the
        // list adds it.
        View listHeader = inflater.inflate(ResourceIdsSetOne.renameSetupHeaderLayout, null);
        // Added as not selectable, so tapping the header does nothing.
        listView.addHeaderView(listHeader, null, false);
        deviceIcon = (ImageView) listHeader.findViewById(ViewIds.deviceIcon);
        secondaryIcon = (ImageView) listHeader.findViewById(ViewIds.secondaryIcon);
        titleText = (TextView) listHeader.findViewById(ViewIds.titleText);
        // Must come after the header lookups, because bindViews sets the header's icons and title.
        bindViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            // If there is no activity at this point, viewModel stays null.
            viewModel =
                    new ViewModelProvider(getActivity()).get(PlaybackViewModel.class);
        }
        deviceController = GarraBexController.getInstance();
        speakerManager = ApplicationSingleton.getInstance();
        navigator = getLocalBroadcastManager();

        WifiSetupController.getInstance().setSearching(true);
        // Fills the queue now, so the first getDummyItems call can already see devices.
        loadRenamableDevices();
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String tag) {
        super.restoreResultSet(savedInstanceState, tag);
        // Reopens the disconnect dialog if it was showing when state was saved in saveResultSet.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(DISCONNECT_DIALOG, false)) {
            showDisconnectDialog();
        }
    }

    @Override
    protected void saveResultSet(final Bundle outState, String tag) {
        super.saveResultSet(outState, tag);
        // The key is written only after a dialog has been created; otherwise it is absent and
        // restoreResultSet reads false.
        if (disconnectDialog != null) {
            outState.putBoolean(DISCONNECT_DIALOG, disconnectDialog.isShowing());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from touching views and rebuilding the list after the fragment
        // is destroyed.
        if (lookupTimeout != null) {
            lookupTimeout.cancel();
            lookupTimeout = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        // A dialog that is still showing is dismissed so it does not outlive the fragment.
        if (disconnectDialog != null) {
            if (disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
            disconnectDialog = null;
        }
    }

    @Override
    protected List getDummyItems() {
        List item = new ArrayList();
        List queue = viewModel.getQueue();
        // Rows are built only when deviceNames holds as many entries as the queue. For example,
        // with three queued devices and two names fetched, the call falls to the next branch and
        // does nothing, and the rebuild posted with the third name produces the rows.
        if (queue != null && !queue.isEmpty() && deviceNames.size() == queue.size()) {
            progressBar.setVisibility(View.GONE);
            doneButton.setEnabled(true);
            doneButton.setVisibility(View.VISIBLE);
            // Counts only non-null devices, because the null check below skips the increment.
            int i = 0;
            for (Iterator iterator = queue.iterator(); iterator.hasNext(); ) {
                DeviceGroup device = (DeviceGroup) iterator.next();
                if (device == null) {
                    continue;
                }
                Drawable deviceIconDrawable = ContextCompat.getDrawable(getContext(), iconResolver.getDefaultIconId());
                String s = (String) deviceNames.get(device.getPairedHostId());
                // A local device keeps its fetched name only when, trimmed, it equals the selected
                // name; otherwise the selected name is used. The row text therefore always matches
                // the selected name, apart from surrounding spaces.
                if (deviceController.isLocalDevice(device)) {
                    if (s == null || !s.trim().equals(device.getSelectedName().trim())) {
                        s = device.getSelectedName();
                    }
                } else if (!ApplicationSingleton.getInstance().isGarraBexDeviceName(device)) {
                    s = device.getSelectedName();
                }
                // A missing name, or the literal text "NULL", falls back to the default
                // device-name string.
                if (s == null || s.equals("NULL")) {
                    s = getString(StringResourceIds.defaultDeviceName);
                } else {
                    // Only a name that differs from the selected name gets a keyword-matched icon,
                    // and a return of -1 keeps the default icon.
                    if (!s.trim().equals(device.getSelectedName().trim())) {
                        int iconId = iconResolver.matchNameKeyword(device);
                        if (iconId != -1) {
                            deviceIconDrawable = ContextCompat.getDrawable(getContext(), iconId);
                        }
                    }
                }
                ListItemConfig deviceItem;
                boolean setClickable = false;
                // A device that is not setup-blocked and is either unavailable to pair in the
                // active zone or already in a zone gets the audio-cue row with setClickable false.
                // All other devices, including every setup-blocked speaker, get the plain row,
                // setClickable true and the blocked icon.
                if (!isSpeakerSetupBlocked(device)
                        && (!ApplicationSingleton.isAvailableToPair(
                                device, speakerManager.getActiveZone())
                        || speakerManager.getZoneIndexOf(device) != -1)) {
                    setClickable = false;
                    deviceItem =
                            new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE);

                    // onItemDrag reads this flag: focusable rows, which are non-standard products, get a
                    // message instead of an audio cue.
                    deviceItem.setFocusable(
                            ApplicationSingleton.isStandardProduct(device) ? false : true);
                } else {
                    setClickable = true;
                    deviceItem =
                            new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                }

                // Tint the icon with the colours in turn.
                int resId =
                        SpeakerStatusResolver.speakerTypeIdsView.get(
                                i++
                                        % SpeakerStatusResolver.speakerTypeIdsView
                                                .size());
                int color = ContextCompat.getColor(getContext(), resId);
                Drawable tintColor = SpeakerViewUtils.tintDrawable(deviceIconDrawable, color);
                deviceItem.setTitle(s);
                deviceItem.setHidden(true);
                deviceItem.setClickable(setClickable);
                // These rows drop the tinted drawable made above and show the fixed blocked icon
                // instead.
                if (setClickable) {
                    deviceItem.setIconRes(ResourceIds.blockedDeviceIcon);
                } else {
                    deviceItem.setIcon(tintColor);
                }
                // onListItemClick and onItemDrag read the device back from the payload.
                deviceItem.setPayload(device);
                item.add(deviceItem);
            }

        } else if (queue != null && !queue.isEmpty()) {
            // A fetch starts only when none has begun. While names are still arriving the list
            // stays empty, and each posted refresh calls back in here until the sizes match.
            if (deviceNames.isEmpty() && lookupThread == null) {
                progressBar.setVisibility(View.VISIBLE);
                doneButton.setEnabled(false);
                doneButton.setVisibility(View.INVISIBLE);

                fetchDeviceNames();
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            doneButton.setEnabled(false);
            doneButton.setVisibility(View.INVISIBLE);

            // With no queued devices, show the progress for a while, then reload the devices
            // and rebuild the list.
            lookupTimeout = new CountDownTimer(LOOKUP_TIMEOUT, LOOKUP_TIMEOUT) {

                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    progressBar.setVisibility(View.GONE);
                    doneButton.setEnabled(true);
                    doneButton.setVisibility(View.VISIBLE);
                    // Reloads the queue before rebuilding. If it is still empty, getDummyItems
                    // takes this branch again and starts another ten-second wait, hiding the Done
                    // button it just showed.
                    loadRenamableDevices();
                    setItems2(getDummyItems());
                }
            };
            lookupTimeout.start();
        }
        return item;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int pos, long id, final ListItemConfig item) {
        DeviceGroup device = (DeviceGroup) item.getPayload();
        Context context = getActivity();

        // The same two checks used to build the rows, in the same order: a blocked speaker gets
        // one toast, and a device that is available to pair but not in a zone gets another. Only
        // the remaining devices open for renaming.
        if (isSpeakerSetupBlocked(device)) {
            Toast.makeText(context.getApplicationContext(),
                    StringResourceIds.setupBlockedMessage,
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (ApplicationSingleton.isAvailableToPair(device, speakerManager.getActiveZone())
                && speakerManager.getZoneIndexOf(device) == -1) {
            Toast.makeText(context.getApplicationContext(),
                    StringResourceIds.notInZoneMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the broadcast is sent, so it is already in place when the receiver handles
        // the intent.
        viewModel.setCurrentTitle(device.getPairedHostId());
        Intent intent = new Intent();
        intent.setAction(RENAME_SINGLE_FRAGMENT_INTENT);
        Bundle bundle = new Bundle();

        // The device travels inside the intent as a Serializable extra.
        bundle.putSerializable("DeviceToSetup", device);
        // Names the multi-setup fragment as the screen to return to.
        bundle.putString("ReturnFragmentTag", RENAME_MULTI_FRAGMENT_TAG);
        intent.putExtras(bundle);
        navigator.sendBroadcast(intent);
    }

    @Override
    protected boolean onItemDrag(ListItemConfig item, int pos) {
        if (item.isFocusable()) {
            Toast.makeText(
                    getActivity().getApplicationContext(), StringResourceIds.audioCueUnavailableMessage, Toast.LENGTH_SHORT)
                    .show();
            // Returns true on every path, so the drag always counts as handled.
            return true;
        }
        DeviceGroup device = (DeviceGroup) item.getPayload();
        // A null payload, or a device the controller says has no audio cue, plays nothing.
        if (device != null && deviceController.supportsAudioCue(device)) {
            new AudioCueTask(RENAME_MULTI_FRAGMENT_TAG, deviceController).execute(new DeviceGroup[] {device});
        }
        return true;
    }

    /**
     * Method is to rename remote devices.
     */
    private void renameDeviceRemote(final String name, final DeviceGroup device) {
        new StringBuilder().append("renameDeviceRemote - name: ")
                .append(name)
                .append(", device: ")
                .append(device.getSelectedName());
        // Loader id 2020 must match the id passed to getLoaderManager().a in handleLoadFinished.
        getLoaderManager()
                .initLoader(
                        2020,
                        null,
                        new LoaderManager.LoaderCallbacks() {
                            @Override
                            public Loader onCreateLoader(int id, Bundle args) {
                                new StringBuilder().append("onCreateLoader called - name: ")
                                        .append(name)
                                        .append(", device: ")
                                        .append(device.getSelectedName());

                                // Renames in the active zone as it is when the loader is created.
                                Loader loader =
                                        new RenameDeviceLoader(
                                                getActivity(),
                                                name,
                                                device,
                                                ApplicationSingleton.getInstance().getActiveZone(),
                                                false);
                                return loader;
                            }

                            @Override
                            public void onLoadFinished(Loader loader, Object data) {
                                handleLoadFinished(loader, (Boolean) data);
                            }

                            @Override
                            public void onLoaderReset(Loader loader) {
                            }

                            public void handleLoadFinished(Loader loader, Boolean success) {
                                new StringBuilder().append("onLoadFinished called - ").append(success);

                                // Destroyed before onRenameFinished runs, so the next initLoader
                                // with the same id builds a new loader for the next device instead
                                // of returning this one.
                                getLoaderManager().destroyLoader(2020);

                                // On failure a toast is shown and the device goes into
                                // failedDevices; otherwise it goes into succeededDevices. Either
                                // list keeps renameNextDevice from trying the device again.
                                if (!success) {
                                    showErrorToast();
                                    failedDevices.add(device);
                                } else {
                                    succeededDevices.add(device);
                                }

                                // Continues the chain with the next device, or finishes setup.
                                onRenameFinished();
                            }
                        });
    }

    /**
     * Picks the first remote device in the queue that has not been tried yet and for which
     * isGarraBexDeviceName is true. It renames that device to its current getDeviceName value.
     * Returns true if a rename was started, false if none was left. Local devices are never
     * renamed here.
     */
    private boolean renameNextDevice() {
        // Walks the queue as last reloaded by onRenameFinished or loadRenamableDevices.
        Iterator deviceIterator = viewModel.getQueue().iterator();
        while (deviceIterator.hasNext()) {
            DeviceGroup nextUnnamedDevice = (DeviceGroup) deviceIterator.next();

            if (!deviceController.isLocalDevice(nextUnnamedDevice)) {
                String nextDeviceName = deviceController.getDeviceName(nextUnnamedDevice);
                if (!failedDevices.contains(nextUnnamedDevice)
                        && !succeededDevices.contains(nextUnnamedDevice)
                        && ApplicationSingleton.getInstance().isGarraBexDeviceName(nextUnnamedDevice)) {

                    // The dimming and the hidden Done button are applied once, on the first rename
                    // of a chain; later calls find the bar already visible.
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                        contentLayout.setAlpha(0.3f);
                        overlayLayout.setAlpha(0.3f);
                        doneButton.setEnabled(false);
                        doneButton.setVisibility(View.INVISIBLE);
                    }

                    renameDeviceRemote(nextDeviceName, nextUnnamedDevice);

                    // Only one rename is started per call, and the next begins from
                    // onRenameFinished after this loader ends, so renames run one at a time.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reloads the devices and renames the next one, or finishes setup when none is left.
     */
    void onRenameFinished() {
        // The reload comes first so renameNextDevice walks the refreshed queue.
        loadRenamableDevices();

        if (!renameNextDevice()) {
            finishSetup();
        }
    }

    private void loadRenamableDevices() {
        List devices = new ArrayList();
        // Devices in the active zone, in alphabetical order, narrowed by filterAvailableDevices.
        List allDevices = deviceController.getDevices(speakerManager.getActiveZone(), SortOrder.ALPHABETICAL);
        if (allDevices != null) {
            devices = speakerManager.filterAvailableDevices(allDevices);
        }

        // A null or empty result leaves the previous queue in place.
        if (devices != null && !devices.isEmpty()) {
            viewModel.setQueue(devices);
        }
    }

    private void fetchDeviceNames() {
        for (Object item : viewModel.getQueue()) {
            DeviceGroup nextDevice = (DeviceGroup) item;
            if (nextDevice == null) {
                continue;
            }
            // A local device's name comes from fetchDeviceName on a new thread; a remote device's
            // name comes from getDeviceName on the calling thread.
            if (deviceController.isLocalDevice(nextDevice)) {
                // Only the last thread started is kept, which is enough for getDummyItems's
                // started check.
                lookupThread =
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        String name =
                                                deviceController.fetchDeviceName(nextDevice);
                                        // deviceNames is a synchronized map, so these background
                                        // puts and the main-thread reads of size and get each run
                                        // under the map's lock.
                                        deviceNames.put(
                                                nextDevice.getPairedHostId(), name);
                                        // getDummyItems touches views, so the rebuild is posted to the main
                                        // thread.
                                        postListRefresh();
                                    }
                                });
                lookupThread.start();
            } else {
                String name = deviceController.getDeviceName(nextDevice);
                deviceNames.put(nextDevice.getPairedHostId(), name);
                // Every name posts its own rebuild, and rows appear only after the last one
                // arrives.
                postListRefresh();
            }
        }
    }

    private void finishSetup() {
        // Does nothing once the fragment has no activity, for example when a loader finishes after
        // the fragment was detached.
        if (getActivity() != null) {
            // Undoes the dimming and the hidden Done button applied in renameNextDevice.
            progressBar.setVisibility(View.GONE);
            contentLayout.setAlpha(1.0f);
            overlayLayout.setAlpha(1.0f);
            doneButton.setEnabled(true);
            doneButton.setVisibility(View.VISIBLE);

            // The same setup step, close broadcast and success screen as onDisconnectConfirm.
            WifiSetupController.getInstance()
                    .setSetupStep(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME);

            /* Notify the rename activity to close. */
            Intent closeActivityIntent = new Intent();
            closeActivityIntent.setAction("com.solrovia.garrabex.setup.rename.view.close_setup_rename_activity");
            getLocalBroadcastManager().sendBroadcast(closeActivityIntent);

            ActivityTransitions.startActivity(
                    getActivity(), SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
        }
    }

    /**
     * True only when all three hold: the device is not available to pair or link in the active
     * zone, it is a speaker, and the controller reports its setup as locked.
     */
    private boolean isSpeakerSetupBlocked(DeviceGroup device) {
        return ((deviceController.getPairingAvailability(device, speakerManager.getActiveZone()) != PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK)
                        && (DeviceRole.SPEAKER == device.getDeviceType())
                        && deviceController.isSetupLocked(device));
    }

    private void bindViews(View view) {
        doneButton = (Button) view.findViewById(ViewIds.doneButton);
        progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);
        contentLayout = (LinearLayout) view.findViewById(ViewIds.contentLayout);
        overlayLayout = (RelativeLayout) view.findViewById(ViewIds.overlayLayout);

        doneButton.setText(getString(StringResourceIds.done));
        doneButton.setOnClickListener(view1 -> onDoneClick(view1));

        // The header views were found in createContentView just before this call.
        deviceIcon.setImageResource(getDeviceIconRes());
        secondaryIcon.setImageResource(getSecondaryIconRes());
        titleText.setText(getTitleRes());
    }

    private void onDoneClick(View view) {
        // Done first tries to start the rename chain. Setup finishes here only when no remote
        // device needs renaming; otherwise onRenameFinished finishes it after the last rename.
        if (!renameNextDevice()) {

            // Clears the fetch state, so a later getDummyItems call with a non-empty queue fetches names
            // again.
            lookupThread = null;
            deviceNames.clear();
            finishSetup();
        }
    }

    private void postListRefresh() {
        // A new main-looper handler for each call, so each rebuild runs later on the UI thread
        // whichever thread posted it.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(
                new Runnable() {
                    @Override
                    public void run() {
                        setItems2(getDummyItems());
                    }
                });
    }

    private void showErrorToast() {
        int id = StringResourceIds.renameFailedMessage;
        Toast.makeText(getActivity().getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isToggled() {
        // The dialog is offered only while the progress bar is gone, meaning no fetch or rename is
        // showing progress. The method returns false either way.
        if (progressBar.getVisibility() == View.GONE) {
            showDisconnectDialog();
        }

        return false;
    }

    private void showDisconnectDialog() {
        if (getActivity() != null) {
            // The reference is kept so saveResultSet can save whether it is showing and onDestroy can dismiss it.
            disconnectDialog =
                    AlertDialogs.createTwoButtonDialog(
                            getActivity(),
                            getString(StringResourceIds.disconnectDialogTitle),
                            getString(StringResourceIds.disconnectDialogMessage),
                            getString(StringResourceIds.disconnectDialogPositive),
                            (dialog, which) -> onDisconnectConfirm(dialog, which),
                            getString(StringResourceIds.disconnectDialogNegative),
                            (dialog, which) -> onDisconnectCancel(dialog, which));
            disconnectDialog.show();
        }
    }

    private void onDisconnectConfirm(DialogInterface dialog, int which) {
        disconnectDialog.dismiss();

        // Ends setup like finishSetup but leaves the progress bar, the dimming and the Done button
        // as they are.
        WifiSetupController.getInstance()
                .setSetupStep(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME);

        Intent closeActivityIntent = new Intent();
        closeActivityIntent.setAction("com.solrovia.garrabex.setup.rename.view.close_setup_rename_activity");
        getLocalBroadcastManager().sendBroadcast(closeActivityIntent);

        ActivityTransitions.startActivity(getActivity(),
                SetupSuccessActivity.class,
                ActivityTransitions.TransitionType.SLIDE_RIGHT);
    }

    private void onDisconnectCancel(DialogInterface dialog, int which) {
        // Cancelling only closes the dialog; setup stays on this screen.
        disconnectDialog.dismiss();
    }
}
