/*
 * Shows a list of speaker groups for automatic delay calibration, fed by an
 * AutoDelayCalibrationRepository view model whose device LiveData replaces the devices field and
 * rebuilds the rows. getDummyItems turns devices into rows, using resetRequested and
 * pendingResetDevices to choose which devices appear and which row type, icon and title each gets.
 * Tapping a row opens the calibration progress screen through a local broadcast. The context-menu
 * sync-reset item marks the device pending and requests a DSP delay, and that request's state
 * updates rebuild the list through stateObserver. The options-menu reset item sets resetRequested,
 * which lists every device and hides that item.
 */
package com.solrovia.garrabex.autodelaycalibration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

public class AutoDelayCalibrationFragment extends BaseStaticListFragment {

    /**
     * Only ever set to true, by the reset menu item; once set it stays set for this fragment
     * instance, lifting the device filter and hiding the reset item.
     */
    private boolean resetRequested = false;
    /**
     * Raw list of DeviceGroup objects, replaced wholesale each time the view model's device
     * LiveData emits.
     */
    private List devices = new ArrayList();
    private SpeakerStatusResolver iconFactory;
    /**
     * Devices with a DSP delay request outstanding, shown as progress rows; entries are added in
     * resetDevice and dropped in getDummyItems once the device's first major version reads 0.
     */
    private Set pendingResetDevices = new HashSet();
    /**
     * One observer instance is shared by every requestDspDelay LiveData, so any request's state
     * change rebuilds the whole list.
     */
    Observer<AutoDelayCalibrationRepository.CalibrationStateHolder> stateObserver = new Observer<AutoDelayCalibrationRepository.CalibrationStateHolder>() {
        @Override
        public void onChanged(AutoDelayCalibrationRepository.CalibrationStateHolder calibrationStateHolder) {
            AutoDelayCalibrationRepository.CalibrationStateHolder.CalibrationState state = calibrationStateHolder.getState();
            String dataKey = AutoDelayCalibrationFragment.this.dataKey;
            switch (state) {
                case STATE_ENUM_DSP_DELAY_FAILED:
                    break;
                case STATE_ENUM_DSP_DELAY_PROGRESS:
                    break;
                case STATE_ENUM_DSP_DELAY_SUCCESS:
                    break;
                default:
                    break;
            }
            // Updates that arrive while no adapter is attached are not shown; the list is rebuilt
            // later from the current fields.
            if (AutoDelayCalibrationFragment.this.hasAdapter()) {
                AutoDelayCalibrationFragment.this.setItems2(getDummyItems());
            }
        }
    };

    public AutoDelayCalibrationFragment() {
    }

    private void refreshList() {
        setItems2(getDummyItems());
    }

    private void resetDevice(DeviceGroup device) {
        AutoDelayCalibrationRepository autoDelayCalibrationRepository = (AutoDelayCalibrationRepository) viewModel;
        // The device joins the pending set before observing, so the rebuild triggered by the
        // observer already shows it as a progress row.
        pendingResetDevices.add(device);
        // Each call starts a new observation tied to this fragment's lifecycle.
        autoDelayCalibrationRepository.requestDspDelay(device).observe(this, stateObserver);
    }

    /**
     * Stores the device on the view model first, then requests the progress screen through a local
     * broadcast that carries the device as an extra.
     */
    private void openCalibrationProgress(DeviceGroup device) {
        ((AutoDelayCalibrationRepository) viewModel).setSelectedDevice(device);
        Intent openFragmentIntent = new Intent("com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_progress_fragment");
        openFragmentIntent.putExtra("com.solrovia.garrabex.autodelaycalibration.device_serializable_arg", device);
        getLocalBroadcastManager().sendBroadcast(openFragmentIntent);
    }

    private void refreshOptionsMenu() {
        Activity activity = getActivity();
        // Invalidating makes the framework call onPrepareOptionsMenu again, which is how the reset
        // item gets hidden.
        activity.invalidateOptionsMenu();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menuReset) {
            // Order matters: the flag must be set before the menu and list refresh so both read
            // the new value.
            resetRequested = true;
            refreshOptionsMenu();
            refreshList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem reset = menu.findItem(ViewIds.menuReset);
        if (resetRequested) {
            reset.setVisible(false);
        } else {
            reset.setVisible(true);
        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemConfig selectedItem, int position) {
        new StringBuilder().append("onContextMenuItemClick - position clicked: ").append(position);
        DeviceGroup device = null;
        boolean handled = false;

        if (item.getItemId() == ViewIds.menuSyncReset) {
            // The device is reset only when the row's payload is a DeviceGroup; the item still
            // counts as handled otherwise.
            if ((selectedItem.getPayload() instanceof DeviceGroup)) {
                device = (DeviceGroup) selectedItem.getPayload();
                new StringBuilder().append("onContextMenuItemClick - Sync Reset - device: ").append(device);
                if (device != null) {
                    resetDevice(device);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noDeviceError, Toast.LENGTH_SHORT).show();
                }
            }
            handled = true;
        }

        return handled;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig selectedItem) {
        // Rows built from devices carry their DeviceGroup as payload; the empty-list message row
        // carries null.
        DeviceGroup device = (DeviceGroup) selectedItem.getPayload();
        openCalibrationProgress(device);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected String getDataKey() {
        return "AutoDelayCalibrationFragment";
    }

    @Override
    protected Class getViewModelClass() {
        // viewModel is cast to this class throughout the fragment.
        return AutoDelayCalibrationRepository.class;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.subtitle);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        // Created before the device observer is registered, so getDummyItems always has a resolver
        // for drawing icons.
        iconFactory = new SpeakerStatusResolver(context);
        ((AutoDelayCalibrationRepository) viewModel).getDevices().observe(this, new Observer<List>() {

            @Override
            public void onChanged(List devices) {
                AutoDelayCalibrationFragment.this.devices = devices;
                if (AutoDelayCalibrationFragment.this.hasAdapter()) {
                    AutoDelayCalibrationFragment.this.setItems2(getDummyItems());
                }
            }
        });
        return view;
    }

