package app.speaker.stereo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.RenameDeviceLoader;
import app.stereo.loaders.StereoCreateLoader;
import app.stereo.loaders.StereoRenameLoader;
import app.toast.OperationToaster;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import alexa.stereo.CreateStereoPairLoader;
import alexa.stereo.RenameStereoPairLoader;

/**
 * Screen for choosing a room-type name. The arguments decide what happens to the chosen name: a
 * mode-3 device is renamed, a single device is renamed, or a left/right pair becomes a stereo
 * pair. On click, the mode-3 device wins over garrabexDevice, and garrabexDevice wins over the pair.
 * Each operation runs under a loader, shows a progress dialog and ends by broadcasting navigation
 * intents.
 */
public class StereoChooseNameFragment extends BaseStaticListFragment {

    private static final String DATA_KEY = "StereoChooseNameFragment";

    /**
     * Argument values:<br><br> Should pass in {@link #ARG_NODE_EXTRA} with {@link DeviceGroup} to
     * rename a single device<br> or<br> Should pass in {@link #ARG_STEREO_LEFT_NODE_EXTRA} to and
     * {@link #ARG_STEREO_RIGHT_NODE_EXTRA} to create a stereo pair<br><br> The optional argument,
     * {@link #ARG_RETURN_FRAGMENT_TAG_EXTRA}, specifies the tag of the back stack to pop to after
     * rename/create has finished. If no fragment tag is supplied
     * {@link #RETURN_FRAGMENT_TAG_DEFAULT} will be used.<br><br>
     */
    static final String ARG_NODE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra";

    /**
     * Optional. When present, a click renames this device instead of the one under ARG_NODE_EXTRA.
     */
    static final String ARG_GARRABEX_MODE3_NODE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra";

    static final String ARG_STEREO_LEFT_NODE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra";

    static final String ARG_STEREO_RIGHT_NODE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra";

    static final String ARG_RETURN_FRAGMENT_TAG_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra";

    /**
     * Used when no return tag is passed. returnToCaller also opens the stereo setup screen, but
     * only for this tag.
     */
    static final String RETURN_FRAGMENT_TAG_DEFAULT = "SettingsFragment";

    /**
     * Broadcast after a remote rename succeeds or createAlexaStereoPair succeeds, so naming can
     * continue on that screen.
     */
    static final String OPEN_RENAME_ALEXA_FRAGMENT_ACTION = "com.solrovia.garrabex.speaker.ui.rename.rename_alexa_fragment";

    /**
     * Extra key for the return tag inside the OPEN_RENAME_ALEXA_FRAGMENT_ACTION broadcast. It
     * differs from ARG_RETURN_FRAGMENT_TAG_EXTRA, so receivers must read this one.
     */
    static final String ARG_RETURN_FRAGMENT_TAG = "com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra";

    /**
     * The room type list items
     */
    private enum RoomType {
        /**
         * getDummyItems builds one row per constant in this order. Only CUSTOM_NAME opens another
         * screen; every other row's title becomes the new name.
         */
        BATHROOM, BEDROOM, DINING_ROOM, ENTRY_HALL, FAMILY_ROOM, GARAGE, GARDEN, GUEST_ROOM, HALLWAY, KITCHEN, LIBRARY,
        LIVING_ROOM, MASTER_BEDROOM, NURSERY, OFFICE, PATIO, POOL, PORCH, PORTABLE, CUSTOM_NAME
    }

    /**
     * Saved-state keys: whether an operation was running, its name, and whether the wait dialog
     * was showing.
     */
    private static final String KEY_LOADER_INITIALIZED = "loader_initialized";

    private static final String KEY_NEW_NAME = "new_name";

    private static final String KEY_PLEASE_WAIT_DIALOG = "please_wait_dialog";

    /**
     * All three rename paths share this ID, and both pair-creation paths share
     * STEREO_PAIR_LOADER_ID.
     */
    private static final int DEVICE_RENAME_LOADER_ID = 2015;

    private static final int STEREO_PAIR_LOADER_ID = 2016;

    /**
     * The name chosen for the rename/create operation.
     */
    private String newName;

    /**
     * The device (or left speaker device if we are doing a stereo pair) we will rename and if
     * stereo also create a stereo pair from.
     */
    private DeviceGroup garrabexDevice;

