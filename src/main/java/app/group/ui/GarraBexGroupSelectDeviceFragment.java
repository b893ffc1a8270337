/*
 * A fragment that lists the devices the controller reports for ZONE_0 as checkable rows, and turns
 * the user's picks into a new group or an edit of an existing one. onAttach seeds the selection
 * from the arguments. Each click, and each throttled zone event, rebuilds every row through
 * getDummyItems, so checkbox state always comes from checkedDevices. The Done button checks the
 * group limit and the selection size, and may warn about a single device. It then starts a loader
 * whose Integer result handleGroupResult turns into a toast and a broadcast that pops back to the
 * groups screen. Selection, loader state and the one visible dialog are saved and restored when
 * the fragment is recreated.
 */
package app.group.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.ConnectionListener;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;

import app.speaker.group.GroupMembershipLoader;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.update.state.UpdateAvailability;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

// Lets the user pick the devices that make up a new or edited GarraBex group.
public class GarraBexGroupSelectDeviceFragment extends BaseStaticListFragment implements ConnectionListener, LoaderManager.LoaderCallbacks<Integer>
{
    // Rule flags handed to SpeakerStatusResolver for every list item.
    private static final Map<SpeakerStatusResolver.ListItemRule, Boolean> ruleDefaults;
    private static final String logTag = "GarraBexGroupSelectDeviceFragment";
    static
    {
        // Built once for the class and shared by every row; of the nineteen rules given explicit
        // values here, seven are true and twelve are false.
        ruleDefaults = new HashMap<>();
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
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
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Returned by getDataKey; saveResultSet and restoreResultSet store and read allDevices under
     * the key they receive.
     */
    private static final String DATA_KEY = "GarraBexGroupSelectDeviceFragment";

    /**
     * Caps the total of getAllNames() sizes across checked devices, not the number of checked
     * rows: a row whose device reports three names uses three of the sixteen slots.
     */
    private static final int MAX_ALLOWED_DEVICES = 16;

    // Maximum number of groups that can exist before a new one may no longer be created.
    private static final int MAXIMUM_GROUPS_ALLOWED = 20;

    /**
     * Taken from the arguments and replaced by "" when absent; it is shown as the subtitle,
     * formatted into the success toast and handed to the loader.
     */
    private String groupName;

    private GarraBexController controller;
    private SpeakerStatusResolver deviceListAdapter;

    /**
     * DeviceGroup entries the user has picked; membership is tested with contains, so equality of
     * DeviceGroup decides whether a fresh row counts as checked after the list is reloaded.
     */
    private ArrayList checkedDevices;
    /**
     * Null when a new group is being made; when set, it lifts the group-count limit on Done and is
     * passed to the loader.
     */
    private SpeakerGroup groupToEdit;

    /**
     * Overwritten on every getDummyItems call, so saveResultSet stores the list the rows were last
     * built from.
     */
    private ArrayList allDevices;

    private AlertDialog maxDevicesDialog;
    private AlertDialog groupWarningDialog;
    private AlertDialog maxGroupsDialog;
    private ProgressDialog pleaseWaitDialog;

    private LocalBroadcastManager broadcastManager;
    /**
     * Starts at zero, so the first FOUND_DEVICES or NETWORK_HAS_CHANGED event always refreshes the
     * list.
     */
    private long lastUpdateTime;

    /**
     * Set only by startLoader and saved with the state, so a recreated fragment knows to reconnect
     * to the group loader.
     */
    private boolean loaderInitialized;

    /**
     * Running sum of getAllNames().size() over checkedDevices; onAttach and onListItemClick change
     * it together with the list so the two stay in step.
     */
    private int checkedDeviceCount;

    private AlertDialog updateRequiredDialog;
    /**
     * Remembered so the update dialog can be reopened for the same device after recreation.
     */
    private DeviceGroup updateRequiredDevice;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Selection state is reset on each attach, before the arguments are read, so an edited
        // group's members are not added twice.
        controller = GarraBexController.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
        checkedDevices = new ArrayList<>();
        checkedDeviceCount = 0;
        loaderInitialized = false;

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            groupName = bundle.getString("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg");
            groupToEdit = (SpeakerGroup)bundle.getSerializable("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg");
        }
        // An empty name keeps getSubtitle and the String.format in handleGroupResult working on a
        // non-null value.
        if (groupName == null)
        {
            groupName = "";
        }

