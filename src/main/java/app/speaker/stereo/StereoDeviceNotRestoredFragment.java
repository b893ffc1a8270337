/*
 * Shows the speakers from the fragment arguments as a plain list under a header, whose icon
 * depends on the stereo setup's mode. Continue re-reads the controller's device list and moves on
 * only when every host id named in the setup is present again. onAttach must run before the view
 * is built, because it fills devices and stereoSetup, which getDummyItems and bindHeader read.
 * Both continue and cancel hand off through local broadcasts, not direct navigation. Whether the
 * cancel dialog is showing is saved with the instance state and shown again after recreation.
 */
package app.speaker.stereo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.List;

import app.tidal.state.ControllerState;

import app.ui.ListItemType;
import app.ui.BaseStaticListFragment;
import app.ui.Toggleable;
import app.ui.ListItemConfig;

public class StereoDeviceNotRestoredFragment extends BaseStaticListFragment implements Toggleable {
    /**
     * Starts as the list from the arguments; each continue press replaces it with the controller's
     * current device list.
     */
    private List<DeviceGroup> devices;
    /**
     * Zone and source are read without null checks in getUnmatchedDevices and getSetupDeviceNames,
     * so any setup passed in must carry both; device and account are optional.
     */
    private ControllerState stereoSetup;
    private View headerView;
    private Button continueButton;
    private Button troubleshootButton;
    /**
     * Null until the cancel menu item is first used or the dialog is restored, and null again
     * after onDestroy.
     */
    private AlertDialog dialog;