    /**
     * The optional device to be used for a mode 3 garrabex rename
     **/
    private DeviceGroup garrabexMode3Device;

    /**
     * The left device for a stereo pair to be created.
     */
    private DeviceGroup stereoLeftDevice;

    /**
     * The right device for a stereo pair to be created.
     */
    private DeviceGroup stereoRightDevice;

    /**
     * The tag of the fragment on the back stack to pop to when the stereo rename operation is
     * complete.
     */
    private String returnFragmentTag;

    /**
     * Set while a rename/create loader runs; used to start it again when the saved state is
     * restored.
     */
    private boolean loaderInitialized;

    /**
     * Progress dialog which is shown to the user while the speaker/stereo pair names are changed.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared with the Alexa loaders and passed to the result toaster on failure.
     */
    private AtomicInteger requestCounter;

    @Override
    protected int getThemeResId() {
        return StyleIds.themeResId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared on every attach, so a pair from an earlier attach is not reused when the new
        // arguments lack one side.
        stereoLeftDevice = null;
        stereoRightDevice = null;
        Bundle args = getArguments();
        if (null != args) {
            garrabexDevice = (DeviceGroup) args.getSerializable(ARG_NODE_EXTRA);
            // Only assigned when present; this field is not cleared above.
            if (args.getSerializable(ARG_GARRABEX_MODE3_NODE_EXTRA) != null) {
                garrabexMode3Device = (DeviceGroup) args.getSerializable(ARG_GARRABEX_MODE3_NODE_EXTRA);
            }
            // The pair is taken only when both sides are given. With a single side, both stay null
            // and no pair operation can start.
            if (null != args.getSerializable(ARG_STEREO_LEFT_NODE_EXTRA)
                    && null != args.getSerializable(ARG_STEREO_RIGHT_NODE_EXTRA)) {
                stereoLeftDevice = (DeviceGroup) args.getSerializable(ARG_STEREO_LEFT_NODE_EXTRA);
                stereoRightDevice = (DeviceGroup) args.getSerializable(ARG_STEREO_RIGHT_NODE_EXTRA);
            }
            // Falls back to RETURN_FRAGMENT_TAG_DEFAULT when the key is missing or mapped to null.
            returnFragmentTag = args.getString(ARG_RETURN_FRAGMENT_TAG_EXTRA, RETURN_FRAGMENT_TAG_DEFAULT);
        }

        if (garrabexDevice != null) {
            new StringBuilder().append("RENAME for ").append(garrabexDevice.getName());
        } else if (stereoLeftDevice != null && stereoRightDevice != null) {
            new StringBuilder().append("CREATE for ").append(stereoLeftDevice.getName()).append(" and ")
                    .append(stereoRightDevice.getName());
        }
    }

