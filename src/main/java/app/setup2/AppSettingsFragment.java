/*
 * Shows the manual-setup step that points the user to this app's settings screen, then waits for
 * the device connection. onPause, onResume and onDestroy share one timeoutTimer, and each cancels
 * any running timer first. onResume may start a new six-second timer whose finish gives up
 * waiting, stops scanning and shows a timeout toast. Whether the system can open the app-details
 * settings screen decides the title, the wifi prompt and whether pausing marks the step in
 * progress. The shared WifiSetupController step and the activity-scoped WifiSetupViewModel carry
 * the connection and scanning state.
 */
package app.setup2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

import garrabex.setup.WifiSetupController;

import wifi.setup.WifiSetupViewModel;

/**
 * AppSettingsFragment is part of the manual setup instructions.
 * It points the user to the app settings screen and waits for the device connection.
 */
public class AppSettingsFragment extends AbsSetupInstructionsFragment {

    /**
     * Pending six-second wait started in onResume, or null when none is running. It is cleared on
     * pause, resume and destroy, so a stale timer cannot fire onFinish later.
     */
    private CountDownTimer timeoutTimer = null;

    /*===== PRIVATE METHODS =====*/

    private boolean isAppSettingsAvailable() {

        // Without a context the check cannot run, and the method falls through to false.
        if (getContext() != null) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));

            // True only when some activity resolves the app-details settings intent for this
            // package. MATCH_DEFAULT_ONLY limits the match to activities that accept
            // default-category intents.
            if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return true;
            }
        }

        return false;
    }

    /*===== BASE DEFINITION METHODS =====*/

    @Override
    public void onPause() {
        super.onPause();

        if (timeoutTimer != null) {

            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class).setScanning(false);

        // When the settings screen cannot be opened, pausing alone marks the step in progress with
        // the network state false, so the next onResume starts the timed wait.
        if (!isAppSettingsAvailable()) {
            updateNetworkState(false);
            setInProgress(true);
        }
    }

    @Override
    protected boolean isWifiPromptEnabled() {

        return isAppSettingsAvailable();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timeoutTimer != null) {

            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        WifiSetupController setupController = WifiSetupController.getInstance();

        // getSetupStep is checked for null before equals is called on it. If the device is already
        // connected, scanning stops and a toast confirms the connection instead of starting a
        // wait.
        if (setupController.getSetupStep() != null && setupController.getSetupStep().equals(WifiSetupController.SetupStep.CONNECTED_TO_GARRABEX_DEVICE)) {
            updateNetworkState(true);

            if (getActivity() != null) {
                updateActionBar(false, getActivity(), false, false);
                ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class).setScanning(false);
                Toast.makeText(getActivity(), StringResourceIds.toastConnectedToGarrabex, Toast.LENGTH_SHORT).show();
            }
        } else {
            setupController.setSetupStep(WifiSetupController.SetupStep.MANUAL_SETUP_INSTRUCTION);

            // The wait starts only when the step is in progress and an activity is present to
            // update the action bar and view model.
            if (isInProgress() && getActivity() != null) {
                updateActionBar(true, getActivity(), false, false);
                ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class).setScanning(true);
                updateNetworkState(false);

                // Stop waiting for the device after six seconds
                timeoutTimer = new CountDownTimer(6000, 6000) {

                    // The tick interval equals the 6000 ms total, so the timer has no intermediate
                    // work and onTick stays empty.
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // The fragment may have lost its activity by the time the timer fires, so
                        // the UI updates run only when one is present. On timeout, scanning stops,
                        // in-progress is cleared and a toast reports the timeout.
                        if (getActivity() != null) {
                            updateNetworkState(true);
                            updateActionBar(false, getActivity(), false, false);
                            ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class).setScanning(false);
                            setInProgress(false);

                            Toast.makeText(getActivity(), StringResourceIds.toastSetupTimedOut, Toast.LENGTH_SHORT).show();
                        }

                    }
                }.start();
            }
        }

        // This runs after both branches, so the shared step is the manual-instruction step when
        // onResume returns, including after the connected branch.
        setupController.setSetupStep(WifiSetupController.SetupStep.MANUAL_SETUP_INSTRUCTION);
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    @Override
    protected int getIconRes() {
        return ResourceIds.iconAppSettings;
    }

    @Override
    protected int getTitleRes() {
        // Picks the app-settings title when the details screen can be opened, and the generic
        // open-settings title otherwise.
        return isAppSettingsAvailable() ? StringResourceIds.titleAppSettings : StringResourceIds.titleOpenSettings;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a pending timer from calling onFinish after the fragment is
        // destroyed.
        if (timeoutTimer != null) {

            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    protected int getIllustrationRes() {
        return ResourceIds.illustrationAppSettings;
    }
}
