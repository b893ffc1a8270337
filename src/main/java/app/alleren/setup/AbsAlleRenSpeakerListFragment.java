/*
 * Drives one step of a home-theater speaker setup: it either lists the devices that can fill one
 * role (source, left or right surround, subwoofer, receiver) or, in confirm mode, shows a
 * read-only summary of the roles already chosen. Candidate devices arrive through LiveData
 * observers on a SpeakerSelectionViewModel, and each change rebuilds the list rows from those
 * candidates. A tap or the confirm button stores the chosen device in the view model and sends a
 * local broadcast whose action names the next step, with dialogs for firmware updates, 2.4 GHz
 * bandwidth, missing devices and TV-as-source cases in between. Subclasses choose the role, mode
 * and header by overriding getCurrentSpeakerType, getListMode, getHeaderImageResource and
 * getHeaderText. Each dialog's visibility flag is saved to the state bundle and read back in
 * createContentView to reopen that dialog after the fragment is recreated.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.device.AudioCueTask;
import app.alleren.setup2.SpeakerSelectionViewModel;
import app.setup3.SetupState;
import app.setup3.SetupType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui3.SoundbarUtils;
import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.MiscIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.NetworkType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;
import com.solrovia.garrabex.update.ExpansionFileVerifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.zone.control.SpeakerZoneUtils;

/**
 * Base defaults are the left surround role, speaker-list mode, no header image and empty header
 * text; the protected hooks further down are the points subclasses override to set up other steps.
 */
public class AbsAlleRenSpeakerListFragment extends BaseStaticListFragment
{
    /**
     * Obtained from ViewModelProviders with the activity as scope, so every fragment of the same
     * activity gets one instance and assignments made here are visible to the following step. It
     * is assigned only in onCreate.
     */
    protected SpeakerSelectionViewModel setupViewModel;

    private ApplicationSingleton garrabexApp;
    private UpdateManager updateManager;
    private GarraBexController speakerController;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    private ImageView headerIcon;
    private TextView headerText;
    private TextView confirmButton;
    private RelativeLayout confirmLayout;

    private SpeakerStatusResolver speakerDisplayHelper;

    /**
     * Source row currently chosen, set either by the default selection in buildSpeakerItems or by
     * a tap in onListItemClick; onBottomButtonClicked reads its clickable flag and key.
     */
    private ListItemConfig selectedItem;  // The selected Item

    /**
     * Holds the most recent MCU update dialog; saveResultSet records whether it is still showing.
     */
    private AlertDialog activeDialog;
    /**
     * Each flag is set true just before its dialog is shown and false in that dialog's button
     * handler. saveResultSet writes all of them to the bundle, and createContentView reopens the
     * dialog whose flag it finds set.
     */
    private boolean updateDialogShowing = false;
    private boolean subwooferDialogShowing = false;
    private boolean useTvDialogShowing = false;
    private boolean moreDeviceDialogShowing = false;
    private boolean proprietarySubDialogShowing = false;
    private boolean networkBandwidthDialogShowing = false;

    private SpeakerDialogs updateChecker;

    /**
     * Reusable row lists, one per role: buildSpeakerItems clears and refills the list for the
     * current role and returns that same object, which is why refreshItems copies it before
     * handing it to the adapter.
     */
    private ArrayList leftSurroundItems = new ArrayList();              // Speaker items
    private ArrayList rightSurroundItems = new ArrayList();
    private ArrayList subwooferItems = new ArrayList();
    private ArrayList sourceItems = new ArrayList();
    private ArrayList receiverItems = new ArrayList();

    /**
     * Fed by the view-model observers. Left and right surround both draw from surroundCandidates
     * but keep separate row lists.
     */
    private ArrayList surroundCandidates = new ArrayList();             // Speaker candidate list
    private ArrayList subwooferCandidates = new ArrayList();
    private ArrayList sourceCandidates = new ArrayList();
    private ArrayList receiverCandidates = new ArrayList();

    public AbsAlleRenSpeakerListFragment()
    {
    }

    /**
     * SPEAKER_LIST shows selectable devices for one role; CONFIRM_SETUP_LIST shows the summary
     * built by buildConfirmSetupItems, and onListItemClick ignores taps in that mode.
     */
    public enum SetupListMode
    {
        SPEAKER_LIST,
        CONFIRM_SETUP_LIST;
    }

    /**
     * Role currently being picked; applySpeakerRole uses it to decide which view-model slot
     * receives the device and which step-action is broadcast next.
     */
    public enum SpeakerType
    {
        SUBWOOFER,
        LEFT_SURROUND,
        RIGHT_SURROUND,
        SOURCE,
        RECEIVER
    }