    /**
     * Builds 20 rows, one per RoomType in declaration order. Each payload is the RoomType that
     * onListItemClick casts and branches on. The localized title is what becomes the device or
     * pair name.
     */
    @Override
    protected List getDummyItems() {
        // Create the pre-defined list titles and prepare the reference container we want
        // to return
        List<ListItemConfig> dummyItems = new ArrayList<>();
        final Context ctx = getThemedContext();

        // Buttons for selecting the room type of the speaker
        ListItemConfig item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.bathroom));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconBathroom));
        item.setPayload(RoomType.BATHROOM);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.bedroom));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconBedroom));
        item.setPayload(RoomType.BEDROOM);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.diningRoom));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconDiningRoom));
        item.setPayload(RoomType.DINING_ROOM);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.entryHall));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconEntryHall));
        item.setPayload(RoomType.ENTRY_HALL);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.familyRoom));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconFamilyRoom));
        item.setPayload(RoomType.FAMILY_ROOM);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.garage));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconGarage));
        item.setPayload(RoomType.GARAGE);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.garden));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconGarden));
        item.setPayload(RoomType.GARDEN);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.guestRoom));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconGuestRoom));
        item.setPayload(RoomType.GUEST_ROOM);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.hallway));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconHallway));
        item.setPayload(RoomType.HALLWAY);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.kitchen));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconKitchen));
        item.setPayload(RoomType.KITCHEN);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.library));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconLibrary));
        item.setPayload(RoomType.LIBRARY);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.livingRoom));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconLivingRoom));
        item.setPayload(RoomType.LIVING_ROOM);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.masterBedroom));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconMasterBedroom));
        item.setPayload(RoomType.MASTER_BEDROOM);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.nursery));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconNursery));
        item.setPayload(RoomType.NURSERY);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.office));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconOffice));
        item.setPayload(RoomType.OFFICE);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.patio));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconPatio));
        item.setPayload(RoomType.PATIO);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.pool));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconPool));
        item.setPayload(RoomType.POOL);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.porch));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconPorch));
        item.setPayload(RoomType.PORCH);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        item.setTitle(getString(StringIds.portable));
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconPortable));
        item.setPayload(RoomType.PORTABLE);
        dummyItems.add(item);
        item = new ListItemConfig(ListItemType.PADDED_LIST_ITEM_ICON_TEXT);
        // The trailing ellipsis marks the one row that leads to another screen instead of applying
        // a name directly.
        item.setTitle(getString(StringIds.customName) + "\u2026");
        item.setIcon(loadTintedIcon(ctx, ResourceIds.iconCustomName));
        item.setPayload(RoomType.CUSTOM_NAME);
        dummyItems.add(item);

        return dummyItems;
    }

    @Override
    protected String getDataKey() {
        return DATA_KEY;
    }

    /**
     * If an operation was running when state was saved and a name was recorded, it is started
     * again with that name. The mode-3 device takes priority over the single device and the pair,
     * as on click.
     */
    @Override
    protected void restoreResultSet(Bundle data, String dataKey) {
        super.restoreResultSet(data, dataKey);
        loaderInitialized = data.getBoolean(KEY_LOADER_INITIALIZED);
        newName = data.getString(KEY_NEW_NAME);
        // A null or empty saved name means there is nothing to resume.
        if (loaderInitialized && !TextUtils.isEmpty(newName)) {
            if (garrabexMode3Device != null) {
                renameDevice(newName, garrabexMode3Device);
            } else if (garrabexDevice != null) {
                new StringBuilder().append("onRestoreInstanceState - RENAME for ").append(garrabexDevice.getName());
                renameSingleDevice(newName, garrabexDevice);
            } else if (stereoLeftDevice != null && stereoRightDevice != null) {
                new StringBuilder().append("onRestoreInstanceState - CREATE for ").append(stereoLeftDevice.getName())
                        .append(" and ").append(stereoRightDevice.getName());
                createStereoPairAuto(newName, stereoLeftDevice, stereoRightDevice);
            }
        }
        // Defaults to false because saveResultSet writes this key only when a dialog object
        // existed. createAndShowProgressDialog reuses any dialog the restart above already made,
        // so no second dialog appears.
        if (data.getBoolean(KEY_PLEASE_WAIT_DIALOG, false)) {
            createAndShowProgressDialog();
        }
    }

    @Override
    protected void saveResultSet(Bundle outBundle, String dataKey) {
        super.saveResultSet(outBundle, dataKey);
        outBundle.putBoolean(KEY_LOADER_INITIALIZED, loaderInitialized);
        outBundle.putString(KEY_NEW_NAME, newName);
        // A null dialog leaves the key absent, and restore then reads false.
        if (progressDialog != null) {
            outBundle.putBoolean(KEY_PLEASE_WAIT_DIALOG, progressDialog.isShowing());
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getThemedContext().getResources().getString(StringIds.STRING_RES_CHOOSE_NAME_SUBTITLE);
    }

    /**
     * The payload cast expects every row to come from getDummyItems. Each branch checks the device
     * fields in the same priority as the predefined-room branch.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int configPosition, long id,
                                   ListItemConfig clickedItem) {
        // The item behind the row we clicked on
        RoomType clickType = (RoomType) clickedItem.getPayload();

        // Check the type of item and trigger the right operation for it
        if (clickType == RoomType.CUSTOM_NAME) {
            // The mode-3 device is forwarded under its own key, so the custom name screen renames
            // that device.
            if (garrabexMode3Device != null) {
                // Open the custom name fragment
                final Intent openActionIntent = new Intent();
                openActionIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_fragment");
                openActionIntent.putExtra(ARG_GARRABEX_MODE3_NODE_EXTRA, garrabexMode3Device);
                openActionIntent.putExtra(ARG_RETURN_FRAGMENT_TAG_EXTRA, returnFragmentTag);
                getLocalBroadcastManager().sendBroadcast(openActionIntent);
            } else if (garrabexDevice != null) {
                // Open the custom name fragment
                final Intent openActionIntent = new Intent();
                openActionIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_fragment");
                openActionIntent.putExtra(ARG_NODE_EXTRA, garrabexDevice);
                openActionIntent.putExtra(ARG_RETURN_FRAGMENT_TAG_EXTRA, returnFragmentTag);
                getLocalBroadcastManager().sendBroadcast(openActionIntent);
            } else if (stereoLeftDevice != null && stereoRightDevice != null) {
                // Open the custom name fragment
                final Intent openActionIntent = new Intent();
                // Only the pair's devices are put on this intent.
                openActionIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_fragment");
                openActionIntent.putExtra(ARG_STEREO_LEFT_NODE_EXTRA, stereoLeftDevice);
                openActionIntent.putExtra(ARG_STEREO_RIGHT_NODE_EXTRA, stereoRightDevice);
                getLocalBroadcastManager().sendBroadcast(openActionIntent);
            }
        } else {
            // A predefined room type got clicked?

            // Use the title of the clicked row as the name for the rename/create operation
            CharSequence newRoomType = clickedItem.getTitle();
            // A row with a null title starts nothing and leaves loaderInitialized untouched.
            if (newRoomType != null) {
                // Set before the operation starts, so a state save during it records that it must
                // be restarted.
                loaderInitialized = true;
                if (garrabexMode3Device != null) {
                    newName = newRoomType.toString();
                    // Kick off the rename
                    renameDevice(newName, garrabexMode3Device);
                } else if (garrabexDevice != null) {
                    newName = newRoomType.toString();
                    // Kick off the rename
                    renameSingleDevice(newRoomType.toString(), garrabexDevice);
                } else if (stereoLeftDevice != null && stereoRightDevice != null) {
                    newName = newRoomType.toString();
                    // Start the stereo pair creation
                    createStereoPairAuto(newRoomType.toString(), stereoLeftDevice,
                            stereoRightDevice);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and cleared here. The next createAndShowProgressDialog then
        // builds a new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Check if the stereo capable device (left or right speaker) is pairable
     *
     * @return true if the device is pairable
     */
    private boolean isPairable(@NonNull DeviceGroup stereoCapableDevice) {
        // Returns whatever addDevice returns for this device. A ControllerException counts as not
        // pairable.
        try {
            return GarraBexController.getInstance().addDevice(stereoCapableDevice);
        } catch (DeviceGroup.ControllerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check if the stereo capable device (left or right speaker) has auto connect enabled
     *
     * @return true if auto connect enabled
     */
    private boolean isStereoCapable(@NonNull DeviceGroup stereoCapableDevice) {
        // A device counts as stereo capable exactly when it has an auto-connect device.
        return stereoCapableDevice.hasAutoConnectDevice();
    }

    /**
     * Check if one of the devices can lead an Alexa stereo pair and then create either an Alexa
     * stereo pair or a regular stereo pair
     *
     * @param name        the name for the new pair
     * @param stereoLeft  the left device of the pair
     * @param stereoRight the right device of the pair
     */
    private void createStereoPairAuto(@NonNull String name, @NonNull DeviceGroup stereoLeft,
                                      @NonNull DeviceGroup stereoRight) {

        // All four checks run before any decision, so isPairable's addDevice call is made for both
        // devices even when the left one already qualifies.
        boolean isLeftStereoCapable = isStereoCapable(stereoLeft);
        boolean isLeftPairable = isPairable(stereoLeft);

        boolean isRightStereoCapable = isStereoCapable(stereoRight);
        boolean isRightPairable = isPairable(stereoRight);

        // The left device is tried first, so it leads when both qualify. The last two arguments of
        // createAlexaStereoPair are the lead and the second device, in that order. Only when
        // neither device is both capable and pairable does the plain pair path run.
        if (isLeftStereoCapable && isLeftPairable) {
            // the left device leads the Alexa stereo pair
            createAlexaStereoPair(name, stereoLeft, stereoRight, stereoLeft, stereoRight);
        } else if (isRightStereoCapable && isRightPairable) {
            // the right device leads the Alexa stereo pair
            createAlexaStereoPair(name, stereoLeft, stereoRight, stereoRight, stereoLeft);
        } else {
            // Neither device is both stereo capable and pairable, so we create a regular stereo pair
            createStereoPair(name, stereoLeft, stereoRight);
        }
    }

    /**
     * Check if the device is stereo capable and pairable and then call renameStereoPairRemote or
     * renameStereoPairLocal
     *
     * @param device the single device to rename
     */
    private void renameSingleDevice(@NonNull String name, @NonNull DeviceGroup device) {

        // Both checks always run; isPairable calls addDevice even when the device is not stereo
        // capable.
        boolean isStereoCapable = isStereoCapable(device);
        boolean isPairable = isPairable(device);

        if (isStereoCapable && isPairable) {
            // remote rename if the device is stereo capable and pairable
            renameStereoPairRemote(name, device);
        } else {
            // local rename otherwise
            renameStereoPairLocal(name, device);
        }
    }

    /**
     * Used only for the mode-3 device, which always takes the remote path.
     */
    private void renameDevice(@NonNull String name, @NonNull DeviceGroup device) {
        renameDeviceRemote(name, device);
    }

    /**
     * Return to calling fragment
     */
    private void returnToCaller() {
        // pop the back stack to the return tag
        final Intent popToTagIntent = new Intent();
        popToTagIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        popToTagIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", returnFragmentTag);
        getLocalBroadcastManager().sendBroadcast(popToTagIntent);

        if (RETURN_FRAGMENT_TAG_DEFAULT.equals(returnFragmentTag)) {
            final Intent openActionIntent = new Intent();
            openActionIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
            getLocalBroadcastManager().sendBroadcast(openActionIntent);
        }
    }

    /**
     * Rename a reported stereo pair.
     *
     * @param newName          The new name for the pair.
     * @param stereoPairToRename The stereo pair to rename
     */
    private void renameStereoPairRemote(String newName, @NonNull final DeviceGroup stereoPairToRename) {
        // On success this path broadcasts a speaker list refresh and opens the rename screen
        // without calling returnToCaller. On failure it shows the result toast and returns to the
        // caller.
        final String name = newName;
        new StringBuilder().append("renameStereoPair - name: ").append(name).append(", stereoPairForRename: ")
                .append(stereoPairToRename.getName());

        // Start the rename operation by kicking off the stereo pair loader
        this.newName = name;
        this.loaderInitialized = true;
        // A fresh counter starting at -1 for each run. The same instance goes to the loader and,
        // on failure, to the toaster.
        requestCounter = new AtomicInteger(-1);
        getLoaderManager().initLoader(DEVICE_RENAME_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name)
                        .append(", stereoPairForRename: ").append(stereoPairToRename.getName());
                // Reuses a dialog restoreResultSet may already have shown.
                createAndShowProgressDialog();

                return new RenameStereoPairLoader(getActivity(), name, stereoPairToRename, requestCounter);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                handleLoadFinished(loader, success);
            }

            // The dialog is dismissed and loaderInitialized cleared before any navigation, so a
            // state save after this point does not restart the rename.
            private void handleLoadFinished(Loader<Boolean> loader, Boolean success) {
                dismissProgressDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(DEVICE_RENAME_LOADER_ID);

                if (success) {
                    final Intent backIntent = new Intent();
                    backIntent.setAction("com.solrovia.garrabex.speaker.refresh_speaker_list_when_speaker_selected");
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(backIntent);
                    openAlexaRenameFragment();
                } else {
                    new OperationToaster().showOperationResult(getActivity(), "RENAME", requestCounter);
                    returnToCaller();
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }


    /**
     * Rename a device.
     *
     * @param newName       The new name for the device.
     * @param deviceToRename the device to rename
     */
    private void renameDeviceRemote(String newName, @NonNull final DeviceGroup deviceToRename) {
        // Builds RenameDeviceLoader with the active zone from ApplicationSingleton and false as
        // its last argument. No request counter is kept, and failure shows no toast.
        final String name = newName;
        new StringBuilder().append("renameDeviceRemote - name: ").append(name).append(", device: ")
                .append(deviceToRename.getName());

        this.newName = name;
        loaderInitialized = true;
        getLoaderManager().initLoader(DEVICE_RENAME_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", device: ")
                        .append(deviceToRename.getName());
                createAndShowProgressDialog();

                return new RenameDeviceLoader(getActivity(), name, deviceToRename, ApplicationSingleton.getInstance().getActiveZone(), false);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                handleLoadFinished(loader, success);
            }

            private void handleLoadFinished(Loader<Boolean> loader, Boolean success) {
                new StringBuilder().append("onLoadFinished called - ").append(success);
                dismissProgressDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(DEVICE_RENAME_LOADER_ID);
                // Runs on both success and failure, and is broadcast before the follow-up rename
                // screen is opened.
                returnToCaller();

                if(success) {
                    // The follow-up screen opens only if the device has an auto-connect device and
                    // addDevice returns true. A ControllerException here counts as false.
                    boolean isPairable = false;
                    if (deviceToRename.hasAutoConnectDevice()) {
                        try {
                            isPairable = GarraBexController.getInstance().addDevice(deviceToRename);
                        } catch (DeviceGroup.ControllerException ignored) {
                        }
                    }
                    if (isPairable) {
                        openAlexaRenameFragment();
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    /**
     * Rename a reported stereo pair.
     *
     * @param newName          The new name for the pair.
     * @param stereoPairToRename The stereo pair to rename
     */
    private void renameStereoPairLocal(String newName, @NonNull final DeviceGroup stereoPairToRename) {
        // Every finish returns to the caller. Success also broadcasts a speaker list refresh;
        // failure shows no toast.
        final String name = newName;
        new StringBuilder().append("renameStereoPair - name: ").append(name).append(", stereoPairForRename: ")
                .append(stereoPairToRename.getName());

        // Start the rename operation by kicking off the stereo pair loader
        this.newName = name;
        this.loaderInitialized = true;
        getLoaderManager().initLoader(DEVICE_RENAME_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name)
                        .append(", stereoPairForRename: ").append(stereoPairToRename.getName());
                createAndShowProgressDialog();

                return new StereoRenameLoader(getActivity(), name, stereoPairToRename);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                handleLoadFinished(loader, success);
            }

            private void handleLoadFinished(Loader<Boolean> loader, Boolean success) {
                dismissProgressDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(DEVICE_RENAME_LOADER_ID);
                returnToCaller();

                if (success) {
                    final Intent backIntent = new Intent();
                    backIntent.setAction("com.solrovia.garrabex.speaker.refresh_speaker_list_when_speaker_selected");
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(backIntent);
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    /**
     * Builds the dialog only once and reuses it afterwards. It cannot be cancelled, so it stays
     * until a finish handler or the clearing above dismisses it.
     */
    private void createAndShowProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the first SEARCH press; repeated SEARCH events and
                    // all other keys are not consumed here.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            progressDialog.setMessage(getString(StringIds.STRING_RES_PLEASE_WAIT));
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Nulling the field makes the next show build a new dialog, and makes saveResultSet skip
        // the dialog key.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void openAlexaRenameFragment() {
        final Intent openActionIntent = new Intent();
        openActionIntent.setAction(OPEN_RENAME_ALEXA_FRAGMENT_ACTION);
        // Carries the return tag under ARG_RETURN_FRAGMENT_TAG, the key this broadcast uses.
        openActionIntent.putExtra(ARG_RETURN_FRAGMENT_TAG, returnFragmentTag);
        getLocalBroadcastManager().sendBroadcast(openActionIntent);
    }

    /**
     * leadDevice and secondDevice are stereoLeft and stereoRight in either order, as
     * createStereoPairAuto decides. On success a toast is shown and the rename screen opens
     * without returnToCaller. On failure the result toast is shown and the caller is returned to.
     */
    private void createAlexaStereoPair(String newName, @NonNull final DeviceGroup stereoLeft,
                                       @NonNull final DeviceGroup stereoRight, @NonNull final DeviceGroup leadDevice,
                                       @NonNull final DeviceGroup secondDevice) {
        final String name = newName;
        new StringBuilder().append("createAlexStereoPair - name: ").append(name).append(", leftDevice: ")
                .append(stereoLeft.getName()).append(", rightDevice: ").append(stereoRight.getName());
        new StringBuilder().append("createAlexStereoPair - leadDevice: ").append(leadDevice.getName())
                .append(", secondDevice: ").append(secondDevice.getName());

        this.newName = name;
        loaderInitialized = true;
        // A fresh counter starting at -1 for each run, shared by the loader and the failure toast.
        requestCounter = new AtomicInteger(-1);

        getLoaderManager().initLoader(STEREO_PAIR_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", leftDevice: ")
                        .append(stereoLeft.getName()).append(", rightDevice: ").append(stereoRight.getName());
                new StringBuilder().append("onCreateLoader called - leadDevice: ").append(leadDevice.getName())
                        .append(", secondDevice: ").append(secondDevice.getName());
                createAndShowProgressDialog();

                return new CreateStereoPairLoader(getActivity(), name, stereoLeft, stereoRight, leadDevice, secondDevice, requestCounter, -1);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                handleLoadFinished(loader, success);
            }

            private void handleLoadFinished(Loader<Boolean> loader, Boolean success) {
                new StringBuilder().append("onLoadFinished called - ").append(success);
                dismissProgressDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(STEREO_PAIR_LOADER_ID);
                if (success) {
                    // The application context is used here, not the fragment's own context.
                    Toast.makeText(getActivity().getApplicationContext(), StringIds.STRING_RES_STEREO_PAIR_CREATED, Toast.LENGTH_SHORT).show();
                    openAlexaRenameFragment();
                } else {
                    new OperationToaster().showOperationResult(getActivity(), "CREATE", requestCounter);
                    returnToCaller();
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }


    /**
     * Create a stereo pair based on the provided names and devices
     *
     * @param newName          The new name for the pair.
     * @param stereoLeft The left device to be used for the pair
     * @param stereoRight    The right device to be used for the pair
     */
    private void createStereoPair(String newName, @NonNull final DeviceGroup stereoLeft,
                                  @NonNull final DeviceGroup stereoRight) {
        // Uses STEREO_PAIR_LOADER_ID like createAlexaStereoPair. It toasts only on success, shows
        // nothing on failure, and always returns to the caller afterwards.
        final String name = newName;
        new StringBuilder().append("createStereoPair - name: ").append(name).append(", leftDevice: ")
                .append(stereoLeft.getName()).append(", rightDevice: ").append(stereoRight.getName());

        // Start the rename operation by kicking off the stereo pair loader
        this.newName = name;
        this.loaderInitialized = true;
        getLoaderManager().initLoader(STEREO_PAIR_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", leftDevice: ")
                        .append(stereoLeft.getName()).append(", rightDevice: ").append(stereoRight.getName());
                createAndShowProgressDialog();

                return new StereoCreateLoader(getActivity(), name, stereoLeft, stereoRight);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                handleLoadFinished(loader, success);
            }

            private void handleLoadFinished(Loader<Boolean> loader, Boolean success) {
                new StringBuilder().append("onLoadFinished called - ").append(success);
                dismissProgressDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(STEREO_PAIR_LOADER_ID);

                if (success) {
                    Toast.makeText(getActivity().getApplicationContext(), StringIds.STRING_RES_STEREO_PAIR_CREATED, Toast.LENGTH_SHORT).show();
                }

                // Back to where we came from
                returnToCaller();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    /**
     * Load a resource icon for the given Id, tinted with the icon color
     *
     * @param ctx        The context used to load the icon and color.
     * @param resourceId The resource Id of the icon that should be loaded
     * @return The tinted icon
     */
    private Drawable loadTintedIcon(@NonNull Context ctx, @DrawableRes int resourceId) {

        // The icon is tinted with ColorIds.iconTint resolved from the same context, so themed rows
        // get matching icon colors.
        Drawable icon = ContextCompat.getDrawable(ctx, resourceId);
        int color = ContextCompat.getColor(ctx, ColorIds.iconTint);

        return SpeakerViewUtils.tintDrawable(icon, color);
    }
}
