/*
 * Shows why disbanding a home theater failed and lets the user recover. The arguments supply the
 * disband view model and one of three DisbandingError values, and each row builder switches on
 * that error to pick its text. headerDismissed and speakerRowDismissed are shared state that
 * decides which of the header, speaker and status rows getDummyItems returns. Retry either hides
 * the first two rows and waits 90 seconds under a blocking progress dialog before re-checking the
 * devices, or goes straight to restartAlleRen, which hands the view model back through a local
 * broadcast. onAttach must run before any re-check or restart, since it captures the controller
 * and broadcaster they use.
 */
package app.alleren.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.alleren.setup2.AlleRenSetupDisbandViewModel;
import app.setup3.SetupOptions;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui3.SoundbarUtils;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment presents a row with Title and subtext, where title is speaker being disbanded.
 * subtext is the error type which would either be very general (app encountered error)
 * or specific (which speakers are missing).
 */

public class AlleRenSetupDisbandFragment extends BaseStaticListFragment
{
    /**
     * Built on the first showProgressDialog call and reused on later retries; closed when the
     * countdown ends or the fragment is destroyed.
     */
    private ProgressDialog progressDialog;

    // The 90-second wait started by retry; cancelled at destroy.
    private CountDownTimer countdownTimer;

    /**
     * retry sets both flags for the two countdown errors, so only the status row shows while
     * waiting; the failure dialog's Retry button clears them again.
     */
    private boolean speakerRowDismissed;
    private boolean headerDismissed;

    /**
     * Read from the arguments in createContentView. Every row builder, retry and onTimerFinished
     * switch on it, and a switch on a null enum throws NullPointerException, so it must be set
     * before any of them runs.
     */
    private SetupOptions.DisbandingError errorType;

    //retry button
    private Button retryButton;

    // Delivers the restart intent
    private androidx.localbroadcastmanager.content.LocalBroadcastManager navigator;

    /**
     * Also read from the arguments; it carries the device being disbanded, the rear master list
     * and the skip list, and restartAlleRen passes it on whole.
     */
    private AlleRenSetupDisbandViewModel disbandViewModel;

    /**
     * Gives the discovered devices for the missing-speaker text and the online devices for the
     * checks after the countdown.
     */
    private GarraBexController theaterController;

    @Override
    protected String getDataKey()
    {
        return AlleRenSetupDisbandFragment.class.getSimpleName();
    }

    @Override
    protected int getLayoutId2()
    {
        return ResourceIdsSetOne.fragment_home_theater_disband;
    }

    @Override
    protected int getThemeResId()
    {
        return ResourceIdsSetSeven.theme_home_theater_list;
    }

    @Override
    protected int getTitleColor()
    {
        return StringIds.home_theater_setup;
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp()
    {
        return true;
    }

    @Override
    protected CharSequence getSubtitle()
    {
        return getString(StringResourceIds.disband_title);
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState)
    {
        // The base view is built first so the retry button can be found in it and the list view
        // can be configured.
        View v = super.createContentView(context, parent, savedInstanceState);

        if (getArguments() != null)
        {
            // Both values come only from the arguments, and the view model uses the same key name
            // that restartAlleRen later puts it back under.
            disbandViewModel = (AlleRenSetupDisbandViewModel)getArguments().getSerializable("alleRenSetupDisbandViewModel");
            errorType = (SetupOptions.DisbandingError)getArguments().getSerializable("alleRenSetupDisbandingErrorEnum");
        }

        retryButton = v.findViewById(ViewIds.retry_button);
        // A null divider draws no line between the rows.
        getListView().setDivider(null);
        retryButton.setOnClickListener(this::onRetryClick);

        return v;
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        // Both are captured on attach; later, buildMissingSpeakersText and restartAlleRen use
        // them.
        theaterController = GarraBexController.getInstance();
        navigator = getLocalBroadcastManager();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The wait ends with the screen, so onFinish never runs on a detached fragment.
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
        }
        if (progressDialog != null)
        {
            // A dialog still showing when the fragment is destroyed is closed along with the
            // screen.
            progressDialog.dismiss();
        }
    }

    /**
     * The rows are text only, so a row click does nothing and the retry button is the screen's
     * only action.
     */
    @Override
    protected void onListItemClick(AdapterView adapter, View v, int position, long id, ListItemConfig config)
    {
    }

    @Override
    protected List getDummyItems()
    {
        // Rows always come in header, speaker, status order. With both flags set only the status
        // row is returned, and the status row is never dropped.
        final List list = new ArrayList<>();

        if (!headerDismissed)
        {
            list.add(createHeaderItem());
        }

        if (!speakerRowDismissed)
        {
            list.add(createSpeakerItem());
        }

        list.add(createStatusItem());

        return list;
    }

