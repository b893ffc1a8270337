package app.rename;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.setup.SetupSuccessActivity;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import dialogs.AlertDialogs;

import java.util.ArrayList;
import java.util.List;

import playback.viewmodel.PlaybackViewModel;

import util.StringUtils;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.Toggleable;

import app.device.AudioCueTask;
import app.device.RenameDeviceLoader;

import androidx.loader.content.Loader;

import garrabex.setup.TextWatcherCallback;
import garrabex.setup.TextWatcherUtils;
import garrabex.setup.WifiSetupController;

/**
 * A fragment that lets the user enter a name for a GarraBex device or pick one of the pre-made room names.
 */
public class RenameFragment extends BaseStaticListFragment implements Toggleable {

    /**
     * Allows leaving the multi setup flow directly; otherwise shows the disconnect dialog and blocks leaving.
     */
    @Override
    public boolean isToggled(){
        // Only the multi setup flow may leave directly. Otherwise the disconnect dialog is shown
        // and leaving is refused.
        if(returnFragmentTag.contains("RenameMultiSetupFragment")){
        return true;
        }else{
            showDisconnectDialog();
            return false;
        }
    }

    private static int REQUEST_ID_RENAME_DEVICE = 2020;

    //Intent Constants
    private static final String DEVICE_INTENT_EXTRA = "com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra";
    private static final String RETURN_FRAGMENT_TAG_INTENT_EXTRA = "com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra";

    //Dialogs
    private ProgressDialog pleaseWaitDialog;
    private AlertDialog confirmDialog;
    private AlertDialog renameFailedDialog;
    private AlertDialog disconnectDialog;

    //Flags
    private boolean busy;
    private boolean confirmShown = false;
    private int selectedIndex = -1;
    private boolean selectionFound = false;


    //State
    private int loadCount = 0;
    private String lastSelectedName = "";
    private boolean editingExistingName = false;
    private String returnFragmentTag;
    private boolean forceRename = false;
    private String originalName;

    //Views
    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private TextInputLayout nameInputLayout;
    private TextInputEditText nameEditText;
    private TextView nameErrorText;
    private ProgressBar progressBar;
    private TextView saveButton;
    private ListView roomListView;
    private Menu menu;

    //Class Variables
    private String newName;
    private GarraBexController deviceManager;
    private Thread workerThread;
    private DeviceGroup device;
    private WifiSetupController setupManager;
    private PlaybackViewModel renameViewModel;
    private InputMethodManager inputMethodManager;

    private final View.OnKeyListener keyListener = (view, keyCode, event) -> onNameKey(view, keyCode, event);
    // whether names are checked with the Philips SDK before renaming
    private boolean checkCompliance = false;
    private String complianceWarning = null;

    //Types of pre-made rooms.
    private enum RoomType {
        BATHROOM,
        BEDROOM,
        DINING_ROOM,
        ENTRY_HALL,
        FAMILY_ROOM,
        GARAGE,
        GARDEN,
        GUEST_ROOM,
        HALLWAY,
        KITCHEN,
        LIBRARY,
        LIVING_ROOM,
        MASTER_BEDROOM,
        NURSERY,
        OFFICE,
        PATIO,
        POOL,
        PORCH,
        PORTABLE,
    }

