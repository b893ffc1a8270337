/*
 * Shows the success state of multi-device setup in the searching layout. After two seconds it
 * registers the found device with the application singleton and hands it to the rename activity.
 * The device arrives as a serializable argument read in onAttach, and the views are bound in
 * createContentView2. onViewCreated fills the views, marks the setup device as connected and
 * starts the one-shot redirect timer, which onDestroyView cancels.
 */
package app.multidevice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.setup.another.AnotherSetupActivity;

import garrabex.setup.WifiSetupController;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import java.util.ArrayList;
import java.util.List;

public class DeviceAddedFragment extends BaseFragment implements Toggleable {

    private ImageView statusIcon;
    private ImageView checkIcon;
    private ImageView arrowIcon;
    private TextView titleText;
    private TextView subtitleText;
    private WifiSetupController setupSession;
    /**
     * Read from the fragment arguments in onAttach; it stays null when there are none.
     */
    private DeviceGroup device;
    private ProgressBar loadingBar;
    private View contentView;
    private View progressContainer;
    private CountDownTimer redirectTimer;

    /**
     * Registers the device as a one-element list and marks setup as completed without a name. It
     * then starts the rename activity with the device and the tag of the fragment to return to,
     * and finishes this activity after the transition.
     */
    private void saveDeviceAndOpenRename(DeviceGroup device) {
        List<DeviceGroup> garrabexDeviceList = new ArrayList<>();
        garrabexDeviceList.add(device);
        ApplicationSingleton.getInstance().addDevices(garrabexDeviceList);

        WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.SETUP_COMPLETED_WITHOUT_NAME);

        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", "SearchingFragment");
        extras.putSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", device);
        ActivityTransitions.startActivityWithExtras(getActivity(), AnotherSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
        getActivity().finishAfterTransition();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the primary container and hides the secondary one.
        contentView.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        // Used as both duration and interval, so the timer calls onFinish once, about two seconds
        // after start, and its ticks do nothing.
        final int duration = 2000;
        statusIcon.setImageResource(ResourceIds.status_image);
        checkIcon.setImageResource(ResourceIds.check_image);
        androidx.core.widget.ImageViewCompat.setImageTintList(checkIcon,
                ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getContext(), StringIds.check_image_tint)));
        // INVISIBLE rather than GONE keeps the arrow's space in the layout.
        arrowIcon.setVisibility(View.INVISIBLE);
        titleText.setText(getString(StringResourceIds.device_added_message));
        subtitleText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        // Copies the setup device to the connected slot only when one exists; otherwise the
        // connected device is left as it was.
        if (setupSession.getSetupDevice() != null) {
            setupSession.setConnectedDevice(setupSession.getSetupDevice());
        }
        redirectTimer = new CountDownTimer(duration, duration) {
            @Override
            public void onTick(long timeRemaining) {
            }

            @Override
            public void onFinish() {
                // Passes the device from the arguments, not the setup session's device.
                saveDeviceAndOpenRename(device);
            }
        };
        redirectTimer.start();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.device_added_title);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.setup_theme;
    }

    @Override
    protected String getStartAction() {
        return "SearchingFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.searching_layout, container, false);

        statusIcon = view.findViewById(ViewIds.status_icon);
        checkIcon = view.findViewById(ViewIds.check_icon);
        arrowIcon = view.findViewById(ViewIds.arrow_icon);
        titleText = view.findViewById(ViewIds.title_text);
        subtitleText = view.findViewById(ViewIds.subtitle_text);
        loadingBar = view.findViewById(ViewIds.loading_bar);
        contentView = view.findViewById(ViewIds.primary_container);
        progressContainer = view.findViewById(ViewIds.secondary_container);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            device = (DeviceGroup) bundle.getSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
        }
        setupSession = WifiSetupController.getInstance();
    }

    @Override
    public boolean isToggled() {
        // Returns false for every call.
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the redirect from running after the view is gone, when getActivity may
        // already be null.
        if (redirectTimer != null) {
            redirectTimer.cancel();
            redirectTimer = null;
        }
    }
}
