/*
 * Instruction screen for in-app setup that uses the network row as its primary control and follows
 * a shared view model's connecting state. onViewCreated subscribes to that state, and each value
 * is posted to the UI thread, where it sets the action bar and the loading views. onResume checks
 * the controller's stored setup step to detect a finished connection, then records this screen as
 * the current step. Pressing the row stores the same step and sends a local broadcast for the next
 * screen.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.StringResourceIds;

import wifi.setup.WifiSetupViewModel;
import garrabex.setup.WifiSetupController;

public class InAppSetupInstructionsFragment extends AbsSetupInstructionsFragment {

    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    private WifiSetupViewModel setupViewModel;

    /**
     * While connecting, the up arrow is hidden and setLoading(false) shows the progress bar and
     * disables the action button; when connecting ends, the reverse applies. Both cases keep the
     * default title.
     */
    private void applyStateChange(Boolean isConnecting) {
        updateActionBar(isConnecting, getActivity(), false, false);
        setLoading(!isConnecting);
    }

    private void postStateChange(Boolean isConnecting) {
        // runOnUiThread runs the change at once when already on the UI thread and queues it
        // otherwise.
        getActivity().runOnUiThread(() -> applyStateChange(isConnecting));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        WifiSetupController controller = WifiSetupController.getInstance();

        // When the stored step is CONNECTED_TO_GARRABEX_DEVICE, loading ends, the connecting flag is
        // cleared and a toast shows.
        if (controller.getSetupStep() != null && controller.getSetupStep().equals(WifiSetupController.SetupStep.CONNECTED_TO_GARRABEX_DEVICE)) {
            // setLoading(true) shows the status text and hides the progress bar, then the view
            // model is told that connecting is over.
            setLoading(true);

            setupViewModel.setConnecting(false);

            Toast.makeText(getActivity(), StringResourceIds.toastConnected, Toast.LENGTH_SHORT).show();
        }

        // Runs on every resume, after the check above, so a later resume no longer sees the
        // connected step unless something sets it again.
        controller.setSetupStep(WifiSetupController.SetupStep.IN_APP_SETUP_INSTRUCTION);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // The view model is scoped to the activity, so other fragments of that activity share
            // this connecting state; the field stays null if getActivity() is null here.
            setupViewModel = ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class);

            // Observing with the view lifecycle owner stops updates once this fragment's view is
            // destroyed.
            setupViewModel.getConnectingState().observe(getViewLifecycleOwner(), value -> postStateChange(value));
        }
    }

    @Override
    protected int getIconRes() {
        return AppResIds.inAppSetupIcon;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleInAppSetup;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.buttonPrimaryText;
    }

    @Override
    protected int getIllustrationRes() {
        // Zero as the resource id leaves the illustration view without an image.
        return 0;
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    @Override
    protected boolean useNetworkLayout() {
        return true;
    }

    @Override
    protected void onContinuePressed() {
        WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.IN_APP_SETUP_INSTRUCTION);

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_nine");
        localBroadcastManager.sendBroadcast(intent);
    }
}