    private ListItemConfig createHeaderItem()
    {
        final ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        config.setHidden(true);

        // SETUP_DISBANDING_FAILURE and MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING share the
        // failure header; only a timeout gets its own header.
        switch (errorType)
        {
            case SETUP_DISBANDING_FAILURE:
                config.setTitle(getString(StringResourceIds.disband_failure_header));
                break;
            case DISBANDING_PROCESS_TIMEOUT:
                config.setTitle(getString(StringResourceIds.disband_timeout_header));
                break;
            case MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING:
                config.setTitle(getString(StringResourceIds.disband_failure_header));
                break;
        }

        return config;
    }

    private ListItemConfig createSpeakerItem()
    {
        final ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        config.setHidden(true);

        // Failure and timeout name the one device being disbanded; the missing-speaker case lists
        // every absent channel instead.
        switch (errorType)
        {
            case SETUP_DISBANDING_FAILURE:
                config.setTitle("- " + disbandViewModel.getCurrentDisbandDevice().getSelectedName());
                break;
            case DISBANDING_PROCESS_TIMEOUT:
                config.setTitle(getString(StringResourceIds.disband_timeout_speaker, disbandViewModel.getCurrentDisbandDevice().getSelectedName()));
                break;
            case MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING:
                config.setTitle(buildMissingSpeakersText());
                break;
        }

        return config;
    }

    private ListItemConfig createStatusItem()
    {
        final ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        config.setHidden(true);

        String title = "";

        switch (errorType)
        {
            case SETUP_DISBANDING_FAILURE:
                // Once retry has hidden the other two rows, the status row takes over the device
                // name; while those rows are shown it gives only the general failure status.
                title = speakerRowDismissed && headerDismissed ? getString(StringResourceIds.disband_failure_speaker, disbandViewModel.getCurrentDisbandDevice().getSelectedName()) : getString(StringResourceIds.disband_failure_status);
                break;
            case DISBANDING_PROCESS_TIMEOUT:
                title = getString(StringResourceIds.disband_timeout_status);
                break;
            case MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING:
                title = getString(StringResourceIds.disband_failure_status);
                break;
        }

        // Each branch's text is wrapped in the same status format; if no case matches, the title
        // stays empty.
        config.setTitle(getString(StringResourceIds.disband_status_format, title));

        return config;
    }

    private void onRetryClick(View v)
    {
        retry();
    }

    private CharSequence buildMissingSpeakersText()
    {
        // The GUIDs of all discovered groups are gathered once, so each channel check below is a
        // lookup in this list.
        List<DeviceGroup> foundMasters = theaterController.getDiscoveredDevices();

        List<String> foundGuids = new ArrayList<>();
        for (DeviceGroup dg : foundMasters)
        {
            foundGuids.add(dg.getGuid());
        }

        StringBuilder missingSpeakers = new StringBuilder();
        for (SpeakerLayout speaker : disbandViewModel.getGarraBexRearMasterDevices())
        {
            // Devices on the skip list, which the failure dialog's Skip button adds to, are left
            // out of the text.
            if (disbandViewModel.getDisbandSkipDevices().contains(speaker))
            {
                //skip this device
                continue;
            }

            for (ChannelInfo channel : speaker.getChannels())
            {
                // A channel counts as missing when its device id matches no discovered GUID.
                // Example: a rear master with left and right channels, where only the left id is
                // found, adds one line "- <label> (<name>)". Every line after the first is
                // preceded by a newline.
                if (!foundGuids.contains(channel.getDeviceId()))
                {
                    missingSpeakers.append((missingSpeakers.length() != 0 ? "\n" : "") + "- "
                            + formatSpeakerLine(speaker, channel) + "(" + speaker.getSelectedName() + ")");
                }
            }
        }

        // The result is empty when every channel was found or skipped.
        return missingSpeakers;
    }

