/*
 * Builds a checkable device list for creating or editing a Spotify group, tracks the user's picks
 * with a running name count capped at 16, and saves the result through a Loader. getDummyItems
 * rebuilds every row from the controller's devices and the existing Spotify groups.
 * onListItemClick either toggles a row or explains why a disabled row can't be picked, and the
 * done button refuses, warns or starts the save. onCreateLoader shows a blocking spinner, and the
 * loader's result reaches handleGroupSaved, which closes it and either broadcasts a pop back or
 * shows a failure dialog. The selection, the save flag and which dialog was showing are written in
 * saveResultSet and read back in restoreResultSet, so a recreated fragment can resume an in-flight
 * save.
 */
package com.solrovia.garrabex.spotify.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.ui.DataLoader;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ContentSource;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class provides a visual experience allowing the user to select which devices
 * from their currently connected network of devices should be part of a given group.
 */

public class SpotifyGroupSelectDeviceFragment extends DummyWidgetFragment implements ZoneEventListener, LoaderManager.LoaderCallbacks<Boolean> {
    private final String logTag = "SpotifyGroupSelectDeviceFragment";
    private GarraBexController deviceController;
    /**
     * Last device list from the controller; getDummyItems overwrites it on every rebuild, and it
     * is saved under the base class's data key.
     */
    private ArrayList<DeviceGroup> allDevices;
    /**
     * Selected device groups. onAttach fills it from groupToEdit. contains and remove rely on
     * DeviceGroup equality, so a selection still matches freshly fetched objects after a rebuild.
     */
    private ArrayList<DeviceGroup> checkedDevices;
    private String groupName;
    private AlertDialog maxDeviceDialog;
    /**
     * Sum of getAllNames().size() over the checked groups, not the number of entries in
     * checkedDevices. For example, one checked group with two names plus one with a single name
     * gives 3, and the limit of 16 applies to this sum.
     */
    private int numberOfCheckedDevices;
    private ProgressDialog pleaseWaitDialog;
    /**
     * Maps a device's getPairedHostId() to the name of another Spotify group that already contains
     * it. getDummyItems fills it, and onListItemClick reads it to name that group in a toast.
     */
    private HashMap<String, String> devicesInOtherGroups;
    /**
     * Starts at 0, so the first zone event after creation passes the 5000 ms check and refreshes
     * the list.
     */
    private long lastStateChangeTime;
    /**
     * Null when a new group is being created; otherwise the group being edited. Its own members
     * are excluded from the "in another group" check.
     */
    private ContentSource groupToEdit;
    /**
     * True from startLoader until handleGroupSaved. It is saved in the bundle so that
     * restoreResultSet calls startLoader again and the LoaderManager reconnects to the save by its
     * id.
     */
    private boolean loaderInitialized;
    /**
     * Device the update-required dialog refers to, kept so saveResultSet can store it next to the
     * dialog's showing flag.
     */
    private DeviceGroup updateRequiredDevice;
    private AlertDialog updateRequiredDialog;
    private AlertDialog editFailedDialog;
    private AlertDialog groupWarningDialog;
    /**
     * Created in createContentView. getDummyItems uses it for rows that none of the earlier checks
     * disabled, to get the icon, subtitle, disabled and highlighted state.
     */
    private SpeakerStatusResolver adapter;

    /**
     * Passed unchanged to SpeakerStatusResolver.getDrawableWithRules for each row the resolver
     * handles. What each boolean means is decided inside the resolver.
     */
    private static final Map<SpeakerStatusResolver.ListItemRule, Boolean> ruleToFlag = new HashMap<>();

    static {
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, true);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        ruleToFlag.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Returned by getDataKey; the base class passes it back as currentFragmentDataKey when saving
     * and restoring the device list.
     */
    private static final String SPOTIFY_GROUP_SELECT_DEVICE_FRAGMENT_DUMMY_FRAGMENT_KEY = "SpotifyGroupSelectDeviceFragment";

    /**
     * The same id is used in initLoader and destroyLoader, so both calls address the one save
     * loader.
     */
    private static final int GROUP_SAVE_LOADER_ID = 1001;
    private static final String LOADER_INITIALIZED_KEY = "loader_initialized";

    /**
     * Bundle keys for the selection state written in saveResultSet and read in restoreResultSet.
     */
    private static final String CHECKED_DEVICE_LIST_KEY = "checked_garrabex_device_list";
    private static final String NUMBER_OF_CHECKED_DEVICES_KEY = "number_of_checked_devices";
    private static final String DEVICES_IN_ANOTHER_GROUP_KEY = "hash_of_devices_in_another_group";

