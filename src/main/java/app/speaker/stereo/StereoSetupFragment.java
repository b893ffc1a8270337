/*
 * Lists the stereo pairs and three-mode speaker layouts of the active zone, and lets the user
 * create, rename or remove them. In onResume the fragment hands a StereoHandler to a
 * PollingThread, and each message that handler receives rebuilds the whole list through
 * getDummyItems. A delete asks for confirmation in a dialog, and every removal reads the shared
 * deleteDevice field at the moment the user confirms. A SpeakerLayout goes down the rear-channel
 * path: the fragment registers as zone listener and a PairingCounterTask polls isZonePaired. A
 * plain DeviceGroup is handled by a loader under id 2003. The loader flag, the pending device and
 * which dialog is showing are saved with the state and restored after recreation.
 */
package app.speaker.stereo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceGroup.ControllerException;
import com.solrovia.garrabex.sdk.controller.DeviceGroup.GroupMode;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.toast.OperationToaster;
import app.stereo.loaders.StereoDeleteLoader;
import alexa.stereo.DeleteStereoPairLoader;
import app.ui.ListItemType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.MediumPriorityAsyncTask;

/**
 * This is the main fragment for all the Stereo and Three-Mode pairing to occur.
 */
public class StereoSetupFragment extends BaseStaticListFragment implements ZoneEventListener {
    /**
     * Bundle keys shared by saveResultSet and restoreResultSet. The four dialog keys each record
     * whether that dialog was showing when the state was saved.
     */
    private static final String LOADER_INITIALIZED_KEY = "loader_initialized";
    private static final String DELETE_DEVICE_KEY = "delete_device";
    private static final String REMOVE_PAIR_DIALOG = "remove_pair_dialog";
    private static final String REMOVE_MISSING_PAIR_DIALOG = "remove_missing_pair_dialog";
    private static final String PLEASE_WAIT_DIALOG = "please_wait_dialog";
    private static final String TWO_DEVICES_NEEDED_DIALOG = "two_devices_needed_dialog";

    // Dialog to remove a pair
    private AlertDialog removePairDialog;

    // Dialog to remove a speaker that is missing from a pair
    private AlertDialog removeMissingPairDialog;

    // Dialog to show "Please Wait" to the user
    private ProgressDialog pleaseWaitDialog;

    // Dialog to indicate that two devices are need at minimum to form a stereo
    private AlertDialog twoDevicesNeededDialog;

    /**
     * Singleton fetched in onAttach. It supplies the device lists, the stereo checks, the
     * rear-channel pair and stop requests, and zone event registration.
     */
    private GarraBexController controller;

    // Indicates if loader has been initialized
    private boolean loaderInitialized;

    // Device to be deleted from stereo
    private DeviceGroup deleteDevice;
    /**
     * Built in createContentView. getDummyItems calls it for every row, so a list build must not
     * run before createContentView has set it.
     */
    private SpeakerStatusResolver listItemHelper = null;
    /**
     * At most one polling thread exists. onResume starts it only when this is null, and onPause
     * and onDestroy stop it and null it again.
     */
    private PollingThread refreshThread;
    private ApplicationSingleton appManager;
    /**
     * Rear-channel task currently running, if any. startPairingTask cancels the previous one
     * first, so only one runs at a time.
     */
    private PairingCounterTask pairingTask;
    private StereoHandler handler;
    /**
     * Replaced by a new counter starting at -1 on each startRemovePairing call. The same instance
     * goes to DeleteStereoPairLoader and, when the removal fails, to OperationToaster.
     */
    private AtomicInteger pairingCounter;

    /**
     * Holds the fragment only weakly, so a handler still referenced by the polling thread does not
     * keep a destroyed fragment alive. It ignores the message contents: any message triggers a
     * full list refresh.
     */
    private static class StereoHandler extends Handler {
        private final WeakReference<StereoSetupFragment> fragmentRef;