    private String formatSpeakerLine(SpeakerLayout speaker, ChannelInfo channel)
    {
        String left = getString(StringResourceIds.left_channel);
        String right = getString(StringResourceIds.right_channel);
        String line = getString(StringResourceIds.rear_channel);

        List lowFrequencySlaves = speaker.getLowFrequencyDevices();
        // In the role branch below, single-receiver two-rear setups keep the rear label for their
        // left and right channels.
        boolean isSingleReceiverSurrounds = speaker.getSetupType() == SpeakerLayout.SetupType.SINGLE_RECEIVER_TWO_REAR_SETUP;

        // Speakers not yet set up, or that are neither surround nor AlleRen, are labelled by
        // channel role; all others are labelled by their exact speaker channel.
        if (speaker.getSetupType() == SpeakerLayout.SetupType.NOT_YET_SETUP || !(speaker.isSurroundSetup() || speaker.isAlleRen()))
        {
            // Label by channel
            switch (channel.getChannelRole())
            {
                case LEFT_CHANNEL:
                    line = isSingleReceiverSurrounds ? line : left;
                    break;
                case RIGHT_CHANNEL:
                    line = isSingleReceiverSurrounds ? line : right;
                    break;
                case REAR_CHANNEL:
                    break;
                default:
                    // Roles other than left, right and rear give an empty label.
                    line = "";
                    break;
            }
        }
        else
        {
            // Get the appropriate text for each speaker
            switch (channel.getSpeakerChannel())
            {
                // Soundbar group
                case SOUNDBAR_2CH:
                case SOUNDBAR_202CH:
                case SOUNDBAR_21CH:
                case SOUNDBAR_212CH:
                case SOUNDBAR_3CH:
                case SOUNDBAR_302CH:
                case SOUNDBAR_31CH:
                case SOUNDBAR_312CH:
                case SOUNDBAR_5CH:
                case SOUNDBAR_51CH:
                case SOUNDBAR_512CH:
                case SOUNDBAR_7CH:
                case SOUNDBAR_71CH:
                case SOUNDBAR_712CH:
                    line = getString(StringResourceIds.soundbar);
                    break;

                // Center
                case FRONT_STEREO:
                    // A front stereo channel reads as center only when the speaker has a center
                    // channel; otherwise it reads as soundbar.
                    line = getString(speaker.hasCenterChannel() ? StringResourceIds.center : StringResourceIds.soundbar);
                    break;
                case CENTER:
                    line = getString(StringResourceIds.center);
                    break;

                // Left front
                case LEFT:
                    // Stereo pairs use the left-speaker wording; other layouts use front left.
                    line = getString(speaker.isStereoPair() ? StringResourceIds.left_speaker : StringResourceIds.front_left);
                    break;
                case LEFT_HEIGHT:
                    line = getString(StringResourceIds.front_left);
                    break;
                case RIGHT:
                    line = getString(speaker.isStereoPair() ? StringResourceIds.right_speaker : StringResourceIds.front_right);
                    break;
                case RIGHT_HEIGHT:
                    line = getString(StringResourceIds.front_right);
                    break;

                // Surrounds
                case REAR_STEREO:
                    line = getString(StringResourceIds.rear_stereo);
                    break;
                case REAR_LEFT:
                case REAR_LEFT_HEIGHT:
                    line = getString(StringResourceIds.rear_left);
                    break;
                case REAR_RIGHT:
                case REAR_RIGHT_HEIGHT:
                    line = getString(StringResourceIds.rear_right);
                    break;

                // LFE
                case LOW_FREQUENCY_EFFECTS:
                    // Label depends on the number of low frequency devices
                    if (lowFrequencySlaves.size() < 2)
                    {
                        // Example: with one low-frequency device the first subwoofer is labelled
                        // plain subwoofer. With two, it becomes subwoofer_one, to pair with the
                        // subwoofer_two label of LOW_FREQUENCY_EFFECTS_2.
                        line = getString(StringResourceIds.subwoofer);
                    }
                    else
                    {
                        line = getString(StringResourceIds.subwoofer_one);
                    }
                    break;
                case LOW_FREQUENCY_EFFECTS_2:
                    line = getString(StringResourceIds.subwoofer_two);
                    break;
                default:
                    // Unlisted speaker channels fall back to an empty label.
                    line = "";
                    break;
            }
        }

        // The trailing space separates the label from the name in parentheses that the caller
        // appends; an empty label still yields one space.
        return String.format("%s ", line);
    }

    private void retry()
    {
        // The two countdown errors hide the header and speaker rows and then wait. The
        // missing-speaker error shows all rows again and restarts at once, with no wait.
        switch (errorType)
        {
            case SETUP_DISBANDING_FAILURE:
                headerDismissed = true;
                speakerRowDismissed = true;
                startCountdown();
                break;
            case DISBANDING_PROCESS_TIMEOUT:
                headerDismissed = true;
                speakerRowDismissed = true;
                startCountdown();
                break;
            case MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING:
                headerDismissed = false;
                speakerRowDismissed = false;
                restartAlleRen();
                break;
        }
    }

    private void startCountdown()
    {
        // Runs 90000 ms in total with 1000 ms ticks that do nothing, so its only effect is
        // onFinish after 90 seconds.
        countdownTimer = new CountDownTimer(90000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {

            }

            @Override
            public void onFinish()
            {
                // The dialog is closed before the re-check, so any failure dialog or restart comes
                // after it.
                progressDialog.dismiss();
                onTimerFinished();
            }
        }.start();

        showProgressDialog();
    }

    private void onTimerFinished()
    {
        new StringBuilder().append("##### timerFinish() - ").append(errorType);

        // Failure re-checks whether the device came back online; timeout refreshes the stored
        // masters and then restarts; missing speaker restarts directly.
        switch (errorType)
        {
            case SETUP_DISBANDING_FAILURE:
                onSetupDisbandingFailure();
                break;
            case DISBANDING_PROCESS_TIMEOUT:
                updateMasterDeviceList();
                break;
            case MISSING_SPEAKER_AFTER_SUCCESSFULLY_DISBANDING:
                restartAlleRen();
                break;
        }
    }