    /**
     * Each dialog key holds whether that dialog was showing when state was saved. The device key
     * goes with the update dialog.
     */
    private static final String PLEASE_WAIT_DIALOG_KEY = "please_wait_dialog";
    private static final String MAX_DEVICE_DIALOG_KEY = "max_device_dialog";
    private static final String UPDATE_REQUIRED_DIALOG_KEY = "update_required_dialog";
    private static final String UPDATE_REQUIRED_DIALOG_DEVICE_KEY = "update_required_dialog_device";
    private static final String EDIT_FAILED_DIALOG_KEY = "edit_failed_dialog";
    private static final String GROUP_WARNING_DIALOG_KEY = "group_warning_dialog";

    /**
     * Tells the user that the device already belongs to another group.
     * @param otherGroupName    The name of the group the device belongs to.
     */
    private void showErrorToast(String otherGroupName) {
        // Looks up the format text through the application context while the toast uses
        // requireContext, so the fragment must be attached when this runs.
        String message = String.format(getActivity().getApplicationContext().getText(StringIds.deviceInAnotherGroupFormat).toString(), otherGroupName);
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Helper method used to display an error dialog if the group failed to be
     * created or updated successfully.
     */
    private void showEditFailedDialog() {
        // Dismissing an earlier copy before building a new one means at most one is shown, and the
        // field always points at the visible copy that saveResultSet checks.
        if (editFailedDialog != null) {
            editFailedDialog.dismiss();
            editFailedDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setMessage(StringIds.groupEditFailedMessage);
        builder.setCancelable(true);
        // Returning true for the first press of the search key consumes it. Any other key, and
        // repeated search presses, fall through to default handling, so back and touch-outside
        // still cancel the dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // No listener is attached, so the button only closes the dialog. The selection is kept,
        // and the user can press done again to retry.
        builder.setPositiveButton(StringIds.groupEditFailedButton, null);
        editFailedDialog = builder.create();
        editFailedDialog.show();
    }

    /**
     * Helper method used to display a warning message to the user when only a single
     * device is selected. Confirming starts the save.
     */
    private void showGroupWarningDialog() {
        if (groupWarningDialog != null) {
            groupWarningDialog.dismiss();
            groupWarningDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringIds.singleDeviceGroupTitle);
        builder.setMessage(StringIds.singleDeviceGroupMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setNegativeButton(StringIds.singleDeviceGroupNegativeButton, null);
        // The positive button goes ahead with a single-name group by starting the save. The
        // negative button only closes the dialog and changes nothing.
        builder.setPositiveButton(StringIds.singleDeviceGroupPositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startLoader();
            }
        });
        groupWarningDialog = builder.create();
        groupWarningDialog.show();
    }

    /**
     * Helper method used to display a warning message to the user that they
     * are trying to add too many devices to a single group.
     */
    private void showMaxDeviceDialog() {
        // The limit 16 is written here and again in onListItemClick's check, so the message and
        // the rule have to change together.
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setIcon(DrawableIds.ic_error_white_24dp);
        builder.setTitle(StringIds.maxDevicesTitle);
        builder.setMessage(String.format(getActivity().getApplicationContext().getText(StringIds.maxDevicesMessageFormat).toString(),
                16));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.cancel, null);
        maxDeviceDialog = builder.create();
        maxDeviceDialog.show();
    }