        /**
         * Constructor for handler
         *
         * @param stereoSetupFragment StereoSetupFragment to handler messages for
         */
        private StereoHandler(StereoSetupFragment stereoSetupFragment) {
            fragmentRef = new WeakReference<StereoSetupFragment>(stereoSetupFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the fragment has been collected, and the message is then
            // dropped.
            final StereoSetupFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshDeviceList();
            }
        }
    }

    /**
     * Rebuilds every row from the controller's current device list rather than patching rows. It
     * is called by the handler and after each loader finishes.
     */
    private void refreshDeviceList() {
        setItems2(getDummyItems());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated root is cast directly, so the layout root must be a TextView.
        View view = inflater.inflate(ResourceIdsSetOne.empty_text_view, null, false);
        TextView emptyViewText = (TextView) view;
        emptyViewText.setText(StringResourceIds.empty_stereo_list);
        return view;
    }

    /**
     * Stops the refresh thread.
     */
    @Override
    public void onPause() {
        // The thread is stopped before super.onPause, and the field is nulled so the next onResume
        // creates a new thread instead of reusing a stopped one.
        if (refreshThread != null) {
            refreshThread.stopPolling();
            refreshThread = null;
        }
        super.onPause();
    }

    /**
     * Starts the refresh thread if it is not running yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps at most one polling thread. onPause and onDestroy stop it and null the field so
        // that a later call here starts a fresh one.
        if (refreshThread == null) {
            // The handler passed here was created in onAttach, which runs before onResume, so it
            // is never null at this point.
            refreshThread = new PollingThread(handler, 2000L, "StereoSetupFragment Thread");
            refreshThread.start();
        }
    }

    /**
     * @see BaseStaticListFragment#onMenuItemSelected(PopupMenu, MenuItem, ListItemConfig, int)
     */
    @Override
    protected boolean onMenuItemSelected(PopupMenu clickedViewPopupMenu, MenuItem item, ListItemConfig listItem, int position) {
        // Stays true for the rename and delete ids even when the payload is neither a
        // SpeakerLayout nor a DeviceGroup and nothing happens.
        boolean handled = false;
        int id = item.getItemId();
        if (id == ViewIds.menu_rename) {
            handled = true;

            //
            // rename could be a stereo pair or three mode
            //
            if (listItem.getPayload() instanceof SpeakerLayout) {
                SpeakerLayout speakerLayout = (SpeakerLayout) listItem.getPayload();
                if (speakerLayout != null) {
                    // Three-mode layouts use a different intent extra key from stereo pairs, so
                    // the name fragment can tell the two kinds apart.
                    openDeviceFragment(speakerLayout, "com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra");
                }
            } else if (listItem.getPayload() instanceof DeviceGroup) {
                DeviceGroup device = (DeviceGroup) listItem.getPayload();

                // Renaming is allowed only when the group reports exactly two names. A group with
                // one name, or with three, gets the rename_not_allowed toast instead.
                if (device == null || device.getAllNames().size() != 2) {
                    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.rename_not_allowed, Toast.LENGTH_SHORT).show();

                } else {
                    //
                    // Stereo choose a name fragment
                    //
                    openDeviceFragment(device, "com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                }
            }

        } else if (id == ViewIds.menu_delete) {
            handled = true;

            // A SpeakerLayout always gets the normal remove dialog. A DeviceGroup gets it only
            // with exactly two names; any other name count gets the missing-pair dialog. A null
            // payload matches neither instanceof test, so nothing is shown.
            if (listItem.getPayload() instanceof SpeakerLayout) {
                // Kept in a field rather than passed along, because the dialog click handlers read
                // it later and saveResultSet persists it across recreation.
                deleteDevice = (SpeakerLayout) listItem.getPayload();
                showRemovePairDialog();

            } else if (listItem.getPayload() instanceof DeviceGroup) {
                deleteDevice = (DeviceGroup) listItem.getPayload();

                //
                // "delete" stereo was issued
                //
                if (deleteDevice != null && deleteDevice.getAllNames().size() == 2) {
                    showRemovePairDialog();
                } else {
                    showRemoveMissingPairDialog();
                }
            }
        }

        return handled;
    }

    /**
     * @see BaseStaticListFragment#onViewCreated(View, Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * @see BaseStaticListFragment#shouldUseActionBar()
     */
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * This invoked when an item in the list has been clicked
     */
    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig listItem) {
        // Both payload kinds send the same edit action with the same extra key. The receiving
        // screen has to tell them apart from the object itself.
        if (listItem.getPayload() instanceof SpeakerLayout) {
            SpeakerLayout device = (SpeakerLayout) listItem.getPayload();
            Intent m_intent = new Intent();
            m_intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_edit_fragment");
            m_intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
            getLocalBroadcastManager().sendBroadcast(m_intent);

        } else if (listItem.getPayload() instanceof DeviceGroup) {
            DeviceGroup device = (DeviceGroup) listItem.getPayload();
            Intent m_intent = new Intent();
            m_intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_edit_fragment");
            m_intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
            getLocalBroadcastManager().sendBroadcast(m_intent);
        }
    }

