/*
 * Shows the introduction of home theater setup. Its primary action first requires Wi-Fi, then
 * scans the controller's device groups for one that supports REAR_CHANNEL and is not yet paired. A
 * match broadcasts the select-soundbar action; no match, or a null group list, opens a notice
 * dialog. dialogShowing records whether that dialog is open. It is saved with the instance state,
 * and onCreate reopens the dialog after recreation. The controller set in onCreate and the
 * broadcaster set in onAttach are both in place before the user can press the button.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui3.SoundbarUtils;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.List;

/**
 * Home Theater setup introduction step during setup.  Where the user will learn about
 * and start Home Theater configuration.
 */

public class AlleRenSetupIntroFragment extends AbsAlleRenSetupInstructionsFragment {
    private static String fragmentTag = "HomeTheatreIntroFragment";
    /**
     * Bundle key for the dialog flag, shared by onSaveInstanceState and onCreate.
     */
    private String dialogShowingKey = "IsDialogShowing";

    private GarraBexController deviceController;

    private LocalBroadcastManager broadcaster;

    /**
     * Set when the notice dialog opens and cleared only by its OK button.
     */
    private boolean dialogShowing = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate reopen the notice dialog after the fragment is recreated.
        outState.putBoolean(dialogShowingKey, dialogShowing);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.introTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alleRenTheme;
    }

    @Override
    protected String getStartAction() {
        return fragmentTag;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Nullable
    @Override
    protected View createContentView2(@NonNull Context context, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return super.createContentView2(context, container, savedInstanceState);
    }

    @Override
    protected String getSubtitle() {
        return getString(StringResourceIds.introSubtitle);
    }

    @Override
    protected int getImageResId() {
        return R.drawable.introImage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The broadcaster for onPrimaryAction is whatever getLastTaskReason returns, fetched again
        // on each attach.
        broadcaster = getLastTaskReason();
    }

    @Override
    protected void onPrimaryAction() {
        if (ApplicationSingleton.getInstance().isWifiConnected()) {
            // A null list is handled like a list with no eligible group, so the notice dialog is
            // shown.
            List<DeviceGroup> groups = deviceController.getDeviceGroups();
            if (groups != null) {
                boolean foundUnpaired = false;
                for (DeviceGroup group : groups) {
                    // A group must both support REAR_CHANNEL and be unpaired. A rear-capable group
                    // that is already paired is skipped. The loop stops at the first match.
                    if (group.supportsFeature(InputSource.REAR_CHANNEL) && !group.isPaired()) {
                        foundUnpaired = true;
                        break;
                    }
                }

                if (foundUnpaired) {
                    Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_soundbar");
                    // No extras are attached, so the selection step gets no group from this
                    // screen.
                    broadcaster.sendBroadcast(intent);
                } else {
                    showNoticeDialog();
                }

            } else {
                showNoticeDialog();
            }
        } else {
            // Without Wi-Fi only a toast appears, with no dialog and no broadcast.
            SoundbarUtils.showToast(getDefaultLimit(), getString(StringResourceIds.wifiRequiredMessage));
        }
    }

    /**
     * Creates an alert dialog for the user when no eligible soundbar is found.
     */
    private void showNoticeDialog() {
        // Set before the dialog is shown so that a save during display records it as open.
        dialogShowing = true;
        // Passing -1 and null as the second button leaves the dialog with OK as its only action.
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.noSoundbarTitle, getString(StringResourceIds.noSoundbarMessage), StringResourceIds.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                dialog.dismiss();
            }
        }, -1, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceController = GarraBexController.getInstance();

        // Only a restored state can reopen the dialog; a first creation never does.
        if (savedInstanceState != null) {
            boolean isDialogShowing = savedInstanceState.getBoolean(dialogShowingKey, false);
            if (isDialogShowing) {
                showNoticeDialog();
            }
        }
    }

    @Override
    protected boolean hasPrimaryButton() {
        return true;
    }
}