    /**
     * Helper method used to display a dialog for a device that needs an update before it
     * can be added to a group. Confirming either starts the update or, if updating is not
     * possible, lets the activity handle it.
     *
     * @param device the given device to update
     */
    private void showUpdateRequiredDialog(final DeviceGroup device) {
        // Stored before the dialog is built so that a state save while the dialog shows can
        // persist which device it is about.
        updateRequiredDevice = device;
        final FragmentActivity activity = getActivity();
        if (updateRequiredDialog != null) {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }
        // The dialog itself comes from ApplicationSingleton, and only the confirm listener is
        // defined here. The third argument is passed as null.
        updateRequiredDialog = ApplicationSingleton.getInstance().createMandatoryUpdateDialog(activity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInt, int button) {

                        // When updating is not possible, only a GarraBexAppCompatActivity host
                        // reacts. Any other host shows nothing.
                        if (!deviceController.canUpdateDevices()) {
                            if (getActivity() instanceof GarraBexAppCompatActivity) {

                                ((GarraBexAppCompatActivity) getActivity()).showUpdateUnavailableDialog();

                            }

                        } else {

                            UpdateManager updateManager = UpdateManager.getInstance();

                            // Any update already running sends the "update available" transition.
                            // Otherwise, a device whose update session is anything but NO_UPDATE
                            // sends the "start update" transition. If neither holds, nothing is
                            // broadcast and the dialog simply closes.
                            if (updateManager.isUpdateRunning()) {

                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.garrabex.spotify.spotify_transition_to_main_menu_and_start_update_available");
                                getLocalBroadcastManager().sendBroadcast(intent);

                            } else if (updateManager.getUpdateSession(device) !=
                                    UpdateAvailability.NO_UPDATE) {

                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.garrabex.spotify.spotify_transition_to_main_menu_and_start_update");
                                getLocalBroadcastManager().sendBroadcast(intent);

                            }

                        }

                    }
                }, null);
        updateRequiredDialog.show();
    }

    /**
     * Copies the DeviceGroup entries of a saved list into the given list.
     *
     * @param item    The saved list.
     * @param devices The list that receives the DeviceGroup entries.
     */
    private void collectDevices(Serializable item, ArrayList<DeviceGroup> devices) {
        // Input that is not an ArrayList, such as null from a missing key, leaves devices
        // unchanged. Entries of other types are skipped, so only DeviceGroup objects are copied.
        if (item instanceof ArrayList) {

            for (int i = 0; i < ((ArrayList) item).size(); i++) {

                Object object = (((ArrayList) item).get(i));

                if (object instanceof DeviceGroup) {

                    devices.add(((DeviceGroup) object));

                }

            }

        }
    }

    /**
     * The Please Wait Dialog allows the user to know that the application is
     * presently saving the group and will respond when ready.
     */
    private void showPleaseWaitDialog() {

        // Closing any existing spinner first prevents two from stacking. That can otherwise happen
        // on restore, where startLoader may reach onCreateLoader and then the saved flag shows the
        // spinner again.
        dismissPleaseWaitDialog();

        pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getString(StringIds.pleaseWaitMessage));
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable. Only dismissPleaseWaitDialog and the teardown in onDestroy close it, so every
        // save path must end in handleGroupSaved.
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {

                    return true;

                } else {

                    return false;

                }

            }
        });

        pleaseWaitDialog.show();

    }

    private void dismissPleaseWaitDialog() {

        if (pleaseWaitDialog != null) {

            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;

        }

    }

    /**
     * Helper method to check if any device of the group is flagged with "1".
     * @param deviceGroup           The {@link DeviceGroup} to check.
     * @return                      TRUE - If any name of the group has the flag set.
     *                              Otherwise FALSE.
     */
    private boolean hasFlaggedSubDevice(DeviceGroup deviceGroup) {

        // An empty name list returns false. getFlagByName has to return a non-null value for every
        // name, since equals is called on its result.
        for (String name : (List<String>) deviceGroup.getAllNames()) {

            if (deviceGroup.getFlagByName(name).equals("1")) {

                return true;

            }

        }

        return false;

    }

    /**
     * Starts the Loader that saves the group.
     */
    @SuppressWarnings("unchecked")
    private void startLoader() {

        // The flag is set before initLoader so a state save from then on records the pending save.
        // initLoader reuses a loader already registered under this id; otherwise it calls
        // onCreateLoader to build a new one.
        loaderInitialized = true;
        getLoaderManager().initLoader(GROUP_SAVE_LOADER_ID, null, this);

    }

    /**
     * A Loader that creates or updates the Spotify group on a separate thread.
     */
    private static class GroupSaveLoader extends DataLoader {

        /**
         * Fixed when the loader is built from the fragment's state at that moment, so later taps
         * in the list do not change what this loader saves.
         */
        private final String groupNameToSave;
        private final ArrayList devicesToSave;
        private final ContentSource groupToUpdate;

        GroupSaveLoader(Context context, String groupName, ArrayList devices, ContentSource groupToUpdate) {

            super(context);

            this.groupNameToSave = groupName;
            this.devicesToSave = devices;
            this.groupToUpdate = groupToUpdate;

        }

        @Override
        public Boolean loadInBackground() {

            boolean retVal = false;

            if (groupToUpdate != null) {

                // Edit an existing group
                Set<DeviceGroup> devicesToRemove = new LinkedHashSet<>();
                // Two set differences, using DeviceGroup equality: remove = old minus new, add =
                // new minus old. For example, old {A,B} and new {B,C} give remove {A} and add {C},
                // so the controller is called. Old {A,B} and new {B,A} give two empty sets, and
                // the method reports success without any controller call.
                devicesToRemove.addAll(groupToUpdate.getItems());
                devicesToRemove.removeAll(devicesToSave);

                Set<DeviceGroup> devicesToAdd = new LinkedHashSet<>();
                devicesToAdd.addAll(devicesToSave);
                devicesToAdd.removeAll(groupToUpdate.getItems());

                if (devicesToRemove.size() == 0 && devicesToAdd.size() == 0) {

                    retVal = true;

                } else {

                    // updateGroup receives the full new list, not the differences. The two sets
                    // only decide whether a call is needed at all.
                    try {

                        // Will return false if unsuccessful
                        retVal = GarraBexController.getInstance().updateGroup(groupToUpdate, devicesToSave, 30);

                    } catch (DeviceGroup.ControllerException e) {

                        // A failed update is reported as false

                    }

                }

            } else {

                try {

                    // The new group gets the Spotify content type and the name from the arguments,
                    // which is an empty string when none was given.
                    retVal = GarraBexController.getInstance().createGroup(ContentSource.ContentSourceType.SPOTIFY, groupNameToSave, devicesToSave, 30);

                } catch (DeviceGroup.ControllerException e) {

                    // A failed creation is reported as false

                }

            }

            // False on a thrown ControllerException or when the controller returns false. The
            // value is delivered to onLoadFinished on the main thread.
            return retVal;

        }

        @Override
        public String getLogTag() {
            return "SpotifyGroupAsyncTaskLoader";
        }

    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {

        // Inflated without a parent. The cast below requires the layout's root view to be a
        // TextView.
        View currentView = inflater.inflate(LayoutIds.emptyListText, null, false);

        ((TextView) currentView).setText(StringIds.emptyDeviceListText);

        return currentView;

    }

    @Override
    public void onPause()   {
        super.onPause();
        // Paired with the addition in onResume, so zone events only arrive between the two.
        deviceController.removeZoneEventListener(this);
    }


    @Override
    public void onResume()   {
        super.onResume();
        // Paired with the removal in onPause, so onZoneEvent only runs while the fragment is
        // resumed.
        deviceController.addZoneEventListener(this);
    }

    @Override
    protected int getLayoutId2() {
        return LayoutIds.groupSelectDeviceFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        StringBuilder sb = new StringBuilder();
        sb.append("onActivityCreated this [");
        sb.append(this);
        sb.append("]");

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean modified) {
        handleGroupSaved(loader, modified);
    }

    /**
     * Nothing to release, since the loader holds only its own copies of the save inputs.
     */
    @Override
    public void onLoaderReset(Loader<Boolean> loader) {

    }

    @Override
    protected void onListItemClick(AdapterView l,
                                   View v,
                                   int position,
                                   long id,
                                   ListItemConfig item) {

        // The payload is the DeviceGroup that getDummyItems attached to this row.
        DeviceGroup group = (DeviceGroup) item.getPayload();
        // How many names this row adds to or removes from the running total.
        int numberOfDevicesAttemptingToModify = group.getAllNames().size();

        StringBuilder sb = new StringBuilder()
                .append("mNumberOfCheckedDevices: ")
                .append(numberOfCheckedDevices)
                .append(", numberOfDevicesAttemptingToModify: ")
                .append(numberOfDevicesAttemptingToModify);

        // For a disabled row, the reasons are checked in this order and the first match picks the
        // message. For example, a device that is both flagged and ungroupable shows the flagged
        // toast.
        if (item.isDisabled()) {

            // A disabled device can't be selected; tell the user why.
            if (hasFlaggedSubDevice(group)) {

                Toast.makeText(requireContext(), StringIds.flaggedDeviceToast, Toast.LENGTH_SHORT).show();

            } else if (deviceController.isDeviceRestricted(group)) {

                Toast.makeText(requireContext(), StringIds.restrictedDeviceToast, Toast.LENGTH_SHORT).show();

            } else if (ApplicationSingleton.needsUpdate(group)) {

                // A device that needs an update gets a dialog offering the update, rather than a
                // toast.
                showUpdateRequiredDialog(group);

            } else if (group.hasSpeakerRole() && !group.isGroupable()) {

                Toast.makeText(requireContext(), StringIds.ungroupableSpeakerToast, Toast.LENGTH_SHORT).show();

            } else if (!group.isGroupable()) {

                Toast.makeText(requireContext(), StringIds.ungroupableDeviceToast, Toast.LENGTH_SHORT).show();

            } else if (ApplicationSingleton.isSpeakerDevice(group)) {

                Toast.makeText(requireContext(), StringIds.speakerDeviceToast, Toast.LENGTH_SHORT).show();

            } else {

                // The device currently belongs to another group.
                String otherGroupName = devicesInOtherGroups.get(group.getPairedHostId());
                showErrorToast(otherGroupName);

            }

        } else {

            // Tapping a checked row unchecks it and subtracts its names. Tapping an unchecked row
            // adds it only if the total stays within 16.
            if (checkedDevices.contains(group)) {

                numberOfCheckedDevices -= numberOfDevicesAttemptingToModify;
                checkedDevices.remove(group);

            } else {

                // Example: with 14 names checked, a group of 3 names makes 17, so the dialog shows
                // and nothing changes. A group of 2 names makes 16 and is accepted.
                if ((numberOfCheckedDevices + numberOfDevicesAttemptingToModify) > 16) {

                    // Attempting to add more than we can support
                    showMaxDeviceDialog();
                    return;

                }

                numberOfCheckedDevices += numberOfDevicesAttemptingToModify;
                checkedDevices.add(group);

            }

            // Rebuilds every row so the checkboxes reflect checkedDevices. This also queries the
            // controller again and refreshes devicesInOtherGroups.
            setItems2(getDummyItems());

        }

    }

    @Override
    protected int getThemeResId() {
        return StyleIds.groupSelectDeviceTheme;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Runs only when no loader exists under this id, so the spinner appears once per new save.
        showPleaseWaitDialog();
        // A copy, so the background thread reads a list that later taps on the UI thread cannot
        // change.
        ArrayList<DeviceGroup> modifiedDevices = new ArrayList<>(checkedDevices);
        return new GroupSaveLoader(getActivity(), groupName, modifiedDevices, groupToEdit);
    }

    @Override
    protected String getDataKey() {
        return SPOTIFY_GROUP_SELECT_DEVICE_FRAGMENT_DUMMY_FRAGMENT_KEY;
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        // Replaced each time the content view is created. getDummyItems reads it when building
        // rows.
        adapter = new SpeakerStatusResolver(context);

        View view = super.createContentView(context, parent, savedInstanceState);

        FragmentActivity activity = getActivity();

        // The up button and its tinted cast icon are set only when the host is an
        // AppCompatActivity that has a support action bar.
        if (activity instanceof AppCompatActivity) {

            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {

                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.combineResources(getResources(),
                        ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.homeIconTint),
                        DrawableIds.ic_cast_menu_item));

            }

        }

        // The layout must contain doneButton; otherwise findViewById returns null and setText
        // throws.
        Button doneButton = (Button) view.findViewById(ViewIds.doneButton);
        doneButton.setText(StringIds.doneButtonText);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tag = logTag;
                StringBuilder sb = new StringBuilder()
                        .append("done button clicked with device count: ")
                        .append(numberOfCheckedDevices);

                // The checks use the name count, not the number of rows. For example, one checked
                // row with two names counts as 2, so it skips the single-device warning and saves
                // directly.
                if (numberOfCheckedDevices <= 0) {

                    // No devices to create a group with !
                    Toast.makeText(getActivity().getApplicationContext(),
                            StringIds.noDevicesSelectedToast,
                            Toast.LENGTH_SHORT).show();

                } else if (numberOfCheckedDevices == 1) {

                    // Warn the user before saving a group of just one speaker.
                    showGroupWarningDialog();

                } else {

                    // Initiate a save !
                    startLoader();

                }

            }
        });

        return view;

    }

    @Override
    protected void restoreResultSet(Bundle bundle, String currentFragmentDataKey) {
        // Reads back exactly what saveResultSet wrote. The saved selection replaces the one
        // onAttach built from groupToEdit, so the user's edits survive recreation.
        ArrayList<DeviceGroup> modifiedDevices = new ArrayList<>();

        collectDevices((Serializable) (bundle.getSerializable(currentFragmentDataKey)), modifiedDevices);
        this.allDevices = modifiedDevices;

        this.checkedDevices = (ArrayList<DeviceGroup>)
                bundle.getSerializable(CHECKED_DEVICE_LIST_KEY);
        this.numberOfCheckedDevices = bundle.getInt(NUMBER_OF_CHECKED_DEVICES_KEY, 0);
        this.devicesInOtherGroups = (HashMap<String, String>)
                bundle.getSerializable(DEVICES_IN_ANOTHER_GROUP_KEY);

        loaderInitialized = bundle.getBoolean(LOADER_INITIALIZED_KEY);

        // A save was in progress when state was saved. Calling startLoader again reconnects to it
        // through the LoaderManager.
        if (loaderInitialized) {

            startLoader();

        }

        // Missing keys read as false. If several flags are true, only the first in the order below
        // is reshown.
        boolean restorePleaseWaitDialog = bundle.getBoolean(PLEASE_WAIT_DIALOG_KEY, false);
        boolean restoreMaxDeviceDialog = bundle.getBoolean(MAX_DEVICE_DIALOG_KEY, false);
        boolean restoreUpdateRequiredDialog = bundle.getBoolean(UPDATE_REQUIRED_DIALOG_KEY, false);
        boolean restoreEditFailedDialog = bundle.getBoolean(EDIT_FAILED_DIALOG_KEY, false);
        boolean restoreGroupWarningDialog = bundle.getBoolean(GROUP_WARNING_DIALOG_KEY, false);

        /*
        Recreate the dialog that was showing when the state was saved.
        */

        if (restorePleaseWaitDialog) {

            showPleaseWaitDialog();

        } else if (restoreMaxDeviceDialog) {

            showMaxDeviceDialog();

        } else if (restoreUpdateRequiredDialog) {

            // The device is read from the bundle first, because the reshown dialog's confirm
            // action needs it.
            updateRequiredDevice = (DeviceGroup)
                    bundle.getSerializable(UPDATE_REQUIRED_DIALOG_DEVICE_KEY);

            showUpdateRequiredDialog(updateRequiredDevice);

        } else if (restoreEditFailedDialog) {

            showEditFailedDialog();

        } else if (restoreGroupWarningDialog) {

            showGroupWarningDialog();

        }

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Each attach resets the selection. When editing, it is prefilled with the group's items
        // and their name counts; for example, items with 2 and 1 names start the total at 3.
        deviceController = GarraBexController.getInstance();
        checkedDevices = new ArrayList<>();
        devicesInOtherGroups = new HashMap<>();
        numberOfCheckedDevices = 0;
        loaderInitialized = false;

        Bundle arguments = getArguments();

        if (arguments != null) {

            groupName = arguments.getString("com.solrovia.garrabex.spotify.spotify_group_name_string_arg");
            groupToEdit = (ContentSource)
                    arguments.getSerializable("com.solrovia.garrabex.spotify.spotify_group_edit_serializable_arg");

        }

        // A missing name becomes an empty string, so getSubtitle and createGroup receive a
        // non-null value.
        if (groupName == null) {

            groupName = "";

        }

        if (groupToEdit != null) {

            for (DeviceGroup device : (List<DeviceGroup>) groupToEdit.getItems()) {

                numberOfCheckedDevices += device.getAllNames().size();
                checkedDevices.add(device);

            }

        }

        StringBuilder sb = new StringBuilder()
                .append("onAttach - mGroupName: ")
                .append(groupName)
                .append(", mGroupToEdit: ")
                .append(groupToEdit);

    }

    @Override
    protected void saveResultSet(Bundle outState, String currentFragmentDataKey) {
        // Stored under the key the base class supplies, which restoreResultSet reads back through
        // collectDevices.
        outState.putSerializable(currentFragmentDataKey, allDevices);

        outState.putSerializable(CHECKED_DEVICE_LIST_KEY, checkedDevices);
        outState.putInt(NUMBER_OF_CHECKED_DEVICES_KEY, numberOfCheckedDevices);
        outState.putSerializable(DEVICES_IN_ANOTHER_GROUP_KEY, devicesInOtherGroups);

        outState.putBoolean(LOADER_INITIALIZED_KEY, loaderInitialized);
        // Each dialog flag is written only when that dialog object exists; restoreResultSet treats
        // an absent flag as false.
        if (pleaseWaitDialog != null) {

            outState.putBoolean(PLEASE_WAIT_DIALOG_KEY, pleaseWaitDialog.isShowing());

        }
        if (maxDeviceDialog != null) {

            outState.putBoolean(MAX_DEVICE_DIALOG_KEY, maxDeviceDialog.isShowing());

        }
        if (updateRequiredDialog != null) {

            outState.putBoolean(UPDATE_REQUIRED_DIALOG_KEY, updateRequiredDialog.isShowing());
            // The device is saved together with the dialog flag, so the restored dialog refers to
            // the same device.
            outState.putSerializable(UPDATE_REQUIRED_DIALOG_DEVICE_KEY, updateRequiredDevice);

        }
        if (editFailedDialog != null) {

            outState.putBoolean(EDIT_FAILED_DIALOG_KEY, editFailedDialog.isShowing());

        }
        if (groupWarningDialog != null) {

            outState.putBoolean(GROUP_WARNING_DIALOG_KEY, groupWarningDialog.isShowing());

        }

    }

    @Override
    protected List getDummyItems() {

        List items = new ArrayList();

        // Every rebuild asks the controller again for ZONE_0 devices in alphabetical order. A null
        // result yields an empty list.
        allDevices = (ArrayList<DeviceGroup>) deviceController.getDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);

        if (allDevices != null) {
            Resources resources = getResources();

            // Cycles through speakerTypeIdsView. It advances only when the resolver returns a
            // drawable and sets ignoreListIconIndexIncrement to true. For example, with three ids,
            // the fourth row that advances it wraps back to index 0.
            int listIconIndex = 0;
            for (DeviceGroup deviceGroup : allDevices) {

                ListItemConfig dummyConfig = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);

                String title = deviceGroup.getSelectedName();
                String secondText = null;

                boolean disabled;
                boolean highlighted = false;

                // Look for another Spotify group that already contains this device.
                ContentSource existingGroup = null;
                // Looks through all Spotify sources, skipping the one being edited so its own
                // members are not marked as belonging elsewhere. The first source that contains
                // the device wins.
                for (Object source : deviceController.getContentSources(ContentSource.ContentSourceType.SPOTIFY)) {
                    ContentSource cs = (ContentSource) source;
                    if ((groupToEdit == null || !cs.equals(groupToEdit)) && cs.containsItem(deviceGroup)) {
                        existingGroup = cs;
                        break;
                    }
                }

                // Keeps the map in step with the controller: a device that has left every other
                // group loses its entry, so its row no longer shows that group's name.
                if (existingGroup != null) {

                    devicesInOtherGroups.put(deviceGroup.getPairedHostId(), existingGroup.getName());

                } else {

                    devicesInOtherGroups.remove(deviceGroup.getPairedHostId());

                }

                Context context = requireContext();

                Drawable resolvedDrawable;
                // A device in another group, with a flagged name, or not groupable is disabled
                // here without asking the resolver, and gets a fixed icon and subtitle.
                if (existingGroup != null
                        || hasFlaggedSubDevice(deviceGroup)
                        || !deviceGroup.isGroupable()) {

                    disabled = true;

                    // Devices in another group show an exclamation icon and that group's name. The
                    // remaining two cases share the question-mark icon and the "unavailable"
                    // subtitle.
                    if (existingGroup != null) {

                        final String groupName = devicesInOtherGroups.get(deviceGroup.getPairedHostId());
                        resolvedDrawable = ContextCompat.getDrawable(context, DrawableIds.EXCLAMATION_POINT);
                        secondText = String.format(getActivity().getApplicationContext().getText(
                                StringIds.inAnotherGroupSubtitleFormat).toString(), groupName);

                    } else {

                        resolvedDrawable = ContextCompat.getDrawable(context, DrawableIds.BLACK_QUESTION_POINT);
                        secondText = resources.getString(StringIds.unavailableDeviceSubtitle);

                    }

                } else {

                    // The modulo keeps the index within the list of speaker type ids however many
                    // rows advance it.
                    int index = listIconIndex % SpeakerStatusResolver.speakerTypeIdsView.size();
                    int speakerTypeId = (Integer) SpeakerStatusResolver.speakerTypeIdsView.get(index);

                    // Out-parameters that getDrawableWithRules fills in. Fresh holders per row
                    // keep one device's results from leaking into the next.
                    AtomicBoolean ignoreListIconIndexIncrement = new AtomicBoolean(false);
                    AtomicBoolean resolveSubtext = new AtomicBoolean(false);
                    StringBuilder speakerNameHolder = new StringBuilder();
                    AtomicBoolean disabledHolder = new AtomicBoolean(false);
                    AtomicBoolean highlightedHolder = new AtomicBoolean(false);

                    resolvedDrawable = adapter.getDrawableWithRules(deviceGroup, speakerTypeId, ignoreListIconIndexIncrement, resolveSubtext, speakerNameHolder, disabledHolder, highlightedHolder, ruleToFlag);

                    // With a null drawable, neither the icon index nor the subtitle changes.
                    // Disabled and highlighted are still taken from the holders.
                    if (resolvedDrawable != null) {
                        if (ignoreListIconIndexIncrement.get())
                            listIconIndex++;
                        if (resolveSubtext.get())
                            secondText = speakerNameHolder.toString();
                    }

                    disabled = disabledHolder.get();
                    highlighted = highlightedHolder.get();
                }

                dummyConfig.setTitle(title);
                dummyConfig.setSubtitle(secondText);
                dummyConfig.setCheckable(true);
                dummyConfig.setDisabled(disabled);

                int leftMarginId;
                int leftMarginColor;
                // Disabled rows use the disabled color for the margin, with red when the resolver
                // marked the row highlighted and black otherwise. Enabled rows use the enabled
                // color and pass -666 as the highlight color.
                if (disabled) {

                    leftMarginId = ColorIds.disabledItemColor;

                    if (highlighted) {

                        leftMarginColor = ContextCompat.getColor(context, android.R.color.holo_red_dark);

                    } else {

                        leftMarginColor = ContextCompat.getColor(context, android.R.color.black);

                    }

                } else {

                    leftMarginId = ColorIds.enabledItemColor;
                    leftMarginColor = -666;

                }
                // Highlighting is switched on only for enabled rows.
                dummyConfig.setHighlight(!disabled, leftMarginColor);

                dummyConfig.setLeftMargin(ContextCompat.getColor(context, leftMarginId));
                // Checked state comes from equality with checkedDevices, so selections persist
                // across rebuilds even though the device objects are fetched anew.
                dummyConfig.setChecked(checkedDevices.contains(deviceGroup));
                dummyConfig.setPayload(deviceGroup);
                dummyConfig.setIcon(resolvedDrawable);

                items.add(dummyConfig);

            }
        }
        return items;

    }

    @Override
    protected boolean shouldShowLoadingIndicator() {
        return false;
    }

    @Override
    public void onDestroy()    {

        // All five dialogs are dismissed and cleared so none stays attached to a window after the
        // fragment is gone. Their showing state was already written by saveResultSet when the
        // destruction was a recreation.
        super.onDestroy();

        if (maxDeviceDialog != null) {

            maxDeviceDialog.dismiss();
            maxDeviceDialog = null;

        }
        if (pleaseWaitDialog != null) {

            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;

        }
        if (updateRequiredDialog != null) {

            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;

        }
        if (editFailedDialog != null) {

            editFailedDialog.dismiss();
            editFailedDialog = null;

        }
        if (groupWarningDialog != null) {

            groupWarningDialog.dismiss();
            groupWarningDialog = null;

        }

    }

    @Override
    public void onZoneEvent(ControllerEvent event, String affectedMacAddress, ZoneId zone) {
        switch (event)  {

            // FOUND_DEVICES falls through and is handled the same way as NETWORK_HAS_CHANGED.
            case FOUND_DEVICES:

            case NETWORK_HAS_CHANGED:

                // Throttles refreshes to at most one per 5000 ms. For example, an event 3 s after
                // the last refresh is dropped, not deferred, so the list waits for the next event
                // after the window.
                if (System.currentTimeMillis() - lastStateChangeTime > 5000) {
                    lastStateChangeTime = System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder().append("stateChanged - ").append(event);

                    // Skips the rebuild when the fragment is detached, since getDummyItems needs a
                    // context and resources.
                    if (getActivity() != null && isAdded()) {

                        setItems2(getDummyItems());

                    }

                }

                break;

            default:
                break;
        }

    }

    @Override
    protected CharSequence getSubtitle() {
        // Shows the group name under the title; it is an empty string when none was passed in.
        return groupName;
    }

    /**
     * Handles the result of saving the Spotify group.
     *
     * @param loader             The {@link Loader} that saved the group.
     * @param groupWasSuccessful TRUE - If the group was saved successfully. Otherwise FALSE.
     */
    public void handleGroupSaved(final Loader<Boolean> loader, Boolean groupWasSuccessful) {
        // The spinner is closed and the flag cleared first, so a state save from here on does not
        // restart the save on recreation.
        dismissPleaseWaitDialog();
        loaderInitialized = false;

        // Destroying the loader makes the next startLoader build a fresh GroupSaveLoader from the
        // current selection, instead of reusing the finished one.
        getLoaderManager().destroyLoader(GROUP_SAVE_LOADER_ID);

        // On success, a local broadcast asks for a pop back to the fragment tagged
        // SpotifyGroupsFragment.
        if (groupWasSuccessful) {

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.spotify.spotify_pop_to_specified_tag");
            intent.putExtra("com.solrovia.garrabex.spotify.spotify_pop_tag", "SpotifyGroupsFragment");
            getLocalBroadcastManager().sendBroadcast(intent);

        } else {

            // On failure, the selection stays as it was, so the user can adjust it and press done
            // again.
            showEditFailedDialog();

        }

    }
}