    @Override
    protected List getDummyItems() {
        List list = new ArrayList();
        int i = 0;
        for (Object o : devices) {
            DeviceGroup device = (DeviceGroup) o;
            // Until a reset is requested, devices for which AutoDelayDeviceFilter.isExcludedDevice
            // returns false are skipped; afterwards every device is listed.
            if (!resetRequested && !AutoDelayDeviceFilter.isExcludedDevice(device)) {
                continue;
            }
            // A pending device whose first major version reads 0 leaves the pending state here, so
            // it gets a normal row in this same pass.
            if (device.getFirstVersionMajor() == 0 && pendingResetDevices.contains(device)) {
                pendingResetDevices.remove(device);
            }
            ListItemConfig item;
            // Row type: pending devices get a progress bar, major version 0 gets a plain icon row,
            // and any other version gets a row with a context menu.
            if (pendingResetDevices.contains(device)) {
                item = new ListItemConfig(ListItemType.LIST_ITEM_PROGRESSBAR_TEXT_SUBTEXT);
            } else if (device.getFirstVersionMajor() == 0) {
                item = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);
            } else {
                item = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CONTEXT_MENU);
            }
            List speakerTypeIds = SpeakerStatusResolver.speakerTypeIdsView;
            // Picks a speaker type by cycling through speakerTypeIdsView; for example, with three
            // ids and i = 4 it uses index 1. i only advances when the resolver asks for it.
            int speakerTypeId = ((Integer) speakerTypeIds.get(i % speakerTypeIds.size()));
            // Mutable holders used as out-parameters that getSpeakerDrawable fills in.
            AtomicBoolean shouldIncrementIndex = new AtomicBoolean(false);
            AtomicBoolean isGrouped = new AtomicBoolean(false);
            StringBuilder speakerDescription = new StringBuilder();
            AtomicBoolean shouldChangeColor = new AtomicBoolean(false);
            AtomicBoolean isOfflineOrNotSynced = new AtomicBoolean(false);
            Drawable icon;
            // Devices with a non-zero major version show a tinted settings icon and leave every
            // flag false.
            if (device.getFirstVersionMajor() != 0) {
                icon = SpeakerViewUtils.tintDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.ic_settings_white_24dp), ContextCompat.getColor(getContext(), StringIds.settingsIconTint));
            } else {
                icon = iconFactory.getSpeakerDrawable(device, speakerTypeId, shouldIncrementIndex, isGrouped, speakerDescription, shouldChangeColor, isOfflineOrNotSynced);
            }
            if (icon != null) {
                if (shouldIncrementIndex.get()) {
                    ++i;
                }
                int color;
                // Devices needing a colour change get dark red when offline or not synced,
                // otherwise black.
                if (shouldChangeColor.get()) {
                    Context context = getContext();
                    if (isOfflineOrNotSynced.get()) {
                        color = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                    } else {
                        color = ContextCompat.getColor(context, android.R.color.black);
                    }
                } else {
                    // Sentinel value; no color chosen
                    color = -666;
                }
                // Highlighting is enabled exactly when no colour change was requested, and is then
                // paired with the sentinel colour.
                item.setHighlight(!shouldChangeColor.get(), color);

                isGrouped.get();
            }

            item.setTitle(device.getSelectedName());
            if (pendingResetDevices.contains(device)) {
                // Only pending rows are marked clickable here.
                item.setClickable(true);
            }
            item.setIcon(icon);
            item.setPayload(device);

            item.setHidden(true);
            // Settled rows for devices with a non-zero major version use the group title resource
            // alongside the device name.
            if (!pendingResetDevices.contains(device)) {
                if (device.getFirstVersionMajor() != 0)
                    item.setTitleRes(ResourceIdsSetTwo.groupTitleRes);
            }
            list.add(item);
        }
        // Add empty message if necessary
        if (list.size() == 0) {
            // With no rows left, a single non-checkable text row with a null payload shows the
            // empty-list message.
            ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getText(StringResourceIds.emptyListMessage));
            item.setCheckable(false);
            item.setPayload(null);
            list.add(item);
        }

        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.optionsMenuRes, menu);

        Context context = getContext();
        // Tinting is skipped when the fragment has no context.
        if (context != null) {
            // Tint the menu item icon.
            MenuItem reset = menu.findItem(ViewIds.menuReset);
            // mutate gives this menu item its own drawable state, so the tint does not change
            // other uses of the same icon.
            Drawable drawable = DrawableCompat.wrap(reset.getIcon().mutate());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, StringIds.menuIconTint));
            reset.setIcon(drawable);

        }
    }
}