        if (groupToEdit != null)
        {
            // Pre-checks each current member of the edited group and adds its name count; for
            // example, members with one and two names start the count at 3.
            List<DeviceGroup> speakers = (List<DeviceGroup>)groupToEdit.getDevices();
            for (DeviceGroup speaker : speakers)
            {
                checkedDeviceCount += speaker.getAllNames().size();
                checkedDevices.add(speaker);
            }
        }

        new StringBuilder().append("onAttach - mGroupName: ").append(groupName).append(", mGroupToEdit: ").append(groupToEdit);
    }

    @Override
    public void onZoneEvent(ControllerEvent eventId, String id, ZoneId zone)
    {
        // Only these two events matter; any other event is ignored.
        switch(eventId)
        {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
            {
                // Throttle list refreshes to at most one every five seconds.
                if (System.currentTimeMillis() - lastUpdateTime > 5000L)
                {
                    // Events inside the five-second window are dropped, not queued, so a burst of
                    // discoveries refreshes once and later changes show on the next event or
                    // click.
                    lastUpdateTime = System.currentTimeMillis();
                    setItems2(getDummyItems());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean shouldShowLoadingIndicator() {
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each open dialog is dismissed so none outlives the fragment, and each field is nulled so
        // a later save records no stale dialog.
        if (maxDevicesDialog != null)
        {
            maxDevicesDialog.dismiss();
            maxDevicesDialog = null;
        }

        if (maxGroupsDialog != null)
        {
            maxGroupsDialog.dismiss();
            maxGroupsDialog = null;
        }

        if (groupWarningDialog != null)
        {
            groupWarningDialog.dismiss();
            groupWarningDialog = null;
        }

        if (pleaseWaitDialog != null)
        {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }

        if (updateRequiredDialog != null)
        {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the removal in onPause, so zone events arrive only between these two calls.
        controller.addListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        controller.removeConnectionListener(this);
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater)
    {
        // Shown when getDummyItems returns no rows, which also happens when the controller returns
        // a null device list.
        View view = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        ((TextView)view).setText(StringResourceIds.noDevicesFound);
        return view;
    }

    @Override
    protected int getLayoutId2()
    {
        return ResourceIdsSetOne.groupSelectDeviceLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        new StringBuilder().append("onActivityCreated this [").append(this).append("]");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected CharSequence getSubtitle()
    {
        return groupName;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listFragmentTheme;
    }

    // user clicks a device from list
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item)
    {
        // The row's data is the DeviceGroup that getDummyItems stored with setData.
        DeviceGroup device = (DeviceGroup)item.getData();

        int numberOfDevicesAttemptingToModify = device.getAllNames().size();

        new StringBuilder().append("mNumberOfCheckedDevices: ").append(checkedDeviceCount).append(", numberOfDevicesAttemptingToModify: ").append(numberOfDevicesAttemptingToModify);

        // The update check comes first, so a device that needs an update can neither be checked
        // nor unchecked; only its dialog opens.
        if (ApplicationSingleton.isUpdateRequired(device))
        {
            showUpdateRequiredDialog(device);
        }
        else if (checkedDevices.contains(device))
        {
            // Unchecking subtracts the same name count that was added when the device was checked.
            checkedDeviceCount -= numberOfDevicesAttemptingToModify;
            checkedDevices.remove(device);
        }
        else
        {
            // For example, with 14 slots used, a device with three names gives 17 and is refused,
            // while one with two names reaches exactly 16 and is accepted.
            if (checkedDeviceCount + numberOfDevicesAttemptingToModify > MAX_ALLOWED_DEVICES)
            {
                showMaxDevicesDialog();
                // Returning here skips the refresh, because nothing changed.
                return;
            }
            else
            {
                checkedDeviceCount += numberOfDevicesAttemptingToModify;
                checkedDevices.add(device);
            }
        }

        // Rebuilds every row so the checkbox states follow checkedDevices.
        setItems2(getDummyItems());
    }

    @Override
    protected Drawable getNavigationIcon()
    {
        int navResId = ResourceIds.navigationBackIcon;
        Drawable navDrawable =
                ApplicationSingleton.getThemedDrawable(getResources(),
                        ApplicationSingleton.resolveThemeAttribute(requireContext(), AttrIds2.navigationIconTheme),
                        navResId);
        // Calling mutate before tinting keeps the tint on this drawable's own state rather than on
        // state shared with other users of the same resource.
        navDrawable = DrawableCompat.wrap(navDrawable.mutate());
        DrawableCompat.setTint(navDrawable, ContextCompat.getColor(requireContext(), StringIds.navigationIconTint));
        return navDrawable;
    }

    @Override
    protected String getDataKey()
    {
        return DATA_KEY;
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // Created before the base content view, so getDummyItems, which calls it for every row,
        // can use it.
        deviceListAdapter = new SpeakerStatusResolver(context);
        View view = super.createContentView(context, viewGroup, savedInstanceState);
        Button btn = (Button)view.findViewById(ViewIds.doneButton);
        btn.setText(StringResourceIds.done);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                List groupList = controller.getGroups();
                String TAG = logTag;
                new StringBuilder().append("done button clicked with device count: ").append(checkedDeviceCount).append(", groupList: ").append(groupList != null ? groupList.size() : null).append(", mGroupToEdit: ").append(groupToEdit);

                // The limit applies only when creating: with 20 groups a new group is refused but
                // an edit proceeds, and a null group list skips the check.
                if (groupToEdit == null && (groupList != null && groupList.size() >= MAXIMUM_GROUPS_ALLOWED))
                {
                    showMaxGroupsWarning();
                }
                else if (checkedDeviceCount <= 0)
                {
                    // Zero slots used means nothing is selected, so no loader is started.
                    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noDevicesSelected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // A one-device group needs confirmation first; the dialog's Continue button
                    // starts the loader instead.
                    if (checkedDeviceCount == 1)
                    {
                        showGroupWarningDialog();
                    }
                    else
                    {
                        startLoader();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // The wait dialog cannot be cancelled, so it stays until handleGroupResult or onDestroy closes
        // it.
        showPleaseWaitDialog();
        FragmentActivity fragmentActivity = getActivity();
        // Ignores id and args; the loader gets the name, the checked list and the group being
        // edited, if any.
        return new GroupMembershipLoader(fragmentActivity, groupName, checkedDevices, groupToEdit);
    }

    @Override
    public void onLoadFinished(Loader loader, Integer resultCode)
    {
        // The Integer is the status code the group loader produced, which handleGroupResult maps
        // to a message.
        handleGroupResult(loader, resultCode);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // do nothing
    }

    private void startLoader()
    {
        loaderInitialized = true;
        // The fixed id 2001 means LoaderManager reuses an existing loader and delivers its result
        // again instead of calling onCreateLoader, which is how restoreResultSet reconnects after
        // recreation.
        getLoaderManager().initLoader(2001, null, this);
    }

    public void handleGroupResult(Loader loader, Integer resultCode)
    {
        // The wait dialog opened in onCreateLoader is closed before any message appears.
        dismissPleaseWaitDialog();

        String result = null;
        // Code 0 is success and also broadcasts the group-changed action; codes 4 and 2 have their
        // own messages, and any other code gets the default error text.
        if (resultCode == 0)
        {
          result = String.format(getString(StringResourceIds.groupSavedMessage), groupName);

            Intent onGroupChanged_intent = new Intent();
            onGroupChanged_intent.setAction("com.solrovia.garrabex.speaker.action.garrabex_group_created_deleted_intent_action");
            getLocalBroadcastManager().sendBroadcast(onGroupChanged_intent);
        }
        else
        {
            if (resultCode == 4)
            {
                result = getString(StringResourceIds.groupErrorStatus4);
            }
            else if (resultCode == 2)
            {
                result = getString(StringResourceIds.groupErrorStatus2);
            }
            else
            {
                result = getString(StringResourceIds.groupErrorDefault);
            }
        }

        Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_LONG).show();
        // Sent on success and on failure alike, so the screen always returns to the fragment
        // tagged GarraBexGroupsFragment.
        Intent popTo_intent = new Intent();
        popTo_intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        popTo_intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "GarraBexGroupsFragment");
        getLocalBroadcastManager().sendBroadcast(popTo_intent);
    }

    private void showMaxGroupsWarning()
    {
        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setIcon(ResourceIds.warningIcon);
        dialogBuilder.setTitle(StringResourceIds.maxGroupsTitle);
        dialogBuilder.setMessage(StringResourceIds.maxGroupsMessage);
        // Not cancellable, so only the OK button closes this warning.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Consumes the first press of the search key so it cannot act behind the dialog;
                // every other key is left to default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        maxGroupsDialog = dialogBuilder.create();
        maxGroupsDialog.show();
    }

    private void showMaxDevicesDialog()
    {
        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setIcon(ResourceIds.warningIcon);
        dialogBuilder.setTitle(StringResourceIds.maxDevicesTitle);
        // The message is formatted with the same cap of 16 that onListItemClick enforces.
        dialogBuilder.setMessage(getString(StringResourceIds.maxDevicesMessage, MAX_ALLOWED_DEVICES));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(android.R.string.cancel, null);
        maxDevicesDialog = dialogBuilder.create();
        maxDevicesDialog.show();
    }

    @Override
    protected List getDummyItems()
    {
        // Rebuilt from scratch on each call: one checkbox row per device, in the controller's
        // alphabetical order.
        List items = new ArrayList<>();
        int iconIndex = 0;
        allDevices = (ArrayList)controller.getDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);

        if (allDevices != null)
        {
            Context context = requireContext();

            for (int i = 0; i < allDevices.size(); i++)
            {
                DeviceGroup speaker = (DeviceGroup)allDevices.get(i);
                ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);

                List speakerTypeIds = SpeakerStatusResolver.speakerTypeIdsView;
                // The icon cycles through speakerTypeIdsView by index modulo its size; with three
                // ids, an index of 4 selects entry 1.
                int iconResId = (Integer)speakerTypeIds.get(iconIndex % speakerTypeIds.size());

                // Fresh out-parameters for each row; getDrawableWithRules sets them and fills the
                // name builder while it picks the icon.
                AtomicBoolean activeUpdateAvailableRef = new AtomicBoolean(false);
                AtomicBoolean hasMissingSpeakers = new AtomicBoolean(false);
                StringBuilder missingSpeakerNamesStringBuilder = new StringBuilder();
                AtomicBoolean isPartOfStereoPair = new AtomicBoolean(false);
                AtomicBoolean missingSpeakerFromStereoPair = new AtomicBoolean(false);

                Drawable resolvedIcon = deviceListAdapter.getDrawableWithRules(
                        speaker, iconResId, activeUpdateAvailableRef, hasMissingSpeakers, missingSpeakerNamesStringBuilder, isPartOfStereoPair, missingSpeakerFromStereoPair,
                        ruleDefaults);

                String resolvedSubText = null;

                // When no icon is resolved, the style is left unset and the subtext stays null.
                if (resolvedIcon != null)
                {
                    // The icon rotation only advances when the resolver flags it.
                    if (activeUpdateAvailableRef.get())
                    {
                        ++iconIndex;
                    }
                    // Stays -666 unless the device is part of a stereo pair: red if the pair is
                    // missing a speaker, black if it is complete.
                    int subTextColor = -666;
                    if (isPartOfStereoPair.get())
                    {
                        if (missingSpeakerFromStereoPair.get())
                        {
                            subTextColor = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                        }
                        else
                        {
                            subTextColor = ContextCompat.getColor(context, android.R.color.black);
                        }
                    }

                    // The first argument is true only for devices outside a stereo pair.
                    item.setSubTextStyle(!isPartOfStereoPair.get(), subTextColor);

                    if (hasMissingSpeakers.get())
                    {
                        // Subtext appears only when the resolver reports missing speakers, and
                        // then it is the names it gathered.
                        resolvedSubText = missingSpeakerNamesStringBuilder.toString();
                    }
                }

                item.setText(speaker.getName());

                item.setSubText(resolvedSubText);
                // Every row is enabled, including those that need an update; onListItemClick shows
                // the update dialog for those.
                item.setEnabled(true);
                item.setIcon(resolvedIcon);

                // Checked state comes only from checkedDevices, so a refresh never loses the
                // selection.
                item.setChecked(checkedDevices.contains(speaker));
                item.setData(speaker);
                items.add(item);
            }
        }

        return items;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key)
    {
        // Each dialog flag below is written only while that dialog object exists; dialogs that
        // were dismissed and nulled are absent, and they read back as false.
        outState.putSerializable(key, allDevices);
        outState.putSerializable("checked_garrabex_device_list", checkedDevices);
        outState.putInt("number_of_checked_devices", checkedDeviceCount);
        outState.putBoolean("loader_initialized", loaderInitialized);

        if (pleaseWaitDialog != null)
        {
            outState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }

        if (maxDevicesDialog != null)
        {
            outState.putBoolean("max_device_dialog", maxDevicesDialog.isShowing());
        }

        if (maxGroupsDialog != null)
        {
            outState.putBoolean("maximum_groups_dialog", maxGroupsDialog.isShowing());
        }

        if (groupWarningDialog != null)
        {
            outState.putBoolean("group_warning_dialog", groupWarningDialog.isShowing());
        }

        if (updateRequiredDialog != null)
        {
            outState.putBoolean("update_required_dialog", updateRequiredDialog.isShowing());
            // The device is saved only along with the update dialog, because only that dialog
            // needs it on restore.
            outState.putSerializable("update_required_dialog_device", updateRequiredDevice);
        }
    }

    @Override
    protected void restoreResultSet(Bundle in, String key)
    {
        ArrayList deviceArrayList = new ArrayList();
        Serializable previousData = in.getSerializable(key);
        // Only DeviceGroup items from a saved ArrayList are kept; anything else leaves allDevices
        // empty.
        collectDevices(previousData, deviceArrayList);
        allDevices = deviceArrayList;

        checkedDevices = (ArrayList)in.getSerializable("checked_garrabex_device_list");
        checkedDeviceCount = in.getInt("number_of_checked_devices", 0);

        loaderInitialized = in.getBoolean("loader_initialized");
        // Reconnects to the loader with the same id, so a save that was still running can finish
        // and its result is handled.
        if (loaderInitialized)
        {
            startLoader();
        }

        boolean pleaseWaitShowing = in.getBoolean("please_wait_dialog", false);
        boolean maxDialogShowing = in.getBoolean("max_device_dialog", false);
        boolean maxGroupsShowing = in.getBoolean("maximum_groups_dialog", false);
        boolean groupWarningShowing = in.getBoolean("group_warning_dialog", false);
        boolean updateRequiredShowing = in.getBoolean("update_required_dialog", false);
        updateRequiredDevice = (DeviceGroup)in.getSerializable("update_required_dialog_device");

        // The chain restores at most one dialog, taken in this order; if the wait dialog and the
        // max-devices dialog were both open, only the wait dialog returns.
        if (pleaseWaitShowing)
        {
            showPleaseWaitDialog();
        }
        else if (maxDialogShowing)
        {
            showMaxDevicesDialog();
        }
        else if (maxGroupsShowing)
        {
            showMaxGroupsWarning();
        }
        else if (groupWarningShowing)
        {
            showGroupWarningDialog();
        }
        else if (updateRequiredShowing && updateRequiredDevice != null)
        {
            showUpdateRequiredDialog(updateRequiredDevice);
        }
}

    private void collectDevices(Serializable deviceList, ArrayList collector)
    {
        // Appends to the given collector without clearing it; a non-ArrayList or null input adds
        // nothing.
        if (deviceList instanceof ArrayList)
        {
            for (int i = 0; i < ((List)deviceList).size(); i++)
            {
                Object item = ((List)deviceList).get(i);
                if (item instanceof DeviceGroup)
                {
                    collector.add((DeviceGroup)item);
                }
            }
        }
    }

    private void showGroupWarningDialog()
    {
        // Any earlier instance is closed first, so repeated Done presses or a restore never stack
        // two warnings.
        if (groupWarningDialog != null)
        {
            groupWarningDialog.dismiss();
            groupWarningDialog = null;
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());

        dialogBuilder.setTitle(StringResourceIds.singleDeviceWarningTitle);
        dialogBuilder.setMessage(StringResourceIds.singleDeviceWarningMessage);
        dialogBuilder.setCancelable(true);

        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });

        // Cancel only closes the dialog, leaving the selection as it is so the user can add more
        // devices.
        dialogBuilder.setNegativeButton(StringResourceIds.cancelLabel, null);


        dialogBuilder.setPositiveButton(StringResourceIds.continueLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Continuing with a single device uses the same loader path as a larger selection.
                startLoader();
            }
        });

        groupWarningDialog = dialogBuilder.create();

        groupWarningDialog.show();
    }

    private void showPleaseWaitDialog()
    {
        // Clears any earlier instance so the field holds the only wait dialog and onDestroy can
        // close it.
        dismissPleaseWaitDialog();

        pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getString(StringResourceIds.pleaseWaitMessage));
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });

        pleaseWaitDialog.show();
    }

    private void dismissPleaseWaitDialog()
    {
        if (pleaseWaitDialog != null)
        {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    private void showUpdateRequiredDialog(DeviceGroup device)
    {
        // Stored before the dialog is built so saveResultSet can record which device it was for.
        updateRequiredDevice = device;
        final Activity activity = getActivity();

        if (updateRequiredDialog != null)
        {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }

        DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Without a network nothing is opened; the no-network dialog appears only when the
                // host is a GarraBexAppCompatActivity.
                if (!controller.isNetworkConnected())
                {
                    if (activity instanceof GarraBexAppCompatActivity)
                    {
                        ((GarraBexAppCompatActivity)activity).showInternetLostDialog();
                    }
                    return;
                }

                Intent update_available_intent;
                Intent update_group_update_intent;
                UpdateManager updateManager = UpdateManager.getInstance();
                UpdateAvailability updateCheck = updateManager.getUpdateSession(device);
                // Unsupported states, or an update already running, send the user to the
                // update-available screen; any other state except NO_UPDATE opens the device
                // software update screen, and NO_UPDATE sends nothing.
                if (updateCheck == UpdateAvailability.NO_LONGER_SUPPORTED || updateCheck == UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY || updateManager.isUpdateRunning())
                {
                    update_available_intent = new Intent();
                    update_available_intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
                    broadcastManager.sendBroadcast(update_available_intent);
                }
                else if (updateCheck != UpdateAvailability.NO_UPDATE)
                {
                    update_group_update_intent = new Intent();
                    update_group_update_intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
                    broadcastManager.sendBroadcast(update_group_update_intent);
                }
            }
        };

        // Dismissing the previous dialog above keeps only one update dialog open, tracked by this
        // field.
        updateRequiredDialog = ApplicationSingleton.getInstance().createUpdateRequiredDialog(activity, updateClickListener, null);
        updateRequiredDialog.show();
    }
}
