/*
 * Slide that asks for coarse and fine location permission through a RuntimePermissionsHelper and,
 * once both are granted, moves on by broadcasting the slide-six action. The fragment is its own
 * ActionCallbacks, so the helper's callbacks drive two flags. settingsOpened switches the title
 * and buttons to the after-settings texts, and awaitingSettingsResult records that the user was
 * sent to the app settings screen. While that flag is set, onResume re-checks one second later and
 * advances if the permissions are granted. The LocalBroadcastManager set in onAttach carries all
 * navigation.
 */
package app.setup2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.ActionCallbacks;
import app.ui.RuntimePermissionsHelper;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * LocationPermissionFragment is the fifth slide in the in-app setup instructions.
 * The fragment asks the user to grant the location permissions.
 */
public class LocationPermissionFragment extends AbsSetupInstructionsFragment implements ActionCallbacks {

    private LocalBroadcastManager navigator;
    private RuntimePermissionsHelper permissionRequester;
    /**
     * Reset to false in onCreate and set to true in onUnbindActions. It picks the after-settings
     * title and buttons and the settings-screen branch of onContinuePressed.
     */
    boolean settingsOpened;
    /**
     * Set just before the app settings screen is opened and cleared by each helper callback. It
     * gates the delayed re-check in onResume and the toast in onUnbindActions.
     */
    boolean awaitingSettingsResult;

    /*===== LIFECYCLE METHODS =====*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsOpened = false;

        String[] permissionsNeeded = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
        // The helper gets this fragment both as host and as callback target, along with the two
        // location permissions, a true flag and a fixed string key.
        permissionRequester = new RuntimePermissionsHelper(this,
                permissionsNeeded,
                this,
                true,
                "com.solrovia.garrabex.setup.InAppSetupInstructionsSlideFive");
    }

    @Override
    public void onBindActions() {

        awaitingSettingsResult = false;
    }

    @Override
    public void onUnbindActions() {

        // Switching to the after-settings state and refreshing makes the next primary-button press
        // open the app settings screen.
        settingsOpened = true;
        refreshContent();

        // The toast shows only when this callback arrives while a return from the settings screen
        // is still awaited.
        if (awaitingSettingsResult) {
            showPermissionToast();
        }

        awaitingSettingsResult = false;
    }

    @Override
    public void onDataChanged() {

        awaitingSettingsResult = false;
        navigateToSlideSix();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are forwarded to the helper so it sees the outcome of its own request.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a return from the settings screen opened in onContinuePressed starts the delayed
        // check.
        if (awaitingSettingsResult) {

            // Re-check the permissions one second after returning from the app settings screen.
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    // The flag is read again at finish because a helper callback may have cleared
                    // it during the second. A true result from requestIfNeeded advances to slide
                    // six.
                    if (awaitingSettingsResult && getPermissionRequester(LocationPermissionFragment.this).requestIfNeeded()) {
                        navigateToSlideSix();
                    }
                }
            }.start();
        }
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    /*===== PRIVATE METHODS =====*/

    void navigateToSlideSix() {

        Intent intent = new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_six");
        navigator.sendBroadcast(intent);
    }

    void showPermissionToast() {

        Toast.makeText(getContext(), StringResourceIds.toastPermissionRequired, Toast.LENGTH_SHORT).show();
    }

    /*===== BASE DEFINITIONS =====*/

    @Override
    protected int getIconRes() {
        return ResourceIds.iconLocationPermission;
    }

    @Override
    protected int getTitleRes() {
        return settingsOpened ? StringResourceIds.titleAfterSettings : StringResourceIds.titleLocationPermission;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return settingsOpened ? StringResourceIds.primaryButtonAfterSettings : StringResourceIds.primaryButtonNext;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected int getActionButtonRes() {
        // Before settings were opened, -1 is returned instead of a string id.
        return settingsOpened ? StringResourceIds.actionButtonAfterSettings : -1;
    }

    @Override
    protected void onActionPressed() {

        // The action button advances only if the permissions are already held; otherwise it
        // repeats the permission toast.
        if (permissionRequester.hasPermissions()) {
            navigateToSlideSix();
        } else {
            showPermissionToast();
        }
    }

    @Override
    protected void onContinuePressed() {

        // In the after-settings state the primary button opens this app's details screen with
        // request code 1001 and records the pending return. With no activity, nothing happens and
        // the flag stays unchanged.
        if (settingsOpened) {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            final Activity activity = getActivity();

            if (activity != null) {
                awaitingSettingsResult = true;
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                activity.startActivityForResult(intent, 1001);
            }
        } else {
            // Otherwise the helper requests whatever is missing, and a true result advances at
            // once.
            if (permissionRequester.requestIfNeeded()) {
                navigateToSlideSix();
            }
        }
    }

    /**
     * Static accessor the anonymous timer in onResume uses to reach the given fragment's helper.
     */
    static RuntimePermissionsHelper getPermissionRequester(LocationPermissionFragment fragment) {
        return fragment.permissionRequester;
    }
}
