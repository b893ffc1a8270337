/*
 * Lets the user pick a surround option and a subwoofer option, then turns the pair into a
 * SetupType and sends the flow to its next step. The two indices are the state that all of this
 * shares: the list rows, header icon, confirm button and confirmSetup all read them. The indices
 * change through a popup (onTextClick), a step up (onTextTouch) or a step down (onTextLongClick),
 * and each change redraws the affected views. On confirm, hasEnoughDevices checks device counts
 * from the activity-scoped view model, and navigateToSetupStep sends one local broadcast naming
 * the next screen; if the counts fail, a dialog asks for more devices. onAttach (broadcast
 * manager, flag), then onCreate (view model), then createContentView must run in that order.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import app.alleren.setup2.SpeakerSelectionViewModel;
import app.setup3.SetupOptions;
import app.setup3.SetupType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui3.SoundbarUtils;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ThemeIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectSurroundSubwooferFragment extends BaseStaticListFragment {

    /**
     * Obtained from the activity in onCreate, so the selections stored in it are visible to the
     * other screens of the same activity.
     */
    private SpeakerSelectionViewModel viewModel;
    /**
     * Index into SetupOptions.OPTIONS_NONE_ONE_TWO; confirmSetup maps 0, 1 and 2 to no-subwoofer,
     * one-subwoofer and two-subwoofer setup types.
     */
    private int subwooferIndex = 0;
    /**
     * Index into SetupOptions.OPTIONS_NONE_TWO_ONE; confirmSetup maps 1 to surround-device setup
     * types and 2 to receiver setup types.
     */
    private int surroundIndex = 0;
    private ListPopupWindow optionsPopup;
    private ImageView iconView;
    private TextView summaryText;
    private TextView confirmButton;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by saveResultSet and read back in onCreate, so the dialog is shown again after the
     * fragment is recreated.
     */
    private boolean moreDevicesDialogShowing = false;
    /**
     * Set from the arguments in onAttach; when true the subwoofer row is hidden, and the icon uses
     * the surround-selection images while the subwoofer index is 0.
     */
    private boolean displaySurroundSelection = false;

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // No-op.
    }

    private void showMoreDevicesDialog() {
        // Set before the dialog opens so that a state save taken while it is visible records it;
        // the button handler clears it.
        moreDevicesDialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.more_devices_needed_title, getString(StringResourceIds.more_devices_needed_message), StringResourceIds.more_devices_needed_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moreDevicesDialogShowing = false;
                dialog.dismiss();
            }
        }, -1, null);
    }

    @Override
    protected void onTextClick(ListItemConfig item, int position, TextView txt) {
        Context context = txt.getContext();

        ArrayList<String> options;
        // The row payload decides which index and which option list the popup edits; any payload
        // other than SURROUND is treated as the subwoofer row.
        if ((SpeakerType) item.getPayload() == SpeakerType.SURROUND) {
            options = new ArrayList<>(Arrays.asList(SetupOptions.OPTIONS_NONE_TWO_ONE));
        } else {
            options = new ArrayList<>(Arrays.asList(SetupOptions.OPTIONS_NONE_ONE_TWO));
        }
        // The adapter lists the options in the same order as the array, so a popup position can be
        // stored directly as the index.
        ArrayAdapter optionAdapter = new ArrayAdapter<>(context, LayoutIds.popup_list_item, options);

        optionsPopup = new ListPopupWindow(context);
        optionsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if ((SpeakerType) item.getPayload() == SpeakerType.SURROUND) {
                    surroundIndex = position;
                } else {
                    subwooferIndex = position;
                }
                updateIcon();
                updateConfirmButton();
                refreshItems();
                optionsPopup.dismiss();
                // Cleared so onDestroyView does not dismiss a popup that is already closed.
                optionsPopup = null;
            }
        });

        optionsPopup.setModal(true);
        optionsPopup.setAnchorView(txt);
        // Mode 2 is PopupWindow.INPUT_METHOD_NOT_NEEDED, so the popup never asks for the soft
        // keyboard.
        optionsPopup.setInputMethodMode(2);
        optionsPopup.setAdapter(optionAdapter);
        // The height is fixed at 150 dp, converted to pixels, whatever the number of options.
        optionsPopup.setHeight(ApplicationSingleton.dpToPx(150));
        optionsPopup.show();

        //Checks the current option in the list when it pops up.
        optionsPopup.setSelection((SpeakerType) item.getPayload() == SpeakerType.SURROUND ? surroundIndex : subwooferIndex);
    }

    @Override
    protected boolean onTextTouch(ListItemConfig item, int position, TextView txt) {
        // Steps the index up by one and stops at the last option: with n options, an index of n -
        // 1 is left as is.
        if ((SpeakerType) item.getPayload() == SpeakerType.SURROUND) {
            if (surroundIndex + 1 < SetupOptions.OPTIONS_NONE_TWO_ONE.length) {
                surroundIndex++;
                updateIcon();
                refreshItems();
            }
        } else {
            if (subwooferIndex + 1 < SetupOptions.OPTIONS_NONE_ONE_TWO.length) {
                subwooferIndex++;
                updateIcon();
                refreshItems();
            }
        }
        // Runs even when the index did not change; it only recomputes the enabled state. Returning
        // true consumes the touch.
        updateConfirmButton();
        return true;
    }

    @Override
    protected boolean onTextLongClick(ListItemConfig item, int position, TextView txt) {
        // Steps the index down by one and stops at 0, the first option.
        if ((SpeakerType) item.getPayload() == SpeakerType.SURROUND) {
            if (surroundIndex - 1 >= 0) {
                surroundIndex--;
                updateIcon();
                refreshItems();
            }
        } else {
            if (subwooferIndex - 1 >= 0) {
                subwooferIndex--;
                updateIcon();
                refreshItems();
            }
        }
        updateConfirmButton();
        return true;
    }

    private void refreshItems() {
        // Rebuilds both rows from the current indices so that their text, divider and visibility
        // match the selection.
        setItems2(getDummyItems());
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);

        // ListView.
        ListView lv = getListView();
        lv.setDivider(null);

        //Header
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(LayoutIds.setup_header, null);
        // Passing false for isSelectable keeps the header from acting as a clickable list item.
        lv.addHeaderView(header, null, false);

        confirmButton = (TextView) view.findViewById(ViewIds.footer_button);
        confirmButton.setText(getString(StringResourceIds.confirm_button_label));
        // Sets the starting enabled state from the indices, which are both 0 on a fresh screen, so
        // the button starts disabled.
        updateConfirmButton();
        confirmButton.setOnClickListener(this::onConfirmClick);

        iconView = header.findViewById(ViewIds.header_image);
        summaryText = header.findViewById(ViewIds.header_text);

        // Runs only after iconView and summaryText are assigned, because it also redraws the icon.
        // It reads viewModel, which onCreate sets only when getActivity() is non-null.
        updateSummary();

        return view;
    }

    private void updateIcon() {
        // This default is kept when both indices are 0, and for any subwoofer index outside 0 to
        // 2.
        int resId = displaySurroundSelection ? ResourceIds.soundbar_only_surround_selection : ResourceIds.soundbar_only;
        // Example: subwoofer 1 with surround 2 reaches the default of the inner switch and shows
        // the receiver-with-subwoofer image. The surround-selection variants are used only when
        // the subwoofer index is 0.
        switch (subwooferIndex) {
            case 0:
                switch (surroundIndex) {
                    case 1:
                        resId = displaySurroundSelection ? ResourceIds.two_surrounds_surround_selection : ResourceIds.soundbar_two_surrounds;
                        break;
                    case 2:
                        resId = displaySurroundSelection ? ResourceIds.receiver_surround_selection : ResourceIds.soundbar_receiver;
                        break;
                }
                break;
            case 1:
                switch (surroundIndex) {
                    case 0:
                        resId = ResourceIds.soundbar_subwoofer;
                        break;
                    case 1:
                        resId = ResourceIds.soundbar_two_surrounds_subwoofer;
                        break;
                    default:
                        resId = ResourceIds.soundbar_receiver_subwoofer;
                        break;
                }
                break;
            case 2:
                switch (surroundIndex) {
                    case 0:
                        resId = ResourceIds.soundbar_two_subwoofers;
                        break;
                    case 1:
                        resId = ResourceIds.soundbar_two_surrounds_two_subwoofers;
                        break;
                    default:
                        resId = ResourceIds.soundbar_receiver_two_subwoofers;
                        break;
                }
                break;
        }
        iconView.setImageResource(resId);
    }

    private void updateSummary() {
        // With no rear speaker, the text is only the label followed by ": ".
        String description = getString(StringResourceIds.selected_speaker_label) + ": ";
        if (viewModel.getRearSpeaker() != null) {
            description += viewModel.getRearSpeaker().getSelectedName();
        }
        summaryText.setText(description);
        updateIcon();
    }

    private void updateConfirmButton() {
        // The button is enabled when at least one of the two options is past its first entry; with
        // both at 0 it is disabled.
        if (subwooferIndex > 0 || surroundIndex > 0) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    private void onConfirmClick(View view) {
        confirmSetup();
    }

    private void confirmSetup() {
        SetupType setupType = null;
        // The subwoofer index is stored in the view model before any device check, so it is
        // recorded even when the dialog is shown instead of moving on.
        viewModel.setSelectedIndex(subwooferIndex);
        switch (subwooferIndex) {
            case 0:
                // Example: surround 1 with a rear speaker whose hasNoRestrictedDevice is true
                // gives LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES; with no rear speaker, or when it
                // returns false, the result is SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP. With
                // surround 0, setupType stays null.
                if (surroundIndex == 1) {
                    if (viewModel.getRearSpeaker() != null && viewModel.getRearSpeaker().hasNoRestrictedDevice()) {
                        setupType = SetupType.LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES;
                    } else {
                        setupType = SetupType.SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP;
                    }
                } else if (surroundIndex == 2) {
                    if (viewModel.getRearSpeaker() != null && viewModel.getRearSpeaker().hasNoRestrictedDevice()) {
                        setupType = SetupType.LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND;
                    } else {
                        setupType = SetupType.SOUNDBAR_WITH_RECEIVER_SETUP;
                    }
                }
                break;
            case 1:
                switch (surroundIndex) {
                    case 0:
                        setupType = SetupType.SOUNDBAR_WITH_SUBWOOFER_SETUP;
                        break;
                    case 1:
                        setupType = SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP;
                        break;
                    default:
                        setupType = SetupType.SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP;
                        break;
                }
                break;
            case 2:
                switch (surroundIndex) {
                    case 0:
                        setupType = SetupType.SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP;
                        break;
                    case 1:
                        setupType = SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP;
                        break;
                    default:
                        setupType = SetupType.SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP;
                        break;
                }
                break;
        }
        // A null setupType, which comes from both indices being 0, shows the dialog just as too
        // few devices does. The group is saved only after the check passes.
        if (setupType != null && hasEnoughDevices(setupType)) {
            new StringBuilder().append("Setup Type = ").append(setupType.toString());
            viewModel.setSelectedGroup(setupType);
            navigateToSetupStep(setupType);
        } else {
            showMoreDevicesDialog();
        }
    }

    private void navigateToSetupStep(SetupType setupType) {
        //Based on the type, navigate through the list or confirm setup.
        switch (setupType) {
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
                ArrayList<DeviceGroup> pairableList = viewModel.getPairableLiveData().getValue();

                // If there's only 1 pairable component besides the rear speaker and it doesn't need an update, confirm setup.
                if (pairableList.size() - 1 == 1) {
                    if (!ApplicationSingleton.getInstance().needsMcuUpdate(pairableList.get(0))) {
                        // Set the device that isn't the rear speaker as primary.
                        if (pairableList.get(0).getId().equals(viewModel.getRearSpeaker().getId())) {
                            viewModel.setPrimarySpeaker(pairableList.get(1));
                        } else {
                            viewModel.setPrimarySpeaker(pairableList.get(0));
                        }

                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup"));
                    } else {
                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                    }
                } else {
                    //Continue to the next step.
                    broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                }
                break;
            case SOUNDBAR_WITH_RECEIVER_SETUP:
                pairableList = viewModel.getPairableLiveData().getValue();
                // The rear speaker is left out of the count only if the list contains it: both
                // [rear, A] and [A] give 1.
                int pairableSize = pairableList.contains(viewModel.getRearSpeaker()) ? pairableList.size() - 1 : pairableList.size();

                // If there's only 1 pairable component and it doesn't need an update, confirm setup.
                if (pairableSize == 1) {
                    if (!ApplicationSingleton.getInstance().needsMcuUpdateWithCheck(pairableList.get(0), true)) {
                        // Set the receiver as the primary speaker.
                        viewModel.setPrimarySpeaker(pairableList.get(0));
                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup"));
                    } else {
                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                    }
                } else {
                    broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                }
                break;
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
                pairableList = viewModel.getPairableLiveData().getValue();
                pairableSize = pairableList.contains(viewModel.getRearSpeaker()) ? pairableList.size() - 1 : pairableList.size();

                ArrayList<DeviceGroup> frontChannelList = viewModel.getFrontChannelLiveData().getValue();

                // Only one pairable device and one front-channel device together allow the
                // selection screens to be skipped.
                if (pairableSize == 1 && frontChannelList.size() == 1) {
                    // If the pairable device does not need an update, set it as the primary speaker; otherwise let the receiver be selected.
                    if (!ApplicationSingleton.getInstance().needsMcuUpdateWithCheck(pairableList.get(0), true)) {
                        // If the front channel device does not need an update, set it as the speaker slot as well.
                        if (!ApplicationSingleton.getInstance().needsMcuUpdateWithCheck(frontChannelList.get(0), true)) {
                            // Set the first device in the list as the primary speaker and slot speaker.
                            viewModel.setPrimarySpeaker(pairableList.get(0));
                            viewModel.setSpeakerSlot(frontChannelList.get(0));

                            // No updates required, confirm setup.
                            broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup"));
                        } else {
                            // The pairable device is still stored as primary here, so the next
                            // screen has only the subwoofer left to choose.
                            viewModel.setPrimarySpeaker(pairableList.get(0));
                            broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer"));
                        }
                    } else {
                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                    }
                } else {
                    broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                }
                break;
            // Two subwoofers always need a receiver choice first, with no shortcut.
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                //Navigate to the next screen.
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                break;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
            // Every surround-device type goes on to choosing the left surround.
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
                //Navigate to the next step.
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_left_surround"));
                break;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.select_receiver_fragment"));
                break;
            // With two subwoofers there is always a choice to make, so this case goes straight to
            // subwoofer selection.
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer"));
                break;
            case SOUNDBAR_WITH_SUBWOOFER_SETUP:
                // The list is counted as read from the view model here, without removing the rear
                // speaker as hasEnoughDevices does.
                frontChannelList = viewModel.getFrontChannelLiveData().getValue();
                // If there's only one speaker in the list and it doesn't need an update, we can confirm the setup directly.
                if (frontChannelList.size() == 1) {
                    // If the device does not need an update, set it as the speaker slot.
                    if (!ApplicationSingleton.getInstance().needsMcuUpdateWithCheck(frontChannelList.get(0), true)) {
                        viewModel.setSpeakerSlot(frontChannelList.get(0));
                        // No updates required, confirm setup.
                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup"));
                    } else {
                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer"));
                    }
                } else {
                    // Navigate to the next step to select the device.
                    broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer"));
                }
                break;
        }
    }

    /**
     * Example with three options: index 0 gives false and index 2 gives true.
     */
    private boolean hasPrevious(int index) {
        return index != 0;
    }

    /**
     * Example with three options: index 2 gives false, and indices 0 and 1 give true.
     */
    private boolean hasNext(int index, int length) {
        return index != length - 1;
    }

    /**
     * Builds the rows from the current indices. A row is flagged visible only when its index is
     * not 0 and shows a divider only when it is not the last option; the payload tags each row for
     * the click and touch handlers.
     */
    @Override
    protected List getDummyItems() {
        //Surround
        ListItemConfig surroundItemConfig = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_TEXTBOX);
        surroundItemConfig.setTitle(getString(StringResourceIds.surround_item_title));
        surroundItemConfig.setDescription(SetupOptions.OPTIONS_NONE_TWO_ONE[surroundIndex]);
        surroundItemConfig.setShowDivider(hasNext(surroundIndex, SetupOptions.OPTIONS_NONE_TWO_ONE.length));
        surroundItemConfig.setVisible(hasPrevious(surroundIndex));
        surroundItemConfig.setPayload(SpeakerType.SURROUND);
        //Subwoofer
        ListItemConfig subwooferItemConfig = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_TEXTBOX);
        subwooferItemConfig.setTitle(getString(StringResourceIds.subwoofer_item_title));
        subwooferItemConfig.setDescription(SetupOptions.OPTIONS_NONE_ONE_TWO[subwooferIndex]);
        subwooferItemConfig.setShowDivider(hasNext(subwooferIndex, SetupOptions.OPTIONS_NONE_ONE_TWO.length));
        subwooferItemConfig.setVisible(hasPrevious(subwooferIndex));
        subwooferItemConfig.setPayload(SpeakerType.SUBWOOFER);

        List<ListItemConfig> dummyData = new ArrayList<>();
        dummyData.add(surroundItemConfig);
        // In surround-selection mode only the surround row is shown, so the subwoofer index stays
        // 0.
        if (!displaySurroundSelection) {
            dummyData.add(subwooferItemConfig);
        }
        return dummyData;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        // The flag is only ever set to true here and is never cleared.
        if ((getArguments() != null) && getArguments().getBoolean("displaySurroundSelection", false)) {
            displaySurroundSelection = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Grab ViewModel.
        if (getActivity() != null) {
            // Scoped to the activity, so this returns the same instance the other setup screens
            // hosted by that activity use.
            viewModel = androidx.lifecycle.ViewModelProviders.of(getActivity()).get(SpeakerSelectionViewModel.class);
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean("isMoreDeviceNeededDialogShowing", false)) {
            showMoreDevicesDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes an open popup when the view goes away, since its anchor view no longer exists.
        if (optionsPopup != null) {
            optionsPopup.dismiss();
            optionsPopup = null;
        }
    }

    @Override
    protected int getLayoutId2() {
        return LayoutIds.list_fragment;
    }

    @Override
    protected String getDataKey() {
        return "SelectSurroundSubwooferLayoutFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.surround_subwoofer_subtitle);
    }

    @Override
    protected int getThemeResId() {
        return ThemeIds.setup_theme;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        super.saveResultSet(outState, key);
        // Stored beside the base class's saved data and read back by onCreate.
        outState.putBoolean("isMoreDeviceNeededDialogShowing", moreDevicesDialogShowing);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Answers whether enough devices, not counting the rear speaker, exist for the chosen type.
     * Setup types not listed below return false and so lead to the dialog.
     */
    private boolean hasEnoughDevices(SetupType setupType) {
        // Grab the list of available speakers.
        ArrayList<DeviceGroup> frontChannelList = new ArrayList<>(viewModel.getFrontChannelLiveData().getValue());
        ArrayList<DeviceGroup> pairableList = new ArrayList<>(viewModel.getPairableLiveData().getValue());
        ArrayList<DeviceGroup> allSpeakers = new ArrayList<>(viewModel.getAllSpeakersLiveData().getValue());

        // Remove the rear speaker from the lists.
        if (viewModel.getRearSpeaker() != null) {
            // remove drops the first element equal to the rear speaker; each list that does not
            // contain it stays the same.
            frontChannelList.remove(viewModel.getRearSpeaker());
            pairableList.remove(viewModel.getRearSpeaker());
            allSpeakers.remove(viewModel.getRearSpeaker());
        }

        switch (setupType) {
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
                return pairableList.size() >= 1;
            case SOUNDBAR_WITH_SUBWOOFER_SETUP:
                return frontChannelList.size() >= 1;
            case SOUNDBAR_WITH_RECEIVER_SETUP:
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
                // Either list is enough. Example: allSpeakers holding only the rear speaker and an
                // empty pairable list give 0 and 0, so this returns false.
                return allSpeakers.size() >= 1 || pairableList.size() >= 1;
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
                // Check how many other pairable speakers there are.
                if (viewModel.getSelectionState() != null && viewModel.getSelectionState().getSoundbar() != null) {
                    // The chosen soundbar is not counted either. Example: [rear, soundbar, A]
                    // becomes [A], which is under 2, so the dialog is shown.
                    pairableList.remove(viewModel.getSelectionState().getSoundbar());
                }
                return pairableList.size() >= 2;
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
                return (allSpeakers.size() >= 1 || pairableList.size() >= 1) && frontChannelList.size() >= 1;
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                return frontChannelList.size() >= 2;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
                return pairableList.size() >= 2 && frontChannelList.size() >= 1;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
                return pairableList.size() >= 1 && frontChannelList.size() >= 2;
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                return (allSpeakers.size() >= 1 || pairableList.size() >= 1) && frontChannelList.size() >= 2;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
                return pairableList.size() >= 2 && frontChannelList.size() >= 2;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
                return pairableList.size() >= 1 && frontChannelList.size() >= 1;
            default:
                return false;
        }
    }

    /**
     * Row payload values that tell the surround row from the subwoofer row.
     */
    enum SpeakerType {
        SURROUND,
        SUBWOOFER
    }
}