    private void updateMasterDeviceList()
    {
        List<SpeakerLayout> currentMasters = disbandViewModel.getGarraBexRearMasterDevices();
        List<SpeakerLayout> previousMasters = new ArrayList<>();
        // A separate copy is iterated below, so entries can be removed from and added to
        // currentMasters inside the loop.
        previousMasters.addAll(disbandViewModel.getGarraBexRearMasterDevices());

        // Replace stored masters with their current online instances
        for (SpeakerLayout newMaster : (List<SpeakerLayout>) theaterController.getOnlineDevices())
        {
            // Only online devices that are not AlleRen and are not being updated can replace a
            // stored master.
            if (!newMaster.isAlleRen() && !UpdateManager.getInstance().isUpdating(newMaster.getDeviceId()))
            {
                for (SpeakerLayout oldMaster : previousMasters)
                {
                    // Matching is by GUID: the stored entry is swapped for the fresh online
                    // instance, so each master still present ends up as its current object.
                    if (oldMaster.getGuid().equals(newMaster.getGuid()))
                    {
                        currentMasters.remove(oldMaster);
                        new StringBuilder().append("##### updateMasterDeviceList() add -").append(newMaster.getSelectedName());
                        currentMasters.add(newMaster);
                    }
                }
            }
        }

        // The refreshed list is stored before restartAlleRen serialises the view model into the
        // broadcast.
        disbandViewModel.setGarraBexRearMasterDevices(currentMasters);

        restartAlleRen();
    }

    private void showProgressDialog()
    {
        // The list is rebuilt with the current flags before the dialog appears, so the hidden rows
        // are already gone behind it.
        setItems2(getDummyItems());

        // Not cancelable, and the search key is swallowed, so only the countdown's onFinish or
        // onDestroy closes this dialog.
        if (progressDialog == null)
        {

            FragmentActivity activity = getActivity();
            // The dialog uses the hosting activity as its context.
            progressDialog = new ProgressDialog(activity);

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    {
                        // Suppress search key
                        return true;
                    }
                    return false;
                }
            });

            progressDialog.setMessage(getString(StringResourceIds.disband_progress));
        }

        progressDialog.show();
    }

    /**
     * Restarts when the device being disbanded is still online, otherwise lets the user retry or skip it.
     */
    private void onSetupDisbandingFailure()
    {
        List onlineGarraBexDevices = theaterController.getOnlineDevices();

        // Whether the device counts as online is decided by the controller's list at the moment
        // the countdown ends.
        if (onlineGarraBexDevices.contains(disbandViewModel.getCurrentDisbandDevice()))
        {
            restartAlleRen();
        }
        else
        {
            showDisbandFailureDialog();
        }
    }

    /**
     * Lets the user retry or skip the device that failed to disband.
     */
    void showDisbandFailureDialog()
    {

        // The two buttons lead to opposite paths: Retry keeps the user on this screen, while Skip
        // leaves it through restartAlleRen.
        SoundbarUtils.showTitledDialog(requireActivity(),
                getString(StringResourceIds.disband_failure_dialog_title),
                getString(StringResourceIds.disband_failure_dialog_message),
                StringResourceIds.retry,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Clearing both flags and rebuilding brings back the header and speaker
                        // rows, so the screen returns to its first state and retry can start
                        // another countdown.
                        headerDismissed = false;
                        speakerRowDismissed = false;
                        setItems2(getDummyItems());
                        dialog.dismiss();
                    }
                },
                StringResourceIds.skip,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                        // Skip counts as one more attempt and marks the current device as skipped,
                        // so buildMissingSpeakersText ignores it for this view model before setup
                        // restarts.
                        disbandViewModel.retryCount++;
                        disbandViewModel.addDisbandSkipDevice(disbandViewModel.getCurrentDisbandDevice());
                        onDisbandComplete();
                        restartAlleRen();
                    }
                });
    }

    private void onDisbandComplete()
    {
    }

    private void restartAlleRen()
    {
        // No component is set, so only receivers registered for this action on the local
        // broadcaster get the intent.
        Intent intent = new Intent();

        Bundle b = new Bundle();
        // The view model goes back under the same key this screen reads it from, now holding any
        // refreshed masters and skipped devices.
        b.putSerializable("alleRenSetupDisbandViewModel", disbandViewModel);
        intent.putExtras(b);

        intent.setAction("com.solrovia.garrabex.alleren.action.pop_home_theater_restart_required_fragment");
        // navigator was captured in onAttach.
        navigator.sendBroadcast(intent);
    }
}