    /**
     * The dialog is built once and reused. onDestroy dismisses it and clears the field, so the next call
     * builds a fresh one.
     */
    private void showCancelDialog() {
        if (this.dialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.cancelSetupTitle);
            builder.setMessage(StringResourceIds.cancelSetupMessage);
            // Not cancelable, so a back press or an outside tap does not close it; only the two
            // buttons do.
            builder.setCancelable(false);
            builder.setPositiveButton(StringResourceIds.cancelSetupConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancelSetupConfirmed(StereoDeviceNotRestoredFragment.this);
                }
            });
            // A null listener still closes the dialog on tap, leaving the setup screen as it was.
            builder.setNegativeButton(StringResourceIds.cancelSetupDecline, null);
            this.dialog = builder.create();
        }
        this.dialog.show();
    }

    /**
     * Called from the anonymous click listener with the fragment passed explicitly, then leaves
     * setup through returnToSettings.
     */
    static void onCancelSetupConfirmed(StereoDeviceNotRestoredFragment fragment) {
        fragment.returnToSettings();
    }

    /**
     * Mode 0, 1 or 2 picks one of three header icons; any other mode, or no setup at all, returns
     * 0.
     */
    private int getStatusIconResource() {
        if (this.stereoSetup != null) {
            switch (this.stereoSetup.getMode()) {
                case 0:
                    return ResourceIds.stereoModeIcon0;
                case 1:
                    return ResourceIds.stereoModeIcon1;
                case 2:
                    return ResourceIds.stereoModeIcon2;
            }
        }
        return 0;
    }

    // Setup devices whose host ids are missing from the current device list.
    private ArrayList<DeviceGroup> getUnmatchedDevices() {
        List<String> currentDevices = new ArrayList<>();
        ArrayList<DeviceGroup> unmatchedDevices = new ArrayList<>();
        // Relies on devices being non-null; onContinueClicked assigns it from the controller just
        // before its only call.
        for (DeviceGroup device : this.devices) {
            currentDevices.add(device.getPairedHostId());
        }
        // Worked case: setup zone "A", source "B", current list holds only "A"; "B" is missing,
        // fails the zone test, matches the source, so the result is [source]. Roles are tested in
        // the order zone, source, device, account, and the first match wins. If two roles share an
        // id, the id is listed twice and the same first-matching group is added twice.
        for (String hostId : getSetupDeviceNames()) {
            if (!currentDevices.contains(hostId)) {
                if (this.stereoSetup.getZone().getPairedHostId().equals(hostId)) {
                    unmatchedDevices.add(this.stereoSetup.getZone());
                } else if (this.stereoSetup.getSource().getPairedHostId().equals(hostId)) {
                    unmatchedDevices.add(this.stereoSetup.getSource());
                } else if (!(this.stereoSetup.getDevice() == null || !this.stereoSetup.getDevice().getPairedHostId().equals(hostId))) {
                    unmatchedDevices.add(this.stereoSetup.getDevice());
                } else if (!(this.stereoSetup.getAccount() == null || !this.stereoSetup.getAccount().getPairedHostId().equals(hostId))) {
                    unmatchedDevices.add(this.stereoSetup.getAccount());
                }
            }
        }
        return unmatchedDevices;
    }

    /**
     * Ids come in the order zone, source, then device and account when present; duplicates are
     * kept, and the list is empty when there is no setup.
     */
    private List<String> getSetupDeviceNames() {
        List<String> deviceNames = new ArrayList<>();
        if (this.stereoSetup != null) {
            deviceNames.add(this.stereoSetup.getZone().getPairedHostId());
            deviceNames.add(this.stereoSetup.getSource().getPairedHostId());
            if (this.stereoSetup.getDevice() != null) {
                deviceNames.add(this.stereoSetup.getDevice().getPairedHostId());
            }
            if (this.stereoSetup.getAccount() != null) {
                deviceNames.add(this.stereoSetup.getAccount().getPairedHostId());
            }
        }
        return deviceNames;
    }

    private void onContinueClicked(Context context, View v) {
        // Refetched on every press, so speakers that came back after the screen opened count as
        // restored.
        this.devices = GarraBexController.getInstance().getDevices();
        // If any setup speaker is still missing, the user stays on this screen with a short toast
        // and nothing is broadcast.
        if (getUnmatchedDevices().size() > 0) {
            Toast.makeText(context, StringResourceIds.devicesNotRestoredToast, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment");
        intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", this.stereoSetup);
        // The setup goes unchanged to whichever receiver handles the next step's action.
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private static void openTroubleshooting(View v) {
        ApplicationSingleton.openUri(v.getContext(), Uri.parse("http://www.vendor.example/support/trouble_shooting.html"));
    }

    /**
     * Sends two broadcasts in this order: first pop the back stack to the tag "SettingsFragment",
     * then ask for the stereo setup fragment.
     */
    private void returnToSettings() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "SettingsFragment");
        getLocalBroadcastManager().sendBroadcast(intent);
        Intent stereoSetupIntent = new Intent();
        stereoSetupIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
        getLocalBroadcastManager().sendBroadcast(stereoSetupIntent);
    }

    @Override
    protected List getDummyItems() {
        // One text row per device, titled with its selected name; a null or empty device list
        // gives no rows.
        List<ListItemConfig> items = new ArrayList();
        if (this.devices != null && this.devices.size() > 0) {
            for (DeviceGroup device : this.devices) {
                ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
                item.setTitle(device.getSelectedName());
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Bound once, when the content view is created, so a later change to the setup's mode does not
     * update the icon.
     */
    private void bindHeader(View headerView) {
        ((ImageView) headerView.findViewById(ViewIds.headerImage)).setImageResource(getStatusIconResource());
        ((TextView) headerView.findViewById(ViewIds.headerText)).setText(getString(StringResourceIds.deviceNotRestoredHeader));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and add the cancel-setup item.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(final Context context, ViewGroup view, Bundle savedInstanceState) {
        View contentView = super.createContentView(context, view, savedInstanceState);
        ListView list = getListView();
        list.setDivider(null);
        this.headerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.deviceNotRestoredHeaderLayout, null);
        // The false flag makes the header unselectable, so tapping it is not treated as a row
        // click.
        list.addHeaderView(this.headerView, null, false);
        bindHeader(this.headerView);
        this.continueButton = (Button) contentView.findViewById(ViewIds.continueButton);
        this.continueButton.setText(StringResourceIds.continueButtonText);
        // The listener keeps the context passed in at creation and uses it for the toast.
        this.continueButton.setOnClickListener(view1 -> onContinueClicked(context, view1));
        this.troubleshootButton = (Button) contentView.findViewById(ViewIds.troubleshootButton);
        this.troubleshootButton.setText(StringResourceIds.troubleshootButtonText);
        this.troubleshootButton.setOnClickListener(view1 -> openTroubleshooting(view1));
        return contentView;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return false;
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.deviceNotRestoredSubtitle);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deviceNotRestoredTheme;
    }

    @Override
    protected int getTitleColor() {
        return StringIds.titleColor;
    }

    @Override
    protected String getDataKey() {
        return "StereoDeviceNotRestoredFragment";
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig listItem) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle extras = getArguments();
        if (extras != null) {
            // Each extra overwrites its field only when present, so a missing key leaves the
            // earlier value in place.
            if (extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.devices_list_not_restored_intent_extra") != null) {
                this.devices = (ArrayList) extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.devices_list_not_restored_intent_extra");
            }
            if (extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra") != null) {
                this.stereoSetup = (ControllerState) extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
            }
        }
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.deviceNotRestoredLayout;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The flag is written by saveResultSet; when it is true, the dialog is built again and
        // shown.
        if (savedInstanceState != null && savedInstanceState.getBoolean("cancel_setup_dialog", false)) {
            showCancelDialog();
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
        super.saveResultSet(outState, dataKey);
        // The key is written only if a dialog was ever built; otherwise it is absent, and the
        // restore reads the default false.
        if (this.dialog != null) {
            outState.putBoolean("cancel_setup_dialog", this.dialog.isShowing());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ResourceIdsSetTwo.cancelSetupMenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == ViewIds.cancelSetupItem) {
            showCancelDialog();
        }
        // Returns false for every item, even after the cancel dialog has been shown.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the reference is dropped, so no dialog window stays on
        // screen after onDestroy.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