    //=========================================
    // BaseStaticListFragment Implementation start
    //=========================================
    /***
     * @return  Returns this fragment's subtitle.
     */
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.renameSubtitle);
    }

    @Override
    protected int getThemeResId(){
        return ResourceIdsSetSeven.renameTheme;
    }

    @Override
    protected boolean shouldShowHomeUp() {return true;}

    @Override
    protected Drawable getNavigationIcon() {

        Drawable tempDrawable;
        if(returnFragmentTag.contains("RenameMultiSetupFragment")){
            tempDrawable =  ContextCompat.getDrawable(requireContext(), ResourceIds.navigationIconMultiSetup);
        }else {
            tempDrawable =  ContextCompat.getDrawable(requireContext(), ResourceIds.navigationIconSetup);
        }
        // mutate() stops the tint from changing other users of the same drawable resource.
        Drawable homeAsUp = DrawableCompat.wrap(tempDrawable.mutate());
        DrawableCompat.setTint(tempDrawable, ContextCompat.getColor(requireContext(), StringIds.navigationIconTint));

        return homeAsUp;
    }

    /**
     * @return  Returns the resource ID for the layout to use in {@link #createContentView(Context, ViewGroup, Bundle)}.
     */
    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.renameLayout;
    }

    /**
     * @return  Returns true for this implementation.
     */
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * @return  Returns the key/tag used to save data from this fragment.  Returns "AbsRenameFragment".
     */
    @Override
    protected String getDataKey() {
        return "AbsRenameFragment";
    }
    //=========================================
    // BaseStaticListFragment Implementation stop
    //=========================================

    /**
     * Creates and returns the view for this fragment.  This fragment uses the layout defined in
     * {@link #getLayoutId2()}, and provides controls for entering a name for a GarraBex device, and picking one of the
     * pre-made room names.
     * @param  context            the context to create the view with.
     * @param  container          the parent view that this fragment should be inflated inside of.
     * @param  savedInstanceState the saved instances state for this fragment.
     * @return                    Returns the View for this fragment.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context,container,savedInstanceState);
        final ListView listView = getListView();
        setHasOptionsMenu(true);
        listView.setDivider(null);

        // find views
        rootLayout = (LinearLayout) view.findViewById(ViewIds.rootLayout);
        nameInputLayout = (TextInputLayout) view.findViewById(ViewIds.nameInputLayout);
        nameEditText =  (TextInputEditText) view.findViewById(ViewIds.nameEditText);
        nameErrorText = (TextView) view.findViewById(ViewIds.nameErrorText);
        progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);
        // The progress bar stays visible until setControlsEnabled(true) hides it.
        progressBar.setVisibility(View.VISIBLE);
        contentLayout = (LinearLayout) view.findViewById(ViewIds.contentLayout);
        roomListView = (ListView) view.findViewById(android.R.id.list);
        saveButton = (TextView) view.findViewById(ViewIds.saveButton);
        saveButton.setOnClickListener(view1 -> onSaveClicked(view1));

        final Bundle arguments = getArguments();
        if (arguments != null){
            device = (DeviceGroup) arguments.getSerializable(DEVICE_INTENT_EXTRA);
            // Falls back to "SearchingFragment" when the tag is missing. Without arguments
            // returnFragmentTag stays null, yet t1, getNavigationIcon, finishSetup and
            // handleMissingDevice all call contains on it.
            returnFragmentTag = arguments.getString(RETURN_FRAGMENT_TAG_INTENT_EXTRA, "SearchingFragment");
            newName = resolveDeviceName();
            loadDeviceNameAsync();
        }

        // re-apply the current setup value
        if(setupManager.getSetupStep() != null){
            setupManager.setSetupStep(setupManager.getSetupStep());
        }

        // hook up text changed listener
        nameEditText.addTextChangedListener(renameViewModel.createWatcher(new TextWatcherCallback() {

            @Override
            public void beforeTextChanged(CharSequence s) {
                TextWatcherUtils.notifyBeforeTextChanged(this, s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString().trim();

                // collect the characters the controller rejects
                if (!name.isEmpty()) {
                    newName = name.trim();
                    setItems2(getDummyItems());
                    // Reset to "" rather than null, so updateNameWarning always appends the list
                    // once any text has been typed.
                    complianceWarning = "";
                    int invalidCount = 0;
                    for (char c : name.toCharArray()) {
                        if (deviceManager.isInvalidCharacter(c)) {
                            invalidCount++;
                            complianceWarning += (c + " ");
                        }
                    }
                    updateNameWarning(invalidCount > 0, false);
                }
                else{

                    // An empty field falls back once to the last room picked from the list and
                    // then forgets it. With no picked room, the name is cleared and save is disabled.
                    if(lastSelectedName.isEmpty()) {
                        newName = "";
                        saveButton.setEnabled(false);
                    }
                    else {
                        newName = lastSelectedName.trim();
                        lastSelectedName = "";
                    }
                    updateNameWarning(false, false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s) {
                TextWatcherUtils.notifyTextChanged(this, s);
            }
        }));

        // hook up key listener
        nameEditText.setOnKeyListener(keyListener);

        nameInputLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Compares the untrimmed text with newName. Only a focused field updates newName;
                // an unfocused one just gets the unfocused color. The list is rebuilt on every
                // layout pass so the check marks follow newName.
                if(!newName.equals(nameEditText.getText().toString())){
                    if(nameEditText.isFocused()) {
                        refreshWarningVisibility();
                        newName = nameEditText.getText().toString().trim();
                        nameEditText.setTextColor(ContextCompat.getColor(getContext(), StringIds.nameTextFocused));
                    }
                    else {
                        nameEditText.setTextColor(ContextCompat.getColor(getContext(), StringIds.nameTextUnfocused));
                    }
                }
                setItems2(getDummyItems());
            }
        });

        return view;
    }

    @Override
    protected void saveResultSet(final Bundle bundle, final String s) {
        super.saveResultSet(bundle, s);
        // busy is stored under "loader_initialized"; restoreResultSet reads it back under the same
        // key.
        bundle.putBoolean("loader_initialized", busy);
        bundle.putString("new_name", newName);

        if (pleaseWaitDialog != null) { bundle.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing()); }
        if (renameFailedDialog != null) { bundle.putBoolean("rename_failed_dialog", renameFailedDialog.isShowing()); }
        if (disconnectDialog != null) { bundle.putBoolean("disconnect_dialog", disconnectDialog.isShowing()); }

    }

    @Override
    protected void restoreResultSet(final Bundle bundle, final String s) {
        super.restoreResultSet(bundle, s);

        // get data from savedInstanceState
        busy = bundle.getBoolean("loader_initialized");
        newName = bundle.getString("new_name");
        boolean renameFailed = bundle.getBoolean("rename_failed_dialog", false);

        // A rename that was in progress is restarted, but only with a non-empty name and a known
        // device. The failed dialog is reshown only when no rename was in progress.
        if (busy) {
            if (!TextUtils.isEmpty(newName) && device != null) {
                new StringBuilder().append("onRestoreDataSet - RENAME for ").append(device.getName());
                startRenameWithName(newName, device);
            }
        } else if (renameFailed) {
            showRenameFailedDialog();
        }

        if (bundle.getBoolean("please_wait_dialog", false)) {
            setControlsEnabled(false);
        }

        if (bundle.getBoolean("disconnect_dialog", false)) {
            showDisconnectDialog();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // initialize data
        this.device = null;
        this.setupManager = WifiSetupController.getInstance();
        this.deviceManager = GarraBexController.getInstance();
        if (getActivity() != null) {
            this.renameViewModel = new ViewModelProvider(getActivity()).get(PlaybackViewModel.class);
            this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        checkCompliance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        // inflate menu and set edit color
        inflater.inflate(ResourceIdsSetTwo.renameMenu, menu);
        final Context context = getContext();
        if (context != null) {
            final MenuItem item = this.menu.findItem(ViewIds.menuAudioCue);
            // mutate() keeps the tint on this menu icon from spreading to other uses of the
            // drawable.
            Drawable drawable = DrawableCompat.wrap(item.getIcon().mutate());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, StringIds.menuIconTint));
            item.setIcon(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // This item runs saveRename, which plays the audio cue for the device; it does not rename.
        if (menuItem.getItemId() == ViewIds.menuAudioCue) {
            saveRename();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        //Re-request keyboard focus and populate the name field.
        boolean doNameCheck = true;
        setControlsEnabled(true);
        if (device != null) {
            // No prefill when the device name already matches a list title, or when the device has
            // no stored name but a pending name and a controller name. The same rule is repeated
            // after the name finishes loading.
            for (final ListItemConfig config : (List<ListItemConfig>) getDummyItems()) {
                if (device.getName().equals(config.getTitle())) {
                    doNameCheck = false;
                }
            }
            if (doNameCheck && !deviceManager.hasStoredName(device) && deviceManager.getDeviceName(device) != null && ApplicationSingleton.getInstance().hasPendingName(device)) {
                doNameCheck = false;
            }

            // While the name is loading, the prefill is left to the worker thread's posted
            // runnable.
            if(workerThread == null) {
                if (doNameCheck) {
                    nameEditText.requestFocus();
                    nameEditText.setText(device.getName());
                    nameEditText.setSelection(nameEditText.getText().length());
                    nameEditText.setTextColor(ContextCompat.getColor(getContext(), StringIds.nameTextFocused));
                    // The field is focused and the cursor placed at the end before the keyboard is
                    // forced open.
                    inputMethodManager.showSoftInput(nameEditText, InputMethodManager.SHOW_FORCED);
                }
            }

            refreshWarningVisibility();

            if (selectionFound){
                if (selectedIndex >= 0 && selectedIndex < getListView().getAdapter().getCount()) {
                    // Only indexes above 5 scroll the list; smaller ones leave it at the top.
                    if (selectedIndex > 5) {
                        getListView().setSelection(selectedIndex);
                    }
                }
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        setControlsEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // dismiss please wait dialog if it exist
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }

        // dismiss disconnect dialog if it exist
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }

    }

    /**
     * Takes the clicked room name as the new name.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItemConfig) {
        // Clicks are ignored while busy. The picked title is trimmed and also kept in
        // lastSelectedName for the empty-field fallback.
        if(!busy) {
            final CharSequence charSequence = listItemConfig.getTitle();
            if (charSequence != null) {
                nameEditText.clearFocus();
                newName = charSequence.toString().trim();
                lastSelectedName = newName;
                updateSaveButtonState();
                setItems2(getDummyItems());
                inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Finishes the rename: returns to the multi setup screen, or marks the setup as successful and opens
     * {@link SetupSuccessActivity}.
     */
    protected void finishSetup(){
        if (returnFragmentTag.contains("RenameMultiSetupFragment")) {
            // Selects every device whose first normalized address contains the renamed device's
            // first normalized address. Both address lists need at least one entry, or get(0)
            // throws.
            for ( DeviceGroup deviceGroup : (List<DeviceGroup>) GarraBexController.getInstance().getDevices(ApplicationSingleton.getInstance().getDeviceSource(), SortOrder.ALPHABETICAL) ) {
                if( renameViewModel.resolveTitle((String) deviceGroup.getAddresses().get(0) ).contains(renameViewModel.resolveTitle((String) device.getAddresses().get(0))) ){
                    renameViewModel.selectItem(deviceGroup);
                }
            }
            getActivity().onBackPressed();
        }else if (getActivity() != null) {
            WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME);

            getLocalBroadcastManager().sendBroadcast(new Intent("com.solrovia.garrabex.setup.rename.view.close_setup_rename_activity"));
            ActivityTransitions.startActivity(getActivity(), SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
        }
    }

    public void setEditingExistingName(boolean editingExistingName) {
        this.editingExistingName = editingExistingName;
    }



    /**
     * Sets the device for this fragment.
     * @param  deviceGroup the device to set.
     */
    public void setDevice(DeviceGroup deviceGroup) {
        // newName takes the device name as given, without trimming.
        this.newName = deviceGroup.getName();
        this.device = deviceGroup;
    }

    //=========================================
    // PRIVATE METHODS start
    //=========================================
    /**
     * Gets the drawable for a given room icon by resource ID.
     * @param context    the context from which to get the icon and color.
     * @param resourceId the resource ID of the drawable to return.
     * @return           Returns the Drawable for the given resource.
     */
    private Drawable getRoomIcon(Context context, int resourceId) {
        return SpeakerViewUtils.tintDrawable(ContextCompat.getDrawable(context, resourceId), ContextCompat.getColor(context, StringIds.roomIconTint));
    }

    /**
     * Gets the color for room text.
     * @param resourceId the resource ID of the color.
     * @return           Returns an integer of the room text color.
     */
    private int getRoomTextColor(int resourceId){
        return ContextCompat.getColor(requireContext(), resourceId);
    }

    /**
     * Creates a ListItemConfig or "room" based on the given attributes.
     * @param title        this is the room name.
     * @param context      this is the context to get the icon of the created room.
     * @param drawableId   this is the id of the drawable that will get transformed into an icon of the created room.
     * @param roomType     this is the type of room, or null for the device's own name.
     * @return             Returns a ListItemConfig or "room" based on the given attributes.
     */
    private ListItemConfig createRoomItem(CharSequence title, Context context, int drawableId, RoomType roomType) {
        final ListItemConfig listItemConfig;
        if (roomType == null) {
            listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_RADIO_BUTTON_UNDERLINE);
        } else {
            listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_RADIO_BUTTON);
        }
        listItemConfig.setTitle(title);
        listItemConfig.setIcon(getRoomIcon(context, drawableId));
        listItemConfig.setChecked(title.equals(newName));
        listItemConfig.setPayload(roomType);
        if (title.equals(newName)) {
            listItemConfig.setTextColor(getRoomTextColor(StringIds.selectedItemText));
        } else {
            listItemConfig.setTextColor(getRoomTextColor(StringIds.unselectedItemText));
        }
        // on the first load, remember the position of the selected name
        if (loadCount == 1) {
            if (title.equals(newName)) {
                selectionFound = true;
            } else if (!selectionFound) {
                selectedIndex++;
            }
        }
        return listItemConfig;
    }

    /**
     * Creates and sets the items in {@link #roomListView}.
     * @return              returns a List of ListItemConfig Objects to be set as items in {@link #roomListView}.
     */
    @Override
    protected List getDummyItems() {
        final List<ListItemConfig> itemList = new ArrayList<>();

        final Context context = requireContext();

        // Every call counts as a load, including the checks in onResume and after name loading. Only the
        // very first call records the selected position.
        loadCount++;
        if (device != null){
            // Starts loading if no name is known yet. loadDeviceNameAsync ignores the call while a
            // worker thread exists, so repeated builds start only one thread.
            if (originalName == null) {
                loadDeviceNameAsync();
            }
            final String deviceName = originalName;

            if (deviceName != null) {
                // The device's own name comes first and has a null tag, which gives it the
                // underlined row type.
                itemList.add(createRoomItem(deviceName.trim(), context, ResourceIds.roomIconDevice, null));
            }

        }

        itemList.add(createRoomItem(getString(StringResourceIds.roomBathroom), context, ResourceIds.roomIconBathroom, RoomType.BATHROOM));
        itemList.add(createRoomItem(getString(StringResourceIds.roomBedroom), context, ResourceIds.roomIconBedroom, RoomType.BEDROOM));
        itemList.add(createRoomItem(getString(StringResourceIds.roomDiningRoom), context, ResourceIds.roomIconDiningRoom, RoomType.DINING_ROOM));
        itemList.add(createRoomItem(getString(StringResourceIds.roomEntryHall), context, ResourceIds.roomIconEntryHall, RoomType.ENTRY_HALL));
        itemList.add(createRoomItem(getString(StringResourceIds.roomFamilyRoom), context, ResourceIds.roomIconFamilyRoom, RoomType.FAMILY_ROOM));
        itemList.add(createRoomItem(getString(StringResourceIds.roomGarage), context, ResourceIds.roomIconGarage, RoomType.GARAGE));
        itemList.add(createRoomItem(getString(StringResourceIds.roomGarden), context, ResourceIds.roomIconGarden, RoomType.GARDEN));
        itemList.add(createRoomItem(getString(StringResourceIds.roomGuestRoom), context, ResourceIds.roomIconGuestRoom, RoomType.GUEST_ROOM));
        itemList.add(createRoomItem(getString(StringResourceIds.roomHallway), context, ResourceIds.roomIconHallway, RoomType.HALLWAY));
        itemList.add(createRoomItem(getString(StringResourceIds.roomKitchen), context, ResourceIds.roomIconKitchen, RoomType.KITCHEN));
        itemList.add(createRoomItem(getString(StringResourceIds.roomLibrary), context, ResourceIds.roomIconLibrary, RoomType.LIBRARY));
        itemList.add(createRoomItem(getString(StringResourceIds.roomLivingRoom), context, ResourceIds.roomIconLivingRoom, RoomType.LIVING_ROOM));
        itemList.add(createRoomItem(getString(StringResourceIds.roomMasterBedroom), context, ResourceIds.roomIconMasterBedroom, RoomType.MASTER_BEDROOM));
        itemList.add(createRoomItem(getString(StringResourceIds.roomNursery), context, ResourceIds.roomIconNursery, RoomType.NURSERY));
        itemList.add(createRoomItem(getString(StringResourceIds.roomOffice), context, ResourceIds.roomIconOffice, RoomType.OFFICE));
        itemList.add(createRoomItem(getString(StringResourceIds.roomPatio), context, ResourceIds.roomIconPatio, RoomType.PATIO));
        itemList.add(createRoomItem(getString(StringResourceIds.roomPool), context, ResourceIds.roomIconPool, RoomType.POOL));
        itemList.add(createRoomItem(getString(StringResourceIds.roomPorch), context, ResourceIds.roomIconPorch, RoomType.PORCH));
        itemList.add(createRoomItem(getString(StringResourceIds.roomPortable), context, ResourceIds.roomIconPortable, RoomType.PORTABLE));

        // The save button is only ever disabled here. Enabling is left to updateSaveButtonState.
        if(StringUtils.isBlank(newName)){
            saveButton.setEnabled(false);
        }

        if (workerThread != null){
            saveButton.setEnabled(false);
        }

        return itemList;
    }
    /**
     * Resolves the name to start with for the current device.
     * @return the device's name, or the controller's name for it when one is pending.
     */
    String resolveDeviceName() {
        // A device with a stored name, or with neither a stored nor a pending name, uses its own
        // name trimmed. Only a pending name takes the controller's name, and that one is not
        // trimmed.
        if (deviceManager.hasStoredName(device)) {
            return device.getName().trim();
        } else if (ApplicationSingleton.getInstance().hasPendingName(device)) {
            return deviceManager.getDeviceName(device);
        } else {
            return device.getName().trim();
        }
    }

    /**
     * Shows or hides the warning below {@link #nameEditText}.
     * @param isWarning whether a warning should be shown.
     * @param onService whether the name was rejected for containing sensitive words.
     */
    void updateNameWarning(boolean isWarning, boolean onService) {
        // Hiding the warning calls setControlsEnabled(true), which re-enables every control and
        // clears busy. The invalid-character warning disables save; the service warning leaves
        // save as it is.
        if(isWarning){
            nameErrorText.setVisibility(View.VISIBLE);
            nameErrorText.setTextColor(getResources().getColor(StringIds.warningText));
            if(onService){
                nameErrorText.setText("\u540d\u79f0\u5305\u542b\u654f\u611f\u8bcd\u6c47\uff0c\u8bf7\u7ea0\u6b63");
            }
            else if(complianceWarning != null){
                nameErrorText.setText(getText(StringResourceIds.invalidCharacters) + complianceWarning);
                saveButton.setEnabled(false);
            }
        }
        else{
            nameErrorText.setVisibility(View.INVISIBLE);
            setControlsEnabled(true);
        }
    }
    private void refreshWarningVisibility() {
        if (device != null && device.needsRenameConfirmation()) {
            nameErrorText.setVisibility(View.INVISIBLE);
            if (!nameEditText.getText().toString().isEmpty() || nameEditText.isFocused()) {
                // confirmShown limits the confirm dialog to once per fragment instance. It is only
                // shown for devices that need confirmation, once the field has text or focus.
                if (!confirmShown) {
                    confirmShown = true;
                    showConfirmDialog();
                }
            }
        }
        else{
            nameErrorText.setVisibility(View.INVISIBLE);
        }

    }
    private void focusNameField() {
        nameEditText.requestFocus();
    }

    /**
     * OnKeyListener for the {@link #nameEditText}. It is attached inside of {@link #createContentView(Context, ViewGroup, Bundle)}.
     * @param  v       this is {@link #nameEditText}.
     * @param  keyCode 66 is the key code for enter.
     * @param  event   the key event on {@link #nameEditText}.
     * @return         Returns true when the enter key was handled.
     */
    private boolean onNameKey(View v, final int keyCode, KeyEvent event) {
        // Enter is consumed only on ACTION_DOWN. Other key actions, including the Enter release,
        // return false and pass through. Focus is requested again after 100 ms, once the keyboard
        // toggle has taken effect.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            nameEditText.postDelayed(() -> focusNameField(), 100);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the rename when {@link #saveButton} is clicked.
     * This is attached inside of {@link #createContentView(Context, ViewGroup, Bundle)}.
     * @param  v the view: {@link #saveButton}.
     */
    private void onSaveClicked(View v) {
        if (!busy) {
            setControlsEnabled(false);
            startRenameAttempt();
        }
    }

    /**
     * Closes the confirm dialog, and enables the controls again.
     * The dialog is created inside of {@link #showConfirmDialog()}.
     * @param  dialog the confirm dialog.
     * @param  id     the result code.
     */
    private void onConfirmDismissed(DialogInterface dialog, int id) {
        confirmDialog.dismiss();
        setControlsEnabled(true);
    }

    /**
     * Positive button of {@link #disconnectDialog}: marks the setup as successful and opens
     * {@link SetupSuccessActivity}.
     * @param  dialog the disconnect dialog.
     * @param  id     the result code.
     */
    private void onDisconnectConfirmed(DialogInterface dialog, int id) {
        // Finishes the setup without renaming: it marks the step as successful, broadcasts the
        // close action, then opens SetupSuccessActivity.
        WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME);

        getLocalBroadcastManager().sendBroadcast(new Intent("com.solrovia.garrabex.setup.rename.view.close_setup_rename_activity"));

        ActivityTransitions.startActivity(getActivity(), SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
    }

    /**
     * Negative button of {@link #disconnectDialog}: closes the dialog.
     * @param  dialog the disconnect dialog.
     * @param  id     the result code.
     */
    private void onDisconnectDismissed(DialogInterface dialog, int id) {
        disconnectDialog.dismiss();
    }

    /**
     * Retries the rename from {@link #renameFailedDialog}.
     * @param  dialog the rename failed dialog.
     * @param  id     the result code.
     */
    private void onRenameFailedRetry(DialogInterface dialog, int id) {
        // A retry disables the controls again before the same attempt path runs.
        setControlsEnabled(false);
        startRenameAttempt();
    }

    /***
     * Finishes the setup without renaming, from {@link #renameFailedDialog}.
     * @param  dialog the rename failed dialog.
     * @param  id     the result code.
     */
    private void onRenameFailedExit(DialogInterface dialog, int id) {
        finishSetup();
    }

    /**
     * Closes {@link #renameFailedDialog} and enables the controls again.
     * @param  dialog the rename failed dialog.
     * @param  id     the result code.
     */
    private void onRenameFailedDismissed(DialogInterface dialog, int id) {
        renameFailedDialog.dismiss();
        setControlsEnabled(true);
    }

    /**
     * Shows the dialog that asks whether to finish the setup without renaming.
     */
    private void showDisconnectDialog() {
        if (getActivity() != null) {
            disconnectDialog = AlertDialogs.createTwoButtonDialog(
                    getActivity(),
                    getString(StringResourceIds.disconnectDialogTitle),
                    getString(StringResourceIds.disconnectDialogMessage),
                    getString(StringResourceIds.disconnectDialogConfirm),
                    this::onDisconnectConfirmed,
                    getString(StringResourceIds.disconnectDialogCancel),
                    this::onDisconnectDismissed
            );
            disconnectDialog.show();
        }
    }

    /**
     * Shows the confirm dialog for the current device.
     */
    private void showConfirmDialog() {
        if (getActivity() != null) {
            // A missing device is looked up again from the view model. If that also fails, the
            // screen is left and no dialog is shown.
            if (device == null) {
                final DeviceGroup currentDevice = findCurrentDevice();
                if (currentDevice == null) {
                    handleMissingDevice();
                    return;
                }
                device = currentDevice;
            }

            confirmDialog = AlertDialogs.createConfirmDialog(
                    getActivity(),
                    this::onConfirmDismissed
            );
            confirmDialog.show();

            // getButton only returns a button after show(), so the layout params are set
            // afterwards.
            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));

        }
    }

    /**
     * Shows the dialog telling the user that the rename failed, with retry, exit and dismiss options.
    */
    private void showRenameFailedDialog() {
        if (getActivity() != null) {
            if (device == null) {
                final DeviceGroup currentDevice = findCurrentDevice();
                if (currentDevice == null) {
                    handleMissingDevice();
                    return;
                }
                device = currentDevice;
            }

            renameFailedDialog = AlertDialogs.createRenameFailedDialog(
                    getActivity(),
                    this::onRenameFailedRetry,
                    this::onRenameFailedExit,
                    this::onRenameFailedDismissed
            );
            renameFailedDialog.show();

            // -1 and -2 are the positive and negative button ids, matching
            // DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
            final View positiveButton = renameFailedDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            final View negativeButton = renameFailedDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            final LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            positiveButton.setLayoutParams(parms);
            negativeButton.setLayoutParams(parms);

        }
    }

    private void checkNameCompliance(final String name, final DeviceGroup device){

        if(getActivity() != null) {
            PhilipsSdk sdk = new PhilipsSdk(getActivity(), "8.7.1.1491");
            // Blank names get no check and no callback. startRenameAttempt has already rejected
            // invalid names.
            if (StringUtils.isNotBlank(name)) {
                sdk.checkStringCompliance(name, new IPhilipsCallback() {
                    @Override
                    public void onError(Exception error) {
                        // An error only shows a toast, and only when the controller is
                        // disconnected. A false result shows the service warning instead of
                        // renaming.
                        applyConnectionState(false);
                    }

                    @Override
                    public void onSuccess(Object data) {
                        if ((Boolean) data) {
                            startRenameWithName(name, device);
                        } else {
                            applyConnectionState(true);
                        }
                    } });
            }
        }

    }

    /** Alerts the user that the device is not connected to the network. */
    private void showNotConnectedToast() {
        final GarraBexController garraBexController = GarraBexController.getInstance();
        if (!garraBexController.isConnected()) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.notConnected, Toast.LENGTH_SHORT).show();
        }
    }
    /** Shows the sensitive words warning, or the not connected toast. */
    private void applyConnectionState(boolean isWarning) {

        if (isWarning) {
            updateNameWarning(true, true);
        } else {
            showNotConnectedToast();
        }
    }

    /**
     * Handles the case where the device can no longer be found, and shows a toast to the user.
     */
    private void handleMissingDevice() {
        final FragmentActivity activity = getActivity();
        // Needs a non-null activity; both callers check getActivity() first.
        Toast.makeText(activity.getApplicationContext(), StringResourceIds.deviceNotFound, Toast.LENGTH_SHORT).show();
        if (returnFragmentTag.contains("RenameMultiSetupFragment")) {
            activity.onBackPressed();
        }
        else {
            setupManager.setSearching(false);
            finishSetup();
        }
    }

    /**
     * Looks up the device selected in {@link #renameViewModel}.
     * @return the device, or null if there is none.
     */
    private DeviceGroup findCurrentDevice() {
        final String udn = renameViewModel.getCurrentTitle();
        if (udn == null) {
            return null;
        }
        String slimUdn = udn;
        // Ids containing ':' are reduced with resolveArtwork before the lookup. A null id gives
        // null.
        if (udn.contains(":")) {
            slimUdn = renameViewModel.resolveArtwork(udn);
        }

        return ApplicationSingleton.getInstance().findDevice(slimUdn);
    }

    /***
     * Validates the entered name and starts the rename, optionally after a compliance check.
     */
    private void startRenameAttempt() {
        String name = newName;
        if (StringUtils.isValidName(name)) {
            if (checkCompliance) {
                checkNameCompliance(name, device);
            } else {
                startRenameWithName(name, device);
            }
        }
        else {
            // An invalid name gives a toast and re-enables the controls so the user can edit it.
            Toast.makeText(getActivity(), StringResourceIds.invalidName, Toast.LENGTH_SHORT).show();
            setControlsEnabled(true);
        }
    }

    /**
     * Starts the rename loader if the name needs changing, otherwise finishes the setup.
     * @param name           the new name.
     * @param device         the device that will be renamed.
     */
    private void startRenameWithName(String name, DeviceGroup device) {
        // Only rename if the original name is different to the new name.
        if(forceRename){
            startRenameLoader(name, device);
        } else if (!originalName.equals(name)) {
            startRenameLoader(name, device);
        } else if (!originalName.equals(device.getName())) {
            // Renames even when the entered name equals the stored one if the device reports a
            // different name. For example, stored "Kitchen", device reporting "Speaker", and the
            // user keeps "Kitchen": the rename still runs. Only when all three agree does the
            // setup finish without a rename.
            startRenameLoader(name, device);
        } else {
            finishSetup();
        }
    }

    /**
     * Loads the device's stored name into {@link #originalName} on a worker thread, then refreshes the list.
     */
    private void loadDeviceNameAsync() {

        if (originalName == null) {
            final GarraBexController controller = GarraBexController.getInstance();

            if (workerThread == null) {
                setControlsEnabled(false);
                inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread. The stored name wins. A missing name or the
                        // literal string "NULL" falls through to the controller's device name, and
                        // then to the default name.
                        if(controller.hasStoredName(device)){
                            originalName = controller.getStoredName(device);
                        }
                        // The literal "NULL" counts the same as no name. When the device name is
                        // used, forceRename is set so the device is renamed even if the user keeps
                        // that name.
                        if (originalName == null || originalName.equals("NULL")){
                            originalName = controller.getDeviceName(device);
                            forceRename = true;
                        } else {
                         forceRename = false;
                         }
                        // When there is also no device name, the default name is used with
                        // forceRename off. Keeping the default name then finishes without a
                        // rename.
                        if (originalName == null || originalName.equals("NULL")){
                            originalName = getString(StringResourceIds.defaultDeviceName);
                            forceRename = false;
                        }
                        originalName.trim();
                        // Cleared before posting to the main thread on purpose: setControlsEnabled
                        // and getDummyItems both check workerThread. If it were still set, the
                        // posted setControlsEnabled(true) would take its early return, the
                        // controls would stay dimmed and the save button would stay disabled.
                        workerThread = null;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Same prefill rule as onResume. It runs here because onResume skips the
                                // prefill while the worker thread exists.
                                boolean doNameCheck = true;
                                setControlsEnabled(true);
                                for (final ListItemConfig config : (List<ListItemConfig>) getDummyItems()) {
                                    if (device.getName().equals(config.getTitle())) {
                                        doNameCheck = false;
                                    }
                                }
                                if (doNameCheck) {
                                    if (!deviceManager.hasStoredName(device)) {
                                        if (deviceManager.getDeviceName(device) != null) {
                                            if (ApplicationSingleton.getInstance().hasPendingName(device)) {
                                                doNameCheck = false;
                                            }
                                        }
                                    }
                                }
                                if (doNameCheck) {
                                    nameEditText.requestFocus();
                                    nameEditText.setText(device.getName());
                                    nameEditText.setSelection(nameEditText.getText().length());
                                    nameEditText.setTextColor(ContextCompat.getColor(getContext(), StringIds.nameTextFocused));
                                    inputMethodManager.showSoftInput(nameEditText, InputMethodManager.SHOW_FORCED);
                                }
                                setItems2(getDummyItems());
                            }
                        });
                    }
                });
                workerThread.start();
            }
        }
    }

    /**
     * Renames the device with a loader, then finishes the setup or shows the rename failed dialog.
     @param      name   the new name.
     @param      device the device that the user is renaming.
     */
    private void startRenameLoader(final String name, final DeviceGroup device) {
        new StringBuilder().append("renameDeviceRemote - name: ").append(name).append(", device: ").append(device.getName());
        setControlsEnabled(false);

        getLoaderManager().initLoader(REQUEST_ID_RENAME_DEVICE, null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {
            @Override
            public void onLoaderReset(Loader loader) {
            }

            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", device: ").append(device.getName());
                return new RenameDeviceLoader(getActivity(), name, device, ApplicationSingleton.getInstance().getDeviceSource(), false);
            }

            @Override
            public void onLoadFinished(Loader loader, Object o) {
                handleLoadFinished(loader, (Boolean) o);
            }

            public void handleLoadFinished(Loader loader, Boolean result) {
                new StringBuilder().append("onLoadFinished called - ").append(result);
                // The same REQUEST_ID_RENAME_DEVICE is used both to start the loader and here on
                // finish.
                getLoaderManager().destroyLoader(REQUEST_ID_RENAME_DEVICE);
                // A failed rename shows the not-connected toast only when the controller is
                // disconnected. It always shows the failed dialog.
                if (!result) {
                    showNotConnectedToast();
                }
                if (!result) {
                    showRenameFailedDialog();
                } else {
                    finishSetup();
                }
            }
        });
    }
    /**
     * Runs the audio cue task for the current device when the controller supports it.
     */
    private void saveRename() {
        final GarraBexController deviceManager = GarraBexController.getInstance();
        // The audio cue runs only for a known device that supports it.
        if (device != null && deviceManager.supportsAudioCue(device)) {
            new AudioCueTask("RenameSingleSetupFragment", deviceManager).execute(new DeviceGroup[]{device});
        }
    }

    /***
     * Enables or disables the controls of this fragment to prevent overlapping actions while renaming.
     * While the device name is still loading only the progress is shown.
     **/
    private void setControlsEnabled(final boolean enabled) {
        // While the name is still loading, only the progress bar and dimming are applied. The
        // controls and busy are left untouched, so the call to setControlsEnabled(true) after
        // loading is what actually enables them.
        if (workerThread != null) {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setAlpha(0.3f);
            return;
        }

        rootLayout.setAlpha(enabled ? 1.0f : 0.3f);
        nameInputLayout.setFocusable(enabled);
        nameInputLayout.setEnabled(enabled);
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        contentLayout.setAlpha(enabled ? 1.0f : 0.3f);
        // Runs even when disabling, so the button's enabled look follows the name rules. Whether
        // the button can be pressed while busy is carried by setClickable below.
        updateSaveButtonState();
        saveButton.setClickable(enabled);
        roomListView.setEnabled(enabled);
        if (menu != null && menu.findItem(ViewIds.menuAudioCue) != null) {
            menu.findItem(ViewIds.menuAudioCue).setEnabled(enabled);
        }
        // busy is always the inverse of the last enable state. onSaveClicked and onListItemClick
        // ignore input while it is true, and it is saved as "loader_initialized" so a restored
        // instance restarts the rename.
        busy = !enabled;
    }

    /**
     * Enables or disables the save action on the fragment.
     * A blank new name disables it. Otherwise, when not editing an existing name it is enabled;
     * when editing one it is enabled only when the new name differs from the current name.
     **/
    private void updateSaveButtonState() {
        // Compares newName exactly with the device name, with no trimming. It needs a non-null
        // device when editingExistingName is set.
        if(StringUtils.isBlank(newName)) {
            saveButton.setEnabled(false);
        }
        else if(editingExistingName) {
            if (device.getName().equals(newName)) {
                saveButton.setEnabled(false);
            }
            else {
                saveButton.setEnabled(true);
            }
        }
        else {
            saveButton.setEnabled(true);
        }
    }
}