    /**
     * Show the MCU update dialog for a device.
     *
     * @param group the selected device
     * @param showAuthDialog if true, confirming the dialog continues with the selected device
     */
    private void showDeviceDialog(final DeviceGroup group, boolean showAuthDialog, final SpeakerType currentType, final ListItemConfig currentItem)
    {
        // With showAuthDialog the dialog's listener continues the flow: a source goes through
        // handleSourceDevice and any other role goes to applySpeakerRole with the tapped row.
        // Otherwise the same dialog type is built with the requires-update text and its listener
        // only dismisses it, so the user cannot go on with that device.
        if (showAuthDialog)
        {
            activeDialog = garrabexApp.createMcuUpdateDialog(getThemedContext(), group, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();

                    if (currentType == SpeakerType.SOURCE)
                    {
                        handleSourceDevice(group);
                    }
                    else
                    {
                        applySpeakerRole(currentItem);
                    }
                }
            }, StringResourceIds.mcuUpdatePromptText, StringResourceIds.mcuUpdatePrimaryLabel, StringResourceIds.mcuUpdateSecondaryLabel);
            activeDialog.show();
        }
        else
        {
            activeDialog = garrabexApp.createMcuUpdateDialog(getThemedContext(), group, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            }, StringResourceIds.requiresUpdateText, StringResourceIds.mcuUpdateDismissLabel, StringResourceIds.mcuUpdateSecondaryLabel);
            activeDialog.show();
        }

    }

    private void showMoreDeviceNeededDialog()
    {
        // The flag is raised before showing so that a state save while the dialog is visible
        // records it for restoration.
        moreDeviceDialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.moreDevicesNeededTitle, getString(StringResourceIds.moreDevicesNeededMessage), StringResourceIds.dialogButtonLabel, new DialogInterface
                .OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                moreDeviceDialogShowing = false;
                dialog.dismiss();
            }
        }, -1, null);
    }

    private void showBandwidthDialog(final DeviceGroup group)
    {
        networkBandwidthDialogShowing = true;
        // Shown only for devices reported on the 2.4 GHz band. The first button dismisses and
        // continues to chooseSurroundLayout exactly as the non-2.4 GHz path would; the second
        // button opens a support page in the browser instead, leaving the flow where it is.
        SoundbarUtils.showCustomDialog(getThemedContext(), getString(StringResourceIds.bandwidthWarningTitle,
                group.getSelectedName()), getString(StringResourceIds.bandwidthWarningMessage), StringResourceIds.dialogButtonLabel, new
                DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        networkBandwidthDialogShowing = false;
                        dialog.dismiss();
                        chooseSurroundLayout(group);
                    }
                }, StringResourceIds.bandwidthSupportLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                networkBandwidthDialogShowing = false;
                dialog.dismiss();
                ApplicationSingleton.openUri(getThemedContext(), Uri.parse("https://support.example/trouble_shooting_6.html"));
            }
        });
    }

    private void showSubwooferNeededDialog()
    {
        subwooferDialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.subwooferNeededTitle, getString(StringResourceIds.subwooferNeededMessage), StringResourceIds.dialogButtonLabel, new DialogInterface
                .OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                subwooferDialogShowing = false;
                dialog.dismiss();
            }
        }, -1, null);
    }

    private void showTvSourceDialog()
    {
        // Reached when the chosen source reports needsTvAsSource; the only button dismisses, so
        // the flow stops here until another source is picked.
        useTvDialogShowing = true;
        SoundbarUtils.showCustomDialog(getActivity(), getString(StringResourceIds.useTvAsSourceTitle), getString(StringResourceIds.useTvAsSourceMessage), StringResourceIds.dialogButtonLabel, new
                DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        useTvDialogShowing = false;
                        dialog.dismiss();
                    }
                }, -1, null);
    }

    /**
     * Shows the confirm button once a speaker is chosen (hides it again for false).
     */
    private void setSelectionMade(boolean selectionMade)
    {
        confirmButton.setVisibility(selectionMade ? View.VISIBLE : View.GONE);
        confirmLayout.setVisibility(selectionMade ? View.VISIBLE : View.GONE);
    }

    private void handleUpdateRequired(DeviceGroup selectedDevice)
    {
        updateDialogShowing = true;

        // Callers pass null when no particular device is meant, and that value goes to
        // getUpdateInfo unchanged. A status of
        // no-longer-supported-but-updatable-through-the-utility offers to launch the separate
        // utility app; every other status gets the generic update dialog whose button leads to
        // openUpdateOrDeviceList.
        if (SpeakerZoneUtils.getUpdateInfo(selectedDevice).equals(UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY))
        {
            updateChecker.showSettingsDialog(new SpeakerDialogs.DialogCallback()
            {
                @Override
                public void onCancel()
                {
                    updateDialogShowing = false;
                }

                @Override
                public void onConfirm()
                {
                    updateDialogShowing = false;
                    openPr5UtilityApp();
                }
            });
        }
        else
        {
            SoundbarUtils.showDialog(getActivity(), StringResourceIds.requiresUpdateText, getString(StringResourceIds.updateRequiredMessage), StringResourceIds.updateLabel,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            updateDialogShowing = false;
                            openUpdateOrDeviceList();
                        }
                    }, -1, null);
        }
    }

    /**
     * Create the items of CONFIRM_SETUP_LIST according to the selected SetupType.
     */
    private ArrayList buildConfirmSetupItems()
    {
        // The source row always comes first, then rows that depend on the setup type. For example
        // SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP yields five rows: source, left
        // surround, right surround, left subwoofer, right subwoofer. A setup type not listed in
        // the switch, including a null-free but unhandled one such as the single-surround types,
        // produces only the source row.
        ArrayList items = new ArrayList<>();                                                                                        // Features items according to setup type
        // Source speaker item for all setup types
        final ListItemConfig titleItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        titleItem.setText(getString(StringResourceIds.sourceLabel));
        // A row whose device slot is still empty keeps only its label and shows no subtext.
        if (setupViewModel.getRearSpeaker() != null)
        {
            titleItem.setSubText(setupViewModel.getRearSpeaker().getSelectedName());
        }
        items.add(titleItem);

        switch (setupViewModel.getSelectedGroup())
        {
            case SOUNDBAR_WITH_SUBWOOFER_SETUP:
                items.addAll(buildSubwooferItems(1));
                break;
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                items.addAll(buildSubwooferItems(2));
                break;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
                items.addAll(buildSurroundItems());
                items.addAll(buildSubwooferItems(1));
                break;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
                items.addAll(buildSurroundItems());
                items.addAll(buildSubwooferItems(2));
                break;
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
                items.addAll(buildSurroundItems());
                // The info row is added only when a source exists and reports no restricted
                // device; tapping it reaches onItemPreview, which opens the proprietary-subwoofer
                // dialog.
                if (setupViewModel.getRearSpeaker() != null && setupViewModel.getRearSpeaker().hasNoRestrictedDevice())
                {
                    items.add(buildInfoButtonItem());
                }
                break;
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
                items.add(buildReceiverItem());
                items.addAll(buildSubwooferItems(1));
                break;
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                items.add(buildReceiverItem());
                items.addAll(buildSubwooferItems(2));
                break;
            case SOUNDBAR_WITH_RECEIVER_SETUP:
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
                items.add(buildReceiverItem());
                if (setupViewModel.getRearSpeaker() != null && setupViewModel.getRearSpeaker().hasNoRestrictedDevice())
                {
                    items.add(buildInfoButtonItem());
                }
                break;
            default:
                break;
        }

        return items;
    }

    private ListItemConfig buildInfoButtonItem()
    {
        // This row type is the one onItemPreview matches to open the proprietary-subwoofer dialog,
        // so changing it would break that tap.
        ListItemConfig infoButtonItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_INFO_BUTTON);
        infoButtonItem.setText(getString(StringResourceIds.subwooferLabel));
        infoButtonItem.setSubText(getString(StringResourceIds.proprietarySubwooferInfo));
        infoButtonItem.setTextColor(false, ContextCompat.getColor(getThemedContext(), StringIds.infoTextColor));
        return infoButtonItem;
    }

    /**
     * Retrieve a list of speaker items for the speaker type.
     */
    private ArrayList buildSpeakerItems(SpeakerType type)
    {
        ArrayList candidates;
        ArrayList items;
        // Maps the role to its candidate source and its reusable row list. Every SpeakerType value
        // has a case, so the default branch returning null is not reached for a non-null role.
        switch (type)
        {
            case LEFT_SURROUND:
                candidates = surroundCandidates;
                items = leftSurroundItems;
                break;
            case RIGHT_SURROUND:
                candidates = surroundCandidates;
                items = rightSurroundItems;
                break;
            case SUBWOOFER:
                candidates = subwooferCandidates;
                items = subwooferItems;
                break;
            case SOURCE:
                candidates = sourceCandidates;
                items = sourceItems;
                break;
            case RECEIVER:
                candidates = receiverCandidates;
                items = receiverItems;
                break;
            default:
                return null;
        }

        // When there are no candidates the role's list is returned as it is, without being
        // cleared; getDummyItems then shows the no-speakers row if that list is empty.
        if (candidates != null && candidates.size() > 0)
        {
            items.clear();
            int index;

            // Source rows are numbered from 1 so the default-selection test below can recognise
            // the first listed source as index 1; other roles start at 0. The index advances only
            // for rows actually added, so three sources listed yield indexes 1, 2 and 3.
            if (type == SpeakerType.SOURCE)
            {
                index = 1;
            }
            else //speaker type is either subwoofer, receiver, or individual surround speakers
            {
                index = 0;
            }
            for (Object candidate : candidates) // loop on each speaker to find out their status
            {
                DeviceGroup speaker = (DeviceGroup) candidate;

                try
                {
                    // Surround and receiver candidates are only listed when the controller accepts them
                    if (type == SpeakerType.LEFT_SURROUND || type == SpeakerType.RIGHT_SURROUND || type == SpeakerType.RECEIVER)
                    {
                        // A surround or receiver candidate the controller does not accept is
                        // skipped before a row is built, so it neither appears nor uses up an
                        // index.
                        if (!speakerController.isAvailableForSetup(speaker))
                        {
                            continue;
                        }
                    }

                    ListItemConfig item;
                    if (type == SpeakerType.SOURCE)
                    {
                        // Sources use a radio-button row because exactly one is picked; other
                        // roles use the audio-cue row, whose preview onItemPreview turns into a
                        // test sound on that speaker.
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_RADIO_BUTTON);
                    }
                    else
                    {
                        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE);
                    }

                    bindSpeakerItem(item, speaker, index, type);
                    items.add(item);

                    if (type == SpeakerType.SOURCE)
                    {
                        // Select the first source by default, or keep the previously selected source
                        if (setupViewModel.getRearSpeaker() == null && index == 1
                                || setupViewModel.getRearSpeaker().getPairedHostId().equals(speaker.getPairedHostId()))
                        {
                            setupViewModel.setSecondarySpeaker(speaker);
                            selectedItem = item;
                            item.setChecked(true);

                            // Same effect as setSelectionMade(true): once a source is preselected,
                            // the confirm bar becomes visible.
                            confirmButton.setVisibility(View.VISIBLE);
                            confirmLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            item.setChecked(false);
                        }
                    }

                    index++;
                }
                catch (DeviceGroup.ControllerException e)
                {
                    // A ControllerException from any call for this candidate is printed and the
                    // candidate is left out; the index is not advanced because the increment sits
                    // after the failing call.
                    e.printStackTrace();
                }

            }
        }

        return items;
    }

    /**
     * Create the receiver item of CONFIRM_SETUP_LIST.
     */
    private ListItemConfig buildReceiverItem()
    {
        // Receiver button
        final ListItemConfig titleItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        // The subtext prefers the secondary speaker and falls back to the primary speaker; when
        // both are null the row shows only its label.
        titleItem.setText(getString(StringResourceIds.receiverLabel));
        if (setupViewModel.getSecondarySpeaker() != null)
        {
            titleItem.setSubText(setupViewModel.getSecondarySpeaker().getSelectedName());
        }
        else if(setupViewModel.getPrimarySpeaker() != null)
        {
            titleItem.setSubText(setupViewModel.getPrimarySpeaker().getSelectedName());
        }

        return titleItem;
    }

    /**
     * One subwoofer yields a single row filled from the speaker slot; two yield a left row from
     * the speaker slot and a right row from the aux speaker. Any other count returns an empty
     * list.
     */
    private ArrayList buildSubwooferItems(int numberOfSubwoofers)
    {
        ArrayList items = new ArrayList<>();

        if (numberOfSubwoofers == 1)
        {
            final ListItemConfig titleItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            titleItem.setText(getString(StringResourceIds.subwooferLabel));
            if (setupViewModel.getSpeakerSlot() != null)
            {
                DeviceGroup subwoofer = setupViewModel.getSpeakerSlot();
                titleItem.setSubText(subwoofer.getSelectedName());
            }
            items.add(titleItem);

        }
        else if (numberOfSubwoofers == 2)
        {
            final ListItemConfig titleLeftItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            titleLeftItem.setText(getString(StringResourceIds.leftSubwooferLabel));
            if (setupViewModel.getSpeakerSlot() != null)
            {
                DeviceGroup subwoofer = setupViewModel.getSpeakerSlot();
                titleLeftItem.setSubText(subwoofer.getSelectedName());
            }
            items.add(titleLeftItem);

            final ListItemConfig titleRightItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            titleRightItem.setText(getString(StringResourceIds.rightSubwooferLabel));
            if (setupViewModel.getAuxSpeaker() != null)
            {
                DeviceGroup rightSub = setupViewModel.getAuxSpeaker();
                titleRightItem.setSubText(rightSub.getSelectedName());
            }
            items.add(titleRightItem);
        }

        return items;
    }

    private ArrayList buildSurroundItems()
    {
        ArrayList items = new ArrayList<>();

        // Left surround is read from the primary speaker slot and right surround from the front
        // speaker slot, matching the slots applySpeakerRole writes for those roles.
        final ListItemConfig leftSpeakerItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        leftSpeakerItem.setText(getString(StringResourceIds.leftSurroundLabel));
        if (setupViewModel.getPrimarySpeaker() != null)
        {
            DeviceGroup leftSurround = setupViewModel.getPrimarySpeaker();
            leftSpeakerItem.setSubText(leftSurround.getSelectedName());
        }
        items.add(leftSpeakerItem);

        final ListItemConfig rightSpeakerItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        rightSpeakerItem.setText(getString(StringResourceIds.rightSurroundLabel));
        if (setupViewModel.getFrontSpeaker() != null)
        {
            DeviceGroup rightSurround = setupViewModel.getFrontSpeaker();
            rightSpeakerItem.setSubText(rightSurround.getSelectedName());
        }
        items.add(rightSpeakerItem);

        return items;

    }

    private void onBottomButtonClicked(ListItemConfig item)
    {
        // Only the SOURCE role does anything here; for the other roles the confirm button has no
        // effect because their rows are assigned directly on tap.
        SpeakerType currentType = getCurrentSpeakerType();

        switch (currentType)
        {
            case SOURCE:
                DeviceGroup selectedSource = setupViewModel.getRearSpeaker();
                // The second argument is true when the source has a restricted device. If an
                // update is needed, an unrestricted source gets the dialog that can continue, a
                // restricted one gets the dismiss-only dialog, and in both cases this method
                // stops.
                if (garrabexApp.needsMcuUpdateWithCheck(selectedSource, !selectedSource.hasNoRestrictedDevice()))
                {
                    if (selectedSource.hasNoRestrictedDevice())
                    {
                        showDeviceDialog(selectedSource, true, SpeakerType.SOURCE, item);
                    }
                    else
                    {
                        showDeviceDialog(selectedSource, false, SpeakerType.SOURCE, item);
                    }
                    return;
                }

                // The clickable flag marks rows that may not be assigned (unsupported,
                // stereo-paired, quiet mode, update required or already holding a role); such a
                // row gets a toast with its key instead of continuing.
                if (selectedItem.isClickable())
                {
                    SoundbarUtils.showToast(getThemedContext(), selectedItem.getKey());
                    return;
                }

                handleSourceDevice(selectedSource);
                break;
            case LEFT_SURROUND:
            case RIGHT_SURROUND:
            case SUBWOOFER:
            case RECEIVER:
            default:
                break;
        }
    }

    private void applySpeakerRole(ListItemConfig item)
    {
        // Stores the tapped row's device in the view-model slot for the current role (left to
        // primary, right to front, subwoofer to speaker slot or aux, receiver to rear), then
        // broadcasts the action for the next step chosen from the setup type.
        SpeakerType currentType = getCurrentSpeakerType();

        SetupType currentGroup = setupViewModel.getSelectedGroup();

        switch (currentType)
        {
            case LEFT_SURROUND:
                DeviceGroup leftSpeaker = (DeviceGroup) item.getPayload();
                setupViewModel.setPrimarySpeaker(leftSpeaker);
                // Two-surround setup types go on to the right-surround picker, single-surround
                // types with subwoofers go to the subwoofer picker, and single-surround-only types
                // go straight to confirmation. Setup types outside these lists broadcast nothing,
                // so the flow stays on this screen.
                if (currentGroup == SetupType.SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP || currentGroup ==
                        SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP || currentGroup ==
                        SetupType.LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES ||
                        currentGroup == SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP)
                {
                    Intent rightSurroundIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_right_surround");
                    broadcastManager.sendBroadcast(rightSurroundIntent);
                }
                else if (currentGroup == SetupType.SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP ||
                        currentGroup == SetupType.SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP)
                {
                    Intent subwooferIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
                    broadcastManager.sendBroadcast(subwooferIntent);
                }
                else if (currentGroup == SetupType.SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP || currentGroup == SetupType
                        .LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND)
                {
                    Intent confirmIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
                    broadcastManager.sendBroadcast(confirmIntent);
                }
                break;
            case RIGHT_SURROUND:
                DeviceGroup rightSpeaker = (DeviceGroup) item.getPayload();
                setupViewModel.setFrontSpeaker(rightSpeaker);
                // After the right surround, plain two-surround types confirm at once, while
                // surround-with-subwoofer types check how many subwoofer candidates exist.
                if (currentGroup == SetupType.SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP || currentGroup ==
                        SetupType.LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES)
                {
                    Intent confirmSetupIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
                    broadcastManager.sendBroadcast(confirmSetupIntent);
                }
                else if (currentGroup == SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP || currentGroup ==
                        SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP)
                {
                    // With exactly one subwoofer candidate it is assigned automatically and
                    // confirmation follows, unless that device needs an update, in which case the
                    // picker is opened so its update state is shown. For example, one candidate
                    // without a pending update becomes the speaker slot and the confirm-setup
                    // action is sent; two or more candidates always open the picker.
                    ArrayList speakerCandidateList = (ArrayList) setupViewModel.getFrontChannelLiveData().getValue();
                    if (speakerCandidateList.size() == 1)
                    {
                        final ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();
                        if (applicationSingleton.needsMcuUpdateWithCheck((DeviceGroup) speakerCandidateList.get(0),true))
                        {
                            Intent subwooferIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
                            broadcastManager.sendBroadcast(subwooferIntent);
                        }
                        else
                        {
                            setupViewModel.setSpeakerSlot((DeviceGroup) speakerCandidateList.get(0));
                            Intent confirmSetupIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
                            broadcastManager.sendBroadcast(confirmSetupIntent);
                        }
                    }
                    else
                    {
                        Intent subwooferIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
                        broadcastManager.sendBroadcast(subwooferIntent);
                    }
                }
                break;
            case SUBWOOFER:
                // selectedIndex decides between the single-subwoofer flow (1) and the two-step
                // dual flow (2); any other value assigns nothing and sends no broadcast.
                if (setupViewModel.getSelectedIndex() == 1)
                {
                    setupViewModel.setSpeakerSlot((DeviceGroup) item.getPayload());
                    // When no setup type has been chosen yet it is set from the subwoofer count,
                    // so the confirm summary later has a type to build its rows from.
                    if (setupViewModel.getSelectedGroup() == null)
                    {
                        setupViewModel.setSelectedGroup(SetupType.SOUNDBAR_WITH_SUBWOOFER_SETUP);
                    }

                    Intent confirmSetupIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
                    broadcastManager.sendBroadcast(confirmSetupIntent);
                }
                else if (setupViewModel.getSelectedIndex() == 2)
                {
                    if (setupViewModel.getSelectedGroup() == null)
                    {
                        setupViewModel.setSelectedGroup(SetupType.SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP);
                    }

                    // In the dual flow the first pick fills the speaker slot and reopens the
                    // subwoofer picker; the second pick, seen because the slot is already filled,
                    // goes to the aux slot as the right subwoofer and confirms. applyDeviceLabel
                    // marks the first pick on the second screen so it is not chosen twice.
                    if (setupViewModel.getSpeakerSlot() == null)
                    {
                        setupViewModel.setSpeakerSlot((DeviceGroup) item.getPayload());
                        Intent selectTwoSubwoofersIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
                        broadcastManager.sendBroadcast(selectTwoSubwoofersIntent);
                    }
                    else
                    {
                        setupViewModel.setAuxSpeaker((DeviceGroup) item.getPayload());            // Right sub

                        Intent confirmSetupIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
                        broadcastManager.sendBroadcast(confirmSetupIntent);
                    }
                }
                break;
            case RECEIVER:
                // The receiver goes into the rear speaker slot. Receiver-with-subwoofer types then
                // apply the same single-candidate auto-assignment as the right-surround path;
                // every other type confirms immediately.
                DeviceGroup receiver = (DeviceGroup) item.getPayload();
                setupViewModel.setRearSpeaker(receiver);
                if (setupViewModel.getSelectedGroup() == SetupType.SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP || setupViewModel.getSelectedGroup() == SetupType.SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP)
                {
                    ArrayList speakerCandidateList = (ArrayList) setupViewModel.getFrontChannelLiveData().getValue();
                    if (speakerCandidateList.size() == 1)
                    {
                        final ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();
                        if (applicationSingleton.needsMcuUpdateWithCheck((DeviceGroup) speakerCandidateList.get(0),true))
                        {
                            Intent subwooferIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
                            broadcastManager.sendBroadcast(subwooferIntent);
                        }
                        else
                        {
                            setupViewModel.setSpeakerSlot((DeviceGroup) speakerCandidateList.get(0));
                            Intent confirmSetupIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
                            broadcastManager.sendBroadcast(confirmSetupIntent);
                        }
                    }
                    else
                    {
                        Intent subwooferIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
                        broadcastManager.sendBroadcast(subwooferIntent);
                    }
                }
                else
                {
                    Intent confirmSetupIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
                    broadcastManager.sendBroadcast(confirmSetupIntent);
                }
                break;
            default:
                break;
        }
    }

    private void handleDeviceConnection(DeviceGroup selectedDevice)
    {
        // Warn about the bandwidth when the device is on a 2.4 GHz network
        NetworkType networkType = (NetworkType) ((Map.Entry) selectedDevice.getSettingsMap().entrySet().iterator().next()).getValue();
        if (networkType == NetworkType.WIRELESS_2_4_G)
        {
            showBandwidthDialog(selectedDevice);
        }
        else
        {
            chooseSurroundLayout(selectedDevice);
        }
    }

    private void handleSourceDevice(DeviceGroup selectedDevice)
    {
        // A null device does nothing. The checks run in a fixed order: TV-as-source requirement
        // first, then whether the controller has enough devices, and only then the network check
        // in handleDeviceConnection.
        if (selectedDevice != null)
        {
            if (selectedDevice.needsTvAsSource())
            {
                showTvSourceDialog();
            }
            else
            {
                if (speakerController.hasEnoughDevices())
                {
                    handleDeviceConnection(selectedDevice);
                }
                else
                {
                    showMoreDeviceNeededDialog();
                }
            }
        }
    }

    private void chooseSurroundLayout(DeviceGroup selectedDevice)
    {
        // Unrestricted sources open the surround/subwoofer layout picker with the surround
        // selection enabled. Sources that require a subwoofer open the subwoofer-only layout when
        // at least one subwoofer exists and otherwise show the subwoofer-needed dialog; all others
        // open the layout picker without the extra flag.
        if (selectedDevice.hasNoRestrictedDevice())
        {
            final Intent surroundLayoutIntent = new Intent("com.solrovia.garrabex.alleren.action.select_surround_subwoofer_layout");
            final Bundle bundle = new Bundle();
            bundle.putBoolean("displaySurroundSelection", true);
            surroundLayoutIntent.putExtras(bundle);
            broadcastManager.sendBroadcast(surroundLayoutIntent);
        }
        else if(selectedDevice.requiresSubwoofer())
        {
            ArrayList subwoofers = speakerController.getSubwoofers();
            if (subwoofers != null && subwoofers.size() > 0)
            {
                Intent subwooferLayoutIntent = new Intent("com.solrovia.garrabex.alleren.action.select_subwoofer_layout_mode_six");
                broadcastManager.sendBroadcast(subwooferLayoutIntent);
            }
            else
            {
                showSubwooferNeededDialog();
            }
        }
        else
        {
            final Intent subwooferLayoutIntent = new Intent("com.solrovia.garrabex.alleren.action.select_surround_subwoofer_layout");
            broadcastManager.sendBroadcast(subwooferLayoutIntent);
        }
    }

    private void openUpdateOrDeviceList()
    {
        // With an update available it routes to the software update screen, but when the app is
        // configured to use expansion files and they are not present it shows the expansion dialog
        // instead and stops. Without an update it pops the back stack to the tag given in the
        // broadcast extra.
        if (speakerController.isUpdateAvailable())
        {
            boolean bIsUsingExpansionFile = getResources().getBoolean(MiscIds.useExpansionFile);
            new StringBuilder().append("bIsUsingExpansionFile: ").append(bIsUsingExpansionFile);

            if (bIsUsingExpansionFile)
            {
                // Only checked when the resource flag enables expansion files; a missing delivery
                // blocks the update screen.
                boolean expansionFilesDelivered = ExpansionFileVerifier.verifyExpansions(getActivity());
                new StringBuilder().append("expansionFilesDelivered: ").append(expansionFilesDelivered);

                if (!expansionFilesDelivered)
                {
                    showExpansionDialog();
                    return;
                }
            }

            // Direct to Update Software screen
            Intent installIntent = new Intent();
            installIntent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
            broadcastManager.sendBroadcast(installIntent);
        }
        else
        {
            // Return to ModuleFragment
            final Intent i = new Intent();
            i.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
            i.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
            // The broadcast manager is assigned in onAttach, so it is null only before attachment;
            // this branch skips sending in that case.
            if (broadcastManager != null)
            {
                broadcastManager.sendBroadcast(i);
            }
        }
    }

    /**
     * The header image is set only for a non-zero resource, so the default 0 leaves the layout's
     * own image. The singletons are fetched before observeViewModel because the observers rebuild
     * rows through code that uses speakerController and garrabexApp.
     */
    private void initializeState()
    {
        // Set up the list mode UI
        if (getHeaderImageResource() != 0)
        {
            headerIcon.setImageResource(getHeaderImageResource());
        }
        headerText.setText(getHeaderText());

        speakerController = GarraBexController.getInstance();
        updateManager = UpdateManager.getInstance();
        garrabexApp = ApplicationSingleton.getInstance();

        observeViewModel();
    }

    private void applyDeviceLabel(SpeakerType currentType, DeviceGroup speaker, ListItemConfig item, Resources res)
    {
        // The switch uses getCurrentSpeakerType while the source test uses the currentType
        // argument; when called from bindSpeakerItem through
        // buildSpeakerItems(getCurrentSpeakerType()) both are the same role.
        SpeakerType currSpeakerType = getCurrentSpeakerType();
        String deviceState = "";

        // For every role except source, the device already chosen as source gets the
        // source-assigned label.
        if(currentType != SpeakerType.SOURCE )
        {
            if(setupViewModel.getRearSpeaker() != null && setupViewModel.getRearSpeaker().equals(speaker))
            {
                deviceState = res.getString(StringResourceIds.sourceAssignedLabel);
            }
        }


        switch (currSpeakerType)
        {

            // In the subwoofer picker the checks run left surround, right surround, receiver, and
            // the first match wins through break, replacing any source label. The last check
            // labels the first subwoofer only during the dual flow (selectedIndex 2), so it cannot
            // be picked again as the right one.
            case SUBWOOFER:
                if (setupViewModel.getPrimarySpeaker() != null && setupViewModel.getPrimarySpeaker().equals(speaker))
                {
                    deviceState = res.getString(StringResourceIds.leftSurroundAssignedLabel);
                    break;

                }
                if (setupViewModel.getFrontSpeaker() != null && setupViewModel.getFrontSpeaker().equals(speaker))
                {
                    deviceState = res.getString(StringResourceIds.rightSurroundAssignedLabel);
                    break;
                }
                if (setupViewModel.getSecondarySpeaker() != null && setupViewModel.getSecondarySpeaker().equals(speaker))
                {
                    deviceState = res.getString(StringResourceIds.receiverAssignedLabel);
                    break;
                }

                if (setupViewModel.getSpeakerSlot() != null && speaker.equals(setupViewModel.getSpeakerSlot()) && setupViewModel.getSelectedIndex() == 2)
                {
                    deviceState = res.getString(StringResourceIds.subwooferAssignedLabel);
                }
                break;
            // In the right-surround picker, the speaker already chosen as left surround is
            // labelled.
            case RIGHT_SURROUND:
                if (setupViewModel.getPrimarySpeaker() != null && setupViewModel.getPrimarySpeaker().equals(speaker))
                {
                    deviceState = res.getString(StringResourceIds.leftSurroundAssignedLabel);
                    break;
                }
                break;
            default:
                break;
        }

        // Label speakers that already have a role
        if (!deviceState.isEmpty())
        {
            item.setText(speaker.getSelectedName());
            item.setSubText(deviceState);
            item.setClickable(true);
        }

    }

    private boolean isUnsupportedSpeaker(SpeakerLayout speakerLayout)
    {
        boolean isSupportedSpeaker = false;

        try
        {
            isSupportedSpeaker = speakerController.isSupported(speakerLayout);
        }
        catch (DeviceGroup.ControllerException e)
        {
            // Treated as unsupported when the check fails
        }

        // Return the inverse because we want to know if a speaker is unsupported
        return !isSupportedSpeaker;
    }

    @Override
    protected ApplicationSingleton.PaddingSide getCheckMode()
    {
        return ApplicationSingleton.PaddingSide.LEFT;
    }

    @Override
    protected CharSequence getSubtitle()
    {
        return getString(StringResourceIds.speakerListSubtitle);
    }

    @Override
    protected int getLayoutId2()
    {
        return ResourceIdsSetOne.speakerListLayout;
    }

    /**
     * Key under which the base class stores this list's data; it is fixed, so subclasses that do
     * not override it share the same key.
     */
    @Override
    protected String getDataKey()
    {
        return "AbsAlleRenSpeakerListFragment";
    }

    /**
     * Hook for subclasses; 0 means no header image, which initializeState treats as leaving the
     * header view untouched.
     */
    protected int getHeaderImageResource()
    {
        return 0;
    }

    protected String getHeaderText()
    {
        return "";
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater)
    {
        return super.getEmptyView2(inflater);
    }

    @Override
    protected int getThemeResId()
    {
        return ResourceIdsSetSeven.speakerListTheme;
    }

    /**
     * Hook for subclasses; the role returned here drives the row building, the label rules, the
     * tap handling and the view-model slot that receives the choice.
     */
    protected SpeakerType getCurrentSpeakerType()
    {
        return SpeakerType.LEFT_SURROUND;
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    /**
     * Handler for the confirm button. It proceeds only when no update session is pending without a
     * specific device; otherwise it opens the update-required flow with no device.
     */
    private void onCheckUpdateClicked(View v)
    {
        if (updateManager.getUpdateSession(null) == UpdateAvailability.NO_UPDATE)
        {
            // The list's selected row is forwarded, but the SOURCE path of onBottomButtonClicked
            // works from the view model and the selectedItem field, using this argument only when
            // it passes it to showDeviceDialog.
            ListItemConfig selectedItem = (ListItemConfig) getListView().getSelectedItem();
            onBottomButtonClicked(selectedItem);
        }
        else
        {
            handleUpdateRequired(null);
        }
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Both helpers are created here, before createContentView runs, because the view setup,
        // the dialogs and the tap handlers rely on them.
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        speakerDisplayHelper = new SpeakerStatusResolver(context);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = super.createContentView(context, container, savedInstanceState);

        // Initialize the views
        final ListView listView = getListView();
        // Removing the divider lets the row layouts draw their own spacing.
        listView.setDivider(null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(ResourceIdsSetOne.speakerListHeader, null);
        // The header is added as a non-selectable row, so it never reaches onListItemClick, but it
        // still occupies position 0 in the list's positions.
        listView.addHeaderView(headerView, null, false);
        headerIcon = (ImageView) headerView.findViewById(ViewIds.headerImage);
        headerText = (TextView) headerView.findViewById(ViewIds.headerText);

        updateChecker = new SpeakerDialogs(getContext());

        confirmButton = (TextView) contentView.findViewById(ViewIds.confirmButton);
        confirmLayout = (RelativeLayout) contentView.findViewById(ViewIds.confirmLayout);
        confirmButton.setText(getString(StringResourceIds.confirmLabel));
        // In speaker-list mode the confirm bar starts hidden and appears once a selection is made;
        // in confirm mode it stays visible from the start.
        if (getListMode() != SetupListMode.CONFIRM_SETUP_LIST)
        {
            confirmButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.GONE);
        }
        confirmButton.setOnClickListener(v -> onCheckUpdateClicked(v));

        // This must run after the header views are looked up, because it writes to them. It also
        // calls observeViewModel, which dereferences setupViewModel; that field is assigned only
        // in onCreate, and only when getActivity() is non-null.
        initializeState();

        // At most one dialog is reopened, in the order of this else-if chain; the bandwidth dialog
        // is rebuilt around the current rear speaker.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getBoolean("isSubwooferNeededDialogShowing", false))
            {
                showSubwooferNeededDialog();
            }
            else if (savedInstanceState.getBoolean("isUpdateDialogShowing", false))
            {
                handleUpdateRequired(null);
            }
            else if (savedInstanceState.getBoolean("isMoreDeviceNeededDialogShowing", false))
            {
                showMoreDeviceNeededDialog();
            }
            else if (savedInstanceState.getBoolean("isUseTvAsSourceDialogShowing", false))
            {
                showTvSourceDialog();
            }
            else if (savedInstanceState.getBoolean("isProprietarySubDialogShowing", false))
            {
                showProprietarySubDialog();
            }
            else if (savedInstanceState.getBoolean("isNetworkBandwidthDialogShowing", false))
            {
                showBandwidthDialog(setupViewModel.getRearSpeaker());
            }
        }

        return contentView;
    }

    @Override
    protected void saveResultSet(Bundle outsaved, String resultKey)
    {
        // The keys written here must match those read in createContentView for the dialog restore
        // to work.
        super.saveResultSet(outsaved, resultKey);
        outsaved.putBoolean("isUpdateDialogShowing", updateDialogShowing);
        outsaved.putBoolean("isSubwooferNeededDialogShowing", subwooferDialogShowing);
        outsaved.putBoolean("isMoreDeviceNeededDialogShowing", moreDeviceDialogShowing);
        outsaved.putBoolean("isUseTvAsSourceDialogShowing", useTvDialogShowing);
        outsaved.putBoolean("isProprietarySubDialogShowing", proprietarySubDialogShowing);

        // Derived from the dialog itself rather than from a flag, because showDeviceDialog keeps
        // no separate visibility flag.
        boolean isMCUUpdateDialogShowing = (activeDialog != null && activeDialog.isShowing());
        outsaved.putBoolean("isMCUUpdateDialogShowing", isMCUUpdateDialogShowing);
        outsaved.putBoolean("isNetworkBandwidthDialogShowing", networkBandwidthDialogShowing);
    }

    @Override
    protected List getDummyItems()
    {
        ArrayList items;
        // In speaker-list mode an empty result is replaced by a single non-selectable no-speakers
        // row held in a fresh list, so the placeholder never enters the role's reusable list;
        // onListItemClick ignores it because it is not selectable.
        if (getListMode() == SetupListMode.SPEAKER_LIST)
        {
            items = buildSpeakerItems(getCurrentSpeakerType());
            if (items.size() == 0)
            {
                final ListItemConfig speakerItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
                speakerItem.setText(getString(StringResourceIds.noSpeakersFound));
                speakerItem.setSelectable(false);
                items = new ArrayList<>();
                items.add(speakerItem);
            }
        }
        else
        {
            items = buildConfirmSetupItems();
        }

        return items;
    }

    protected SetupListMode getListMode()
    {
        return SetupListMode.SPEAKER_LIST;
    }

    @Override
    protected void onListItemClick(AdapterView listView, View view, int position, long id, ListItemConfig selectedItem)
    {
        // Rows in the confirm summary are informational only, so taps are dropped.
        if (getListMode() == SetupListMode.CONFIRM_SETUP_LIST)
        {
            return;
        }
        if (selectedItem.isSelectable())
        {
            DeviceGroup speaker = (DeviceGroup) selectedItem.getPayload();
            // A source tap only records the row and shows the confirm bar; the source is acted on
            // later through the confirm button.
            if (getCurrentSpeakerType() == SpeakerType.SOURCE)
            {
                this.selectedItem = selectedItem;
                confirmButton.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // When the chosen source has no restricted device and this speaker needs an MCU
                // update, the continuable update dialog is shown, and its confirmation assigns the
                // role through applySpeakerRole.
                if (setupViewModel.getRearSpeaker() != null)
                {
                    if (setupViewModel.getRearSpeaker().hasNoRestrictedDevice() && garrabexApp.needsMcuUpdate(speaker))
                    {
                        showDeviceDialog(speaker, true, getCurrentSpeakerType(), selectedItem);
                        return;
                    }
                }

                // For a blocked row, an update that must be done gives the dismiss-only dialog, a
                // pending update session starts the update-required flow, and any other reason
                // shows a toast with the row's key; the tap never assigns the role.
                if (selectedItem.isClickable())
                {
                    if (garrabexApp.needsMcuUpdateWithCheck(speaker, true))
                    {
                        showDeviceDialog(speaker, false, getCurrentSpeakerType(), selectedItem);
                    }
                    else if (updateManager.getUpdateSession(speaker) != UpdateAvailability.NO_UPDATE)
                    {
                        handleUpdateRequired(speaker);
                    }
                    else
                    {
                        SoundbarUtils.showToast(getThemedContext(), selectedItem.getKey());
                    }
                    return;
                }
            }
        }
        else
        {
            return;
        }

        // Only rows that passed the checks above reach this point: a source row is recorded in the
        // view model and marked checked, while any other role is assigned at once through
        // applySpeakerRole.
        if (getCurrentSpeakerType() == SpeakerType.SOURCE)
        {
            DeviceGroup selectedDevice = (DeviceGroup) selectedItem.getPayload();

            new StringBuilder().append("Device Supports Mode 1 : ").append(selectedDevice.supportsMode1());
            new StringBuilder().append("Device Supports Mode 2 : ").append(selectedDevice.supportsMode2());
            new StringBuilder().append("Device Supports Mode 3 : ").append(selectedDevice.supportsMode3());
            new StringBuilder().append("Device Supports Mode 4 : ").append(selectedDevice.supportsMode4());
            new StringBuilder().append("Device Supports Mode 5 : ").append(selectedDevice.supportsMode5());
            new StringBuilder().append("Device Supports Mode 6 : ").append(selectedDevice.supportsMode6());
            setupViewModel.setSecondarySpeaker(selectedDevice);

            selectedItem.setChecked(true);
            refreshItems();
            setSelectionMade(true);
            getListView().smoothScrollToPosition(listView.getCount());              // Scrolls list to the bottom
        }
        else
        {
            applySpeakerRole(selectedItem);
        }
    }

    @Override
    protected boolean onItemPreview(ListItemConfig item, int position)
    {
        // Info-button rows open the proprietary-subwoofer dialog, the bottom-button row goes
        // through the same update gate as the confirm button, and any other row plays an audio cue
        // on its speaker when the controller allows it. Returning true in every case reports the
        // preview as handled.
        if (item.getItemType() == ListItemType.LIST_ITEM_TEXT_SUBTEXT_INFO_BUTTON)
        {
            showProprietarySubDialog();
        }
        else if (item.getItemType() == ListItemType.LIST_ITEM_BOTTOM_BUTTON)
        {
            if (updateManager.getUpdateSession(null) == UpdateAvailability.NO_UPDATE)
            {
                onBottomButtonClicked(item);
            }
            else
            {
                handleUpdateRequired(null);
            }
        }
        else
        {
            DeviceGroup speaker = (DeviceGroup) item.getPayload();
            if (speaker != null)
            {
                if (speakerController.canPlayAudioCue(speaker))
                {
                    AudioCueTask cueTask = new AudioCueTask("AbsAlleRenSpeakerListFragment", speakerController);
                    // The cue task gets the shared controller and a one-element array holding the
                    // previewed speaker.
                    cueTask.execute(new DeviceGroup[]{speaker});
                }
            }
        }
        return true;
    }

    private void showExpansionDialog()
    {
        // Its only button clears the local flag and pops the back stack to the tag given in the
        // broadcast extra, so the user leaves the update path when the expansion files are
        // missing.
        final Context context = getActivity();
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setIcon(ResourceIds.expansionDialogIcon);
        builder.setTitle(StringResourceIds.expansionFileTitle);
        builder.setMessage(StringResourceIds.expansionFileMessage);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ApplicationSingleton.getInstance().setLocalFlag(false);

                // Return to ModuleFragment
                final Intent i = new Intent();
                i.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                i.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
                broadcastManager.sendBroadcast(i);
            }
        });
        builder.show();
    }

    private void openPr5UtilityApp()
    {
        // Starts the external utility app by its package name; handleUpdateRequired reaches this
        // when the device can only be updated there.
        ApplicationSingleton.launchExternalApp(getContext(), "com.solrovia.pr5utility");
    }

    private void observeViewModel()
    {
        // Observers are removed first because each createContentView calls this again; observing
        // with the same owner and a new lambda would otherwise add another observer and refresh
        // the list once more for every extra observer.
        setupViewModel.getPairableLiveData().removeObservers(this);
        setupViewModel.getFrontChannelLiveData().removeObservers(this);
        setupViewModel.getRearChannelLiveData().removeObservers(this);
        setupViewModel.getAllSpeakersLiveData().removeObservers(this);
        setupViewModel.getSelectionLiveData().removeObservers(this);

        // Pairable speakers feed the surround candidates, front-channel devices the subwoofers,
        // rear-channel devices the sources and the full speaker list the receivers.
        setupViewModel.getPairableLiveData().observe(this, objects ->
        {
            updateSurroundCandidates((ArrayList) objects);
        });

        setupViewModel.getFrontChannelLiveData().observe(this, objects ->
        {
            updateSubwooferCandidates((ArrayList) objects);
        });

        setupViewModel.getRearChannelLiveData().observe(this, objects ->
        {
            updateSourceCandidates((ArrayList) objects);
        });

        setupViewModel.getAllSpeakersLiveData().observe(this, objects ->
        {
            updateReceiverCandidates((ArrayList) objects);
        });

        setupViewModel.getSelectionLiveData().observe(this, speakerSetup ->
        {
            onSpeakerDevicesChanged((SetupState) speakerSetup);
        });
    }

    private void updateSurroundCandidates(ArrayList<DeviceGroup> allSpeakers)
    {
        // Surround and source candidates are always replaced and the list refreshed, even when the
        // new list equals the old one.
        surroundCandidates.clear();
        surroundCandidates.addAll(allSpeakers);

        refreshItems();
    }

    private void updateSubwooferCandidates(ArrayList<DeviceGroup> subwoofers)
    {
        // Subwoofer candidates are replaced only when the count changes, so swapping two devices
        // for two others causes no refresh; the receiver list below follows the same rule.
        if (subwoofers.size() != subwooferCandidates.size())
        {
            subwooferCandidates.clear();
            subwooferCandidates.addAll(subwoofers);
            refreshItems();
        }

    }

    private void updateSourceCandidates(ArrayList<DeviceGroup> sources)
    {
        sourceCandidates.clear();
        sourceCandidates.addAll(sources);

        refreshItems();
    }

    private void updateReceiverCandidates(ArrayList<DeviceGroup> receivers)
    {
        if (receivers.size() != receiverCandidates.size())
        {
            receiverCandidates.clear();
            receiverCandidates.addAll(receivers);

            refreshItems();
        }
    }

    private void onSpeakerDevicesChanged(SetupState selectionSetup)
    {
        getListMode();
    }

    protected void refreshItems()
    {
        // The built list is copied because buildSpeakerItems returns the role's reusable list,
        // which is cleared and refilled on the next build; the adapter gets its own copy instead.
        setItems2((getListMode() == SetupListMode.SPEAKER_LIST) ? new ArrayList<>(buildSpeakerItems(getCurrentSpeakerType())) : new ArrayList<>(buildConfirmSetupItems()));
    }

    private void bindSpeakerItem(final ListItemConfig item, final DeviceGroup device, int index, final SpeakerType speakerType)
    {
        // These holders are passed to getSpeakerDrawable and read back afterwards, acting as extra
        // return values for charging, wireless, quiet-mode and status text.
        AtomicBoolean isCharging = new AtomicBoolean(false);
        AtomicBoolean isWireless = new AtomicBoolean(false);
        AtomicBoolean showQuietMode = new AtomicBoolean(false);
        AtomicBoolean isQuietModeEnabled = new AtomicBoolean(false);
        final StringBuilder statusText = new StringBuilder();

        Resources res = garrabexApp.getAppContext().getResources();

        int feature = SpeakerStatusResolver.speakerTypeIdsView.get(0);

        String speakerName = device.getSelectedName();
        item.setPayload(device);
        speakerDisplayHelper.getSpeakerDrawable(device, feature, isCharging, isWireless, statusText, showQuietMode, isQuietModeEnabled);

        // Later steps can overwrite the subtext: unsupported or stereo-paired text first, then the
        // status text for quiet mode or wireless, then update text, and last the role label from
        // applyDeviceLabel. An unsupported speaker that is also wireless therefore shows the
        // status text but stays blocked.
        if (device instanceof SpeakerLayout && isUnsupportedSpeaker((SpeakerLayout) device))
        {
            item.setClickable(true);
            item.setSubText(getString(StringResourceIds.unsupportedSpeakerText));
        }
        else if (device.getMode().equals(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES))
        {
            item.setClickable(true);
            // All periods are stripped from the stereo-paired text before it is shown as the
            // subtext.
            item.setSubText(getString(StringResourceIds.stereoPairedText).replace(".", ""));
        }
        else
        {
            // Otherwise the row is blocked only when quiet mode is being shown.
            item.setClickable(showQuietMode.get());
        }

        if (showQuietMode.get() || isWireless.get())
        {
            item.setSubText(statusText.toString());
        }

        // MCU update status label
        if ((speakerType == SpeakerType.SOURCE && device.hasNoRestrictedDevice())
                || (speakerType != SpeakerType.SOURCE && setupViewModel.getRearSpeaker() != null && setupViewModel.getRearSpeaker().hasNoRestrictedDevice()))
        {
            if (garrabexApp.needsMcuUpdate(device))
            {
                item.setSubText(getString(StringResourceIds.mcuUpdateAvailableText));
            }
        }
        else
        {
            if (garrabexApp.needsMcuUpdateWithCheck(device,true))
            {
                item.setSubText(getString(StringResourceIds.requiresUpdateText));
                item.setClickable(true);
            }
        }

        item.setText(speakerName);
        // The row text is black, taken from the app context's resources rather than the themed
        // context.
        item.setTextColor(false, res.getColor(android.R.color.black));
        item.setShowIcon(true);
        applyDeviceLabel(speakerType, device, item, res);


        // Apply icon
        final int iconColorId;
        // The tint is chosen after applyDeviceLabel so that rows blocked by an existing role
        // assignment also get the inactive color; selectable rows get the active color.
        if (!item.isClickable())
        {
            iconColorId = StringIds.activeIconColor;
        }
        else
        {
            iconColorId = StringIds.inactiveIconColor;
        }

        Drawable iconDrawable = ResourcesCompat.getDrawable(getResources(), ResourceIds.speakerIcon, getThemedContext().getTheme());
        item.setIcon(SpeakerViewUtils.tintDrawable(iconDrawable, ContextCompat.getColor(getThemedContext(), iconColorId)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view model is fetched only while attached to an activity; using the activity as
        // scope gives every setup step the same instance.
        if(getActivity() != null)
        {
            setupViewModel = androidx.lifecycle.ViewModelProviders.of(getActivity()).get(SpeakerSelectionViewModel.class);
        }

    }

    private void showProprietarySubDialog()
    {
        // Opened from the info-button row or on restore; its single button clears the flag and
        // dismisses, with no effect on the selection.
        proprietarySubDialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.subwooferLabel, getString(StringResourceIds.proprietarySubwooferMessage), StringResourceIds.dialogButtonLabel, new DialogInterface
                .OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                proprietarySubDialogShowing = false;
                dialog.dismiss();
            }
        }, -1, null);
    }
}