    /**
     * @see BaseStaticListFragment#shouldShowFab()
     */
    @Override
    protected final boolean shouldShowFab() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.stereo_setup_theme;
    }

    @Override
    protected String getDataKey() {
        return "StereoSetupFragment";
    }

    /**
     * @see BaseStaticListFragment#onFabClick(View)
     */
    @Override
    protected void onFabClick(View fab) {
        // Needs at least two devices. With zero or one device the select-device screen is not
        // opened and the explanatory dialog is shown instead.
        if (controller.getDeviceCount() > 1) {
            //
            // Stereo select device fragment
            //
            Intent m_intent = new Intent();
            m_intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_select_device_fragment");
            m_intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra",
                    StringResourceIds.stereo_illustration_text);
            m_intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra",
                    ResourceIds.stereo_illustration);
            getLocalBroadcastManager().sendBroadcast(m_intent);

        } else {
            showTwoDevicesNeededDialog();
        }
    }

    /**
     * @see BaseStaticListFragment#createContentView(Context, ViewGroup, Bundle)
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base content view is created, because getDummyItems dereferences it for
        // each row.
        listItemHelper = new SpeakerStatusResolver(context);
        final View view = super.createContentView(context, container, savedInstanceState);
        setFabImageResource(ResourceIds.fab_icon);
        return view;
    }

    /**
     * This is called when the state of the app wants to be restored
     */
    @Override
    protected void restoreResultSet(Bundle state, String key) {
        super.restoreResultSet(state, key);

        // If a loader was running and a device was pending, removal is started again. initLoader
        // with an id the LoaderManager still holds reuses that loader and does not call
        // onCreateLoader again.
        loaderInitialized = state.getBoolean(LOADER_INITIALIZED_KEY);
        // Read back as a DeviceGroup; a saved SpeakerLayout still keeps its subtype, so later
        // instanceof checks work.
        deleteDevice = (DeviceGroup) state.getSerializable(DELETE_DEVICE_KEY);
        if (loaderInitialized && deleteDevice != null) {
            startPairing(deleteDevice);
        }

        boolean showPleaseWait = state.getBoolean(PLEASE_WAIT_DIALOG, false);
        boolean showRemovePairDialog = state.getBoolean(REMOVE_PAIR_DIALOG, false);
        boolean showRemoveMissingPairDialog = state.getBoolean(REMOVE_MISSING_PAIR_DIALOG, false);
        boolean showTwoDevicesNeededDialog = state.getBoolean(TWO_DEVICES_NEEDED_DIALOG, false);

        // Only one dialog is restored, in this priority order: please-wait, remove pair, remove
        // missing pair, two devices needed. Keys that are absent read as false.
        if (showPleaseWait) {
            showPleaseWaitDialog();
        } else if (showRemovePairDialog) {
            showRemovePairDialog();
        } else if (showRemoveMissingPairDialog) {
            showRemoveMissingPairDialog();
        } else if (showTwoDevicesNeededDialog) {
            showTwoDevicesNeededDialog();
        }
    }

    /**
     * @see Fragment#onAttach(Context)
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // These are fetched on attach because both are used by list building and removal before
        // any view callback needs them.
        controller = GarraBexController.getInstance();
        appManager = ApplicationSingleton.getInstance();
        // Created here because onResume hands this handler to the polling thread.
        handler = new StereoHandler(this);
    }

    /**
     * This is called when the app wants to save its current state.
     */
    @Override
    protected void saveResultSet(Bundle state, String key) {
        // A dialog flag is written only if that dialog was ever created. A dialog dismissed and
        // nulled in onDestroy or dismissPleaseWaitDialog leaves its key absent, which restore
        // reads as false.
        state.putBoolean(LOADER_INITIALIZED_KEY, loaderInitialized);
        state.putSerializable(DELETE_DEVICE_KEY, deleteDevice);

        if (pleaseWaitDialog != null) {
            state.putBoolean(PLEASE_WAIT_DIALOG, pleaseWaitDialog.isShowing());
        }

        if (removePairDialog != null) {
            state.putBoolean(REMOVE_PAIR_DIALOG, removePairDialog.isShowing());
        }

        if (removeMissingPairDialog != null) {
            state.putBoolean(REMOVE_MISSING_PAIR_DIALOG, removeMissingPairDialog.isShowing());
        }

        if (twoDevicesNeededDialog != null) {
            state.putBoolean(TWO_DEVICES_NEEDED_DIALOG, twoDevicesNeededDialog.isShowing());
        }

        // The super call runs after this fragment's own keys are written into the same bundle.
        super.saveResultSet(state, key);
    }

    /**
     * Builds the list items for the stereo pairs and the three-mode speaker layouts of the active zone.
     *
     * @return A List containing one ListItemConfig per stereo pair or speaker layout
     */
    @Override
    protected List getDummyItems() {
        ArrayList<ListItemConfig> deviceAndSpeakerLayoutList = new ArrayList<ListItemConfig>();

        // Only the active zone's devices are listed. A null list yields an empty result, which
        // shows the empty view.
        List<DeviceGroup> controllerDeviceList = controller.getDevices(appManager.getActiveZone());
        if (controllerDeviceList != null) {
            int offset = 0;
            for (DeviceGroup device : controllerDeviceList) {
                if (device != null) {
                    // && binds tighter than ||, so this reads STEREO_PAIRED_DEVICES ||
                    // (SpeakerLayout && isThreeMode && !isHidden). The hidden check applies only
                    // to three-mode layouts, never to stereo groups.
                    if (device.getMode() == GroupMode.STEREO_PAIRED_DEVICES || device instanceof SpeakerLayout && ((SpeakerLayout) device).isThreeMode() && !device.isHidden()) {
                        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CONTEXT_MENU);
                        List<Integer> speakerTypeIds = SpeakerStatusResolver.speakerTypeIdsView;
                        // Cycles through the resolver's icon ids. With three ids and offset 4 the
                        // index is 4 % 3 = 1. The offset advances only for rows where the resolver
                        // sets typeA.
                        int defaultIconId = speakerTypeIds.get(offset % speakerTypeIds.size());
                        // These holders and the StringBuilder are output parameters that
                        // getDrawableWithRules fills. They are read below only when it returns a
                        // drawable.
                        AtomicBoolean typeA = new AtomicBoolean(false);
                        AtomicBoolean typeB = new AtomicBoolean(false);
                        StringBuilder buf = new StringBuilder();
                        AtomicBoolean highlight = new AtomicBoolean(false);
                        AtomicBoolean highlightState = new AtomicBoolean(false);
                        // ruleVisibility limits which resolver rules apply to these rows.
                        Drawable drawable = listItemHelper.getDrawableWithRules(device, defaultIconId, typeA, typeB, buf, highlight, highlightState, ruleVisibility);

                        String subtext = null;
                        // Stays -666 unless the resolver sets highlight. In that case it becomes
                        // red when highlightState is set and black otherwise. setHighlight
                        // receives the negation of highlight together with this value.
                        int highlightColour = -666;

                        if (drawable != null) {
                            if (typeA.get() == true) {
                                offset++;
                            }

                            if (highlight.get()) {
                                Context context = getContext();
                                if (highlightState.get()) {
                                    highlightColour = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                                } else {
                                    highlightColour = ContextCompat.getColor(context, android.R.color.black);
                                }
                            }

                            item.setHighlight(!highlight.get(), highlightColour);

                            if (typeB.get()) {
                                // The resolver's text is used only when typeB is set; otherwise
                                // the key stays null.
                                subtext = buf.toString();
                            }
                        }

                        item.setTitle(device.getSelectedName());
                        item.setIcon(drawable);
                        item.setKey(subtext);
                        item.setHidden(true);
                        item.setPayload(device);
                        item.setContextMenuRes(ResourceIdsSetTwo.stereo_context_menu);
                        item.setMaxLines(GravityCompat.END);

                        // Runs after the icon and key are set, so a non-empty count replaces both
                        // of them.
                        addDeviceCountSubtext(item, device);

                        deviceAndSpeakerLayoutList.add(item);
                    }
                }
            }
        }

        return deviceAndSpeakerLayoutList;
    }

    /**
     * Adds a device count as the row's key, with a count icon. A layout with, for example, 3 main
     * devices gets the quantity string for 3. A stereo group with a single name gets the string
     * for 1. Anything else leaves the row unchanged.
     */
    private void addDeviceCountSubtext(ListItemConfig item, DeviceGroup device) {
        String deviceCountSubtext = "";
        if (device instanceof SpeakerLayout) {
            SpeakerLayout speakerLayout = (SpeakerLayout) device;
            int mainDevicesCount = speakerLayout.countMainDevices();
            if (mainDevicesCount > 0) {
                deviceCountSubtext = getResources().getQuantityString(ResourceIdsSetThree.device_count, mainDevicesCount, mainDevicesCount);
            }
        } else {
            // Only a stereo group that reports just one name gets a count here; a full two-name
            // pair keeps its resolver subtext.
            if (device.getMode() == GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() == 1) {
                int mainDevicesCount = 1;
                deviceCountSubtext = getResources().getQuantityString(ResourceIdsSetThree.device_count, mainDevicesCount, mainDevicesCount);
            }
        }

        if (!deviceCountSubtext.isEmpty()) {
            item.setIcon(ContextCompat.getDrawable(getThemedContext(), ResourceIds.device_count_icon));
            item.setKey(deviceCountSubtext);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Teardown stops the polling thread, closes every dialog, cancels the rear-channel task
        // and unregisters the zone listener. After this, none of them can call back into a
        // destroyed fragment.
        if (refreshThread != null) {
            refreshThread.stopPolling();
            refreshThread = null;
        }

        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }

        if (removePairDialog != null) {
            removePairDialog.dismiss();
            removePairDialog = null;
        }

        if (removeMissingPairDialog != null) {
            removeMissingPairDialog.dismiss();
            removeMissingPairDialog = null;
        }

        if (twoDevicesNeededDialog != null) {
            twoDevicesNeededDialog.dismiss();
            twoDevicesNeededDialog = null;
        }

        cancelPairing();
        controller.removeZoneEventListener(this);

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onZoneEvent(ControllerEvent controllerEvent, String data, ZoneId zoneId) {
        // Events for other zones are ignored. The listener is registered only in
        // startRearChannelPairing.
        if (zoneId == ZoneId.REAR_CHANNEL_ZONE) {
            switch (controllerEvent) {
                // Cancelling the task here leaves timedOut false, so onCancelled does not run the
                // failure toast. A refresh is then requested from the controller.
                case STATE_PAIRED:
                    cancelPairing();
                    controller.requestRefresh();
                    break;

                // On success the code stops zone pairing and the task, closes the wait dialog,
                // refreshes devices, shows a toast and unregisters. Unregistering means each
                // rear-channel attempt receives one outcome.
                case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                    stopRearChannelPairing();

                    dismissPleaseWaitDialog();
                    controller.refreshDevices(); // Refresh devices
                    Toast.makeText(getThemedContext(), getString(StringResourceIds.rear_channel_removed), Toast.LENGTH_LONG).show();

                    controller.removeZoneEventListener(this);
                    break;

                // Same cleanup as success, but with no device refresh and no toast.
                case STATE_REAR_CHANNEL_DELETE_FAILED:
                    stopRearChannelPairing();

                    dismissPleaseWaitDialog();

                    controller.removeZoneEventListener(this);
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.stereo_setup_subtitle);
    }

    /**
     * @see BaseStaticListFragment#getTitleColor()
     */
    @Override
    protected int getTitleColor() {
        return StringIds.stereo_setup_title_color;
    }

    /**
     * Convenience method to dismiss the please wait dialog if it's present
     */
    private void dismissPleaseWaitDialog() {
        // Nulling the field also means saveResultSet records nothing for a dialog that is gone.
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    /**
     * Convenience to check if stereo pairing is supported for device
     *
     * @return true if supported
     */
    private boolean isStereoPairAllowed(DeviceGroup device) {
        // A ControllerException is printed and treated as not allowed, which sends startPairing to
        // startDeviceRemoval.
        try {
            return GarraBexController.getInstance().isStereoPairAllowed(device);

        } catch (ControllerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Convenience method to determine if stereo pair is supported for device
     *
     * @return true if supported
     */
    private boolean supportsStereo(DeviceGroup device) {
        return device.isStereoCapable();
    }

    /**
     * Removes the stereo pair when that is supported for the device, otherwise deletes the device from the pair
     *
     * @param device Device to be deleted
     */
    private void startPairing(DeviceGroup device) {
        // Both checks must pass to remove the whole pair. A device that is stereo-capable but not
        // allowed, for example, goes through StereoDeleteLoader instead.
        if (supportsStereo(device) && isStereoPairAllowed(device)) {
            startRemovePairing(device);
        } else {
            startDeviceRemoval(device);
        }
    }

    /**
     * Try to remove the stereo pair
     *
     * @param device Stereo Pair to be torn down
     */
    private void startRemovePairing(final DeviceGroup device) {
        // Launch loader to get data
        loaderInitialized = true;
        // A new counter is created for each attempt, so a failure toast reflects only this
        // removal.
        pairingCounter = new AtomicInteger(-1);
        LoaderManager loaderManager = getLoaderManager();
        // Both removal paths use loader id 2003. onCreateLoader, and with it the wait dialog, runs
        // only when no loader with that id exists yet.
        loaderManager.initLoader(2003, null, new LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
                // Lets show a please wait message
                showPleaseWaitDialog();

                return new DeleteStereoPairLoader(getActivity(), device.getSelectedName(), device, pairingCounter, false);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                dismissPleaseWaitDialog();

                // The loader is destroyed after it finishes so the next initLoader(2003) creates a
                // new loader with the current device and callbacks.
                loaderInitialized = false;
                getLoaderManager().destroyLoader(2003);

                if (!success) {
                    // Toast the user about the problem only if the removal failed
                    new OperationToaster().showOperationResult(getActivity(), "DELETE", pairingCounter);
                }

                // Refreshes at once rather than waiting for the next polling message.
                refreshDeviceList();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    /**
     * The listener is added before the task starts, so the zone event that ends the attempt
     * reaches onZoneEvent.
     */
    private void startRearChannelPairing() {
        // Show a please wait message
        showPleaseWaitDialog();

        controller.addZoneEventListener(this);
        // The task gets up to 25 polling rounds; doInBackground sleeps 1000 ms per round, so it
        // gives up after roughly 25 seconds.
        startPairingTask(deleteDevice, InputSource.REAR_CHANNEL, 25);
    }

    /**
     * Removes a device from its stereo pair
     *
     * @param device Device to be removed
     */
    private void startDeviceRemoval(final DeviceGroup device) {
        // Launch loader
        loaderInitialized = true;
        // This uses the same id as startRemovePairing, so the two removal paths cannot have
        // loaders running at the same time under separate ids.
        getLoaderManager().initLoader(2003, null, new LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
                // Lets show a please wait message
                showPleaseWaitDialog();

                return new StereoDeleteLoader(getActivity(), device);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                dismissPleaseWaitDialog();

                loaderInitialized = false;
                getLoaderManager().destroyLoader(2003);

                // Clear the device to be deleted
                deleteDevice = null;

                // The list is refreshed after the pending device is cleared, so a later restore
                // does not start this removal again.
                refreshDeviceList();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    /**
     * Open the fragment to choose a name for a stereo pair or a three-mode device
     *
     * @param device     device to pass to the fragment
     * @param deviceType intent extra key to pass the device with
     */
    private void openDeviceFragment(DeviceGroup device, String deviceType) {
        final Intent m_intent = new Intent();
        m_intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment");
        m_intent.putExtra(deviceType, device);
        // The return tag tells the name screen which fragment to go back to.
        m_intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra", "StereoSetupFragment");
        getLocalBroadcastManager().sendBroadcast(m_intent);
    }

    /**
     * Convenience method to handle showing the remove missing pair dialog
     */
    private void showRemoveMissingPairDialog() {
        // Built once and reused. The confirm handler reads deleteDevice when clicked, so the
        // dialog always acts on the most recent selection.
        if (removeMissingPairDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.remove_missing_pair_title);
            builder.setMessage(StringResourceIds.remove_missing_pair_message);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the first press of the search key. Repeats and all other keys
                    // pass through to normal handling.
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }
            });
            builder.setPositiveButton(StringResourceIds.remove_missing_pair_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Layouts take the rear-channel path; other groups go through startPairing,
                    // which picks between the pair loader and the device loader.
                    if (deleteDevice != null) {
                        if (deleteDevice instanceof SpeakerLayout) {
                            startRearChannelPairing();
                        } else {
                            startPairing(deleteDevice);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            removeMissingPairDialog = builder.create();
        }

        removeMissingPairDialog.show();
    }

    /**
     * Convenience method to handle show the remove pair dialog
     */
    private void showRemovePairDialog() {
        if (removePairDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            // The title resource gets a "?" appended at runtime.
            builder.setTitle(getString(StringResourceIds.remove_pair_title) + "?");
            builder.setMessage(StringResourceIds.remove_pair_message);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteDevice != null) {
                        if (deleteDevice instanceof SpeakerLayout) {
                            startRearChannelPairing();
                        } else {
                            startPairing(deleteDevice);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            removePairDialog = builder.create();
        }

        removePairDialog.show();
    }

    /**
     * Convenience method to show the two devices needed dialog when 2 devices are needed at minimum to show a stereo
     */
    private void showTwoDevicesNeededDialog() {
        if (twoDevicesNeededDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(getString(StringResourceIds.two_devices_needed_title));
            builder.setMessage(StringResourceIds.two_devices_needed_message);
            // Cannot be cancelled by back or an outside touch; only the OK button closes it.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            twoDevicesNeededDialog = builder.create();
        }

        twoDevicesNeededDialog.show();
    }

    private void startPairingTask(DeviceGroup device, InputSource source, int maxCount) {
        // Any earlier task is cancelled first, so two rear-channel pollers never overlap.
        cancelPairing();
        pairingTask = new PairingCounterTask(device, source, maxCount);
        pairingTask.execute();
    }

    private void cancelPairing() {
        if (pairingTask != null) {
            // The reference is dropped right away, so a second call, such as from
            // stopRearChannelPairing after onPairingFailed, does nothing.
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    private void stopRearChannelPairing() {
        // Zone pairing is stopped on the controller before the local polling task is cancelled.
        controller.stopZonePairing(ZoneId.REAR_CHANNEL_ZONE);

        cancelPairing();
    }

    /**
     * Convenience method for launching the please wait dialog on load start
     */
    private void showPleaseWaitDialog() {
        // Any existing wait dialog is dismissed before a new one is made, so at most one is open.
        dismissPleaseWaitDialog();

        pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getString(StringResourceIds.please_wait));
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Only code can close it: dismissPleaseWaitDialog, or onDestroy.
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);
            }
        });

        pleaseWaitDialog.show();
    }

    /**
     * Raw map from resolver rule to Boolean, shared by every row. Of its 19 entries, 5 are TRUE:
     * rear channel, name based, stereo, stereo missing speaker and default. The rest are FALSE.
     */
    private static final Map ruleVisibility = new HashMap();

    static {
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, Boolean.TRUE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, Boolean.FALSE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, Boolean.TRUE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, Boolean.TRUE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, Boolean.TRUE);
        ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, Boolean.TRUE);
    }

    /**
     * Non-static inner task that uses the fragment's controller and helpers. onPreExecute2 sends
     * the pair request. doInBackground polls once per round until the zone is paired or maxCount
     * rounds pass; a timeout sets timedOut before cancelling, and onCancelled then runs
     * onPairingFailed.
     */
    private class PairingCounterTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private final InputSource source;
        private final int maxCount;
        private int counter = 0;
        /**
         * Volatile because doInBackground writes it and onCancelled reads it in a different
         * callback.
         */
        private volatile boolean timedOut = false;
        private DeviceGroup device;

        PairingCounterTask(DeviceGroup device, InputSource source, int maxCount) {
            this.device = device;
            this.source = source;
            this.maxCount = maxCount;
        }

        @Override
        protected void onCancelled(Void result) {
            // A task whose polling rounds ran out goes through the failure cleanup. It resets the counter,
            // cancels the task, stops rear-channel zone pairing and dismisses the wait dialog.
            if (timedOut) {
                onPairingFailed(result);
            }
        }

        @Override
        protected void onPreExecute2() {
            try {
                // Only REAR_CHANNEL is handled. Any other source throws
                // UnsupportedOperationException, which the ControllerException catch does not
                // intercept.
                switch (source) {
                    case REAR_CHANNEL:
                        // If the request throws ControllerException it is swallowed. Polling still
                        // runs and ends by timing out unless the zone pairs anyway.
                        controller.sendPairRequest(device, InputSource.REAR_CHANNEL);
                        break;
                    default:
                        throw new UnsupportedOperationException("Source [" + source + "not supported");
                }

            } catch (ControllerException e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Ends on cancellation or after maxCount rounds. With maxCount 25 and no pairing, that
            // is 25 sleeps and checks.
            while (!isCancelled() && counter < maxCount) {
                try {
                    // An interrupt is ignored here; the isCancelled check at the top of the loop
                    // is what stops it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                boolean isPaired = false;

                // Sources other than REAR_CHANNEL leave isPaired false, so polling them can only
                // time out.
                switch (source) {
                    case REAR_CHANNEL:
                        isPaired = controller.isZonePaired(ZoneId.REAR_CHANNEL_ZONE);
                        break;
                }

                if (isPaired) {
                    // The counter is still incremented after this cancel, and the loop then exits
                    // on its isCancelled check.
                    cancel2(true);
                }

                counter++;
            }

            // Reached without cancellation only when every round ran out without a pairing.
            // Setting timedOut before cancelling is what makes onCancelled report failure.
            if (!isCancelled()) {
                timedOut = true;
                cancel2(true);
            }

            return null;
        }

        protected void onPairingFailed(Void result) {
            // The counter is reset, although cancelPairing below discards this task.
            counter = 0;

            cancelPairing();

            // Toast
            switch (source) {
                case REAR_CHANNEL:
                    Toast.makeText(getThemedContext(), StringResourceIds.pairing_failed, Toast.LENGTH_SHORT).show();
                    // stopRearChannelPairing also calls cancelPairing, which now does nothing
                    // because pairingTask was already nulled.
                    stopRearChannelPairing();
                    dismissPleaseWaitDialog();
                    break;
            }
        }
    }
}
