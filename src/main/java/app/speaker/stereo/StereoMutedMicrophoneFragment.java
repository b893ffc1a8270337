/*
 * Shows the muted-microphone step of stereo setup. It reads the left and right speaker groups from
 * the arguments and wraps them in a new setup as zone and source. When next is pressed, it
 * broadcasts the subwoofer-layout step with the whole setup if the left speaker supports a
 * subwoofer; otherwise it broadcasts the naming step with both groups. Once the view exists, it
 * restyles the status bar and, for one brand value, asks for an action bar separator update.
 */
package app.speaker.stereo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.tidal.state.ControllerState;

import app.ui.BaseFragment;

public class StereoMutedMicrophoneFragment extends BaseFragment {
    private DeviceGroup leftDevice;
    private DeviceGroup rightDevice;
    private ControllerState stereoSetup;

    /**
     * Changes the activity's window, not just this fragment, and nothing here undoes it; it does
     * nothing when the fragment is detached.
     */
    private void applyStatusBarStyle() {
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            // Let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar color is looked up from a color resource id.
            window.setStatusBarColor(getResources().getColor(StringIds.statusBarColor));
            if (BrandConstants.brand == Brand.DTS) {
                // Dark status bar icons
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * Broadcasts with the extra set to false, and only when the brand constant matches that single
     * value; no other brand sends anything.
     */
    private void updateActionBarSeparator() {
        if (BrandConstants.brand == Brand.DTS) {
            Intent updateActionBarSeparatorIntent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            updateActionBarSeparatorIntent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
            getLastTaskReason().sendBroadcast(updateActionBarSeparatorIntent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared first, so attaching again without arguments does not keep groups from an earlier
        // attach; stereoSetup is not cleared.
        this.leftDevice = null;
        this.rightDevice = null;
        Bundle extras = getArguments();
        if (extras != null) {
            this.leftDevice = (DeviceGroup) extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
            this.rightDevice = (DeviceGroup) extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
            // A fresh setup is built only when arguments exist, with left as zone and right as
            // source.
            this.stereoSetup = new ControllerState();
            this.stereoSetup.setZone(this.leftDevice);
            this.stereoSetup.setSource(this.rightDevice);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateActionBarSeparator();
        applyStatusBarStyle();
    }

    @Override
    protected View createContentView2(Context context, ViewGroup view, Bundle savedInstanceState) {
        View contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.mutedMicrophoneLayout, view, false);
        ((Button) contentView.findViewById(ViewIds.nextButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Dereferences leftDevice, so the arguments must have carried a left group; the
                // subwoofer branch returns early and skips the naming step.
                if (StereoMutedMicrophoneFragment.this.leftDevice.hasSubwooferSupport()) {
                    intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_select_subwoofer_layout_fragment");
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", StereoMutedMicrophoneFragment.this.stereoSetup);
                    StereoMutedMicrophoneFragment.this.getLastTaskReason().sendBroadcast(intent);
                    return;
                }
                intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment");
                // Zone and source are the same left and right groups from onAttach, sent as
                // separate extras instead of the whole setup.
                intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra", StereoMutedMicrophoneFragment.this.stereoSetup.getZone());
                intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra", StereoMutedMicrophoneFragment.this.stereoSetup.getSource());
                StereoMutedMicrophoneFragment.this.getLastTaskReason().sendBroadcast(intent);
            }
        });
        return contentView;
    }

    @Override
    protected Drawable getBackgroundDrawable2() {
        // A solid background in the step's color.
        return new ColorDrawable(ContextCompat.getColor(getDefaultLimit(), StringIds.backgroundColor));
    }

    @Override
    protected int getSavedResultSet() {
        return StringIds.titleColor;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.mutedMicrophoneTitle);
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean getResultAction() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "StereoMutedMicrophoneFragment";
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.mutedMicrophoneTheme;
    }
}
