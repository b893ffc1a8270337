/*
 * Guides the user to power on devices waiting for setup, then polls the setup controller for them
 * and opens a screen chosen by how many were found. The Next button, or the permission helper's
 * onDataChanged callback, runs waitForDevices. That method checks location permission and location
 * services, resets setup state, shows a progress dialog and starts a thread that checks the
 * controller's saved-network list once a second, up to ten times. Either way the thread posts one
 * message to PowerOnHandler, which calls navigateByDeviceCount on the main thread. That method
 * reads the count again and, for one or more devices, stops playback in every playing zone before
 * opening the next screen for a result.
 */
package com.solrovia.garrabex.setup;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.lang.ref.WeakReference;

import app.ui.ActionCallbacks;
import app.ui.RuntimePermissionsHelper;
import garrabex.setup.WifiSetupController;

/**
 * Activity to walk the user through powering on their unsetup devices and waiting for them to start up.
 */
public class SetupPowerOnActivity extends GarraBexAppCompatActivityWithOptions {

    private final String mPackageName = "com.solrovia.garrabex";
    private final String mLogTag = "SetupPowerOnActivity - ";

    /**
     * Shared setup controller; the size of its saved-network list is the device count that both
     * the polling thread and navigateByDeviceCount read.
     */
    private WifiSetupController mDeviceManager;
    /**
     * Created lazily by waitForDevices and reused; it is set back to null whenever it is
     * dismissed, so null means no search dialog is showing.
     */
    private ProgressDialog mProgressDialog;
    private PowerOnHandler mHandler;
    /**
     * Handles the location permission request; its state is saved and restored with the instance
     * state so it survives the activity being recreated.
     */
    private RuntimePermissionsHelper mPermissionHelper;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 4001 result is passed back to this screen's caller and the screen closes, so a 4001
        // from any later setup screen unwinds every screen in the chain that was started for a
        // result.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            throw e;
        }

        setContentView(ResourceIdsSetOne.setupPowerOnLayout);

        setupToolbar();

        setupActionBar();

        mDeviceManager = WifiSetupController.getInstance();
        // Created on the main thread in onCreate, so messages posted from the polling thread are
        // handled on the main thread, where activities can be started.
        mHandler = new PowerOnHandler(this);
        mProgressDialog = null;

        // The null check lets a layout without this button still load; the search then starts only
        // through the permission callback.
        Button button = (Button) findViewById(ViewIds.nextButton);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    waitForDevices();
                }
            });
        }

        // The setup links are shown only for these four brand values; for any other brand the
        // setupLinks container keeps the visibility set in the layout.
        if (BrandConstants.brand == Brand.DISH
                || BrandConstants.brand == Brand.DTS
                || BrandConstants.brand == Brand.PHILIPS
                || BrandConstants.brand == Brand.POLK_OMNI) {

            findViewById(ViewIds.setupLinks).setVisibility(View.VISIBLE);
            TextView linkDish = (TextView) findViewById(ViewIds.dishSetupLink);
            if (linkDish != null) {

                // A LinkMovementMethod is needed for the TextView to pass taps on to a
                // ClickableSpan.
                linkDish.setMovementMethod(LinkMovementMethod.getInstance());
                linkDish.setVisibility(View.VISIBLE);
                SpannableString linkString = new SpannableString(linkDish.getText());

                // OnClick listener
                ClickableSpan mClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openSetupPrompt(true);
                    }
                };

                // The span runs from 0 to the full text length, so a tap anywhere on this link
                // opens the prompt with the flag true; the second link below does the same with
                // false.
                linkString.setSpan(mClickableSpan, 0, linkDish.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkDish.setText(linkString);
                linkDish.setMovementMethod(LinkMovementMethod.getInstance());
            }
            TextView linkDISH = (TextView) findViewById(ViewIds.otherSetupLink);
            if (linkDISH != null) {

                linkDISH.setMovementMethod(LinkMovementMethod.getInstance());
                linkDISH.setVisibility(View.VISIBLE);
                SpannableString linkString = new SpannableString(linkDISH.getText());

                // OnClick listener
                ClickableSpan mClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openSetupPrompt(false);
                    }
                };

                linkString.setSpan(mClickableSpan, 0, linkDISH.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkDISH.setText(linkString);
                linkDISH.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Both onBindActions and onUnbindActions show the permission-denied toast, restart setup
        // and leave the screen the same way Back does, while onDataChanged starts the search
        // again.
        ActionCallbacks actionCallbacks = new ActionCallbacks() {
            @Override
            public void onBindActions() {
                Toast.makeText(getApplicationContext(), StringResourceIds.permissionDeniedMessage, Toast.LENGTH_SHORT).show();
                mDeviceManager.restartSetup();
                onBackNavigation();
                finish();
            }

            @Override
            public void onUnbindActions() {
                Toast.makeText(getApplicationContext(), StringResourceIds.permissionDeniedMessage, Toast.LENGTH_SHORT).show();
                mDeviceManager.restartSetup();
                onBackNavigation();
                finish();
            }

            @Override
            public void onDataChanged() {
                waitForDevices();
            }
        };

        // Requests fine location, which waitForDevices requires before any search can start.
        mPermissionHelper = new RuntimePermissionsHelper(this,
                Manifest.permission.ACCESS_FINE_LOCATION, actionCallbacks, true,
                "com.solrovia.garrabex.setup.SetupPowerOnActivity");

        // Restore the permission helper's saved state
        if (savedInstanceState != null) {
            mPermissionHelper.restoreState(savedInstanceState);
        }
    }

    /**
     * Stop playback if devices were found and navigate to the next activity based on the number of devices.
     */
    private void navigateByDeviceCount() {

        // The count is read here, when the message is handled, rather than passed from the polling
        // thread, so it reflects the list at that moment.
        int numberOfDevices = mDeviceManager.getSavedNetworks().size();

        // With zero devices, FLAG_ACTIVITY_FORWARD_RESULT makes the nothing-found screen return
        // its result to this screen's caller, which lets this screen finish at once; playback is
        // left untouched on this path.
        if (numberOfDevices == 0) {

            Intent nextIntentNothingToSetup = new Intent(getApplicationContext(), SetupNothingFoundToSetupActivity.class);
            nextIntentNothingToSetup.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(nextIntentNothingToSetup);
            finish();
        } else if (numberOfDevices == 1) {
            // Zone slots 0 to 15 are visited. Each one still playing gets the command, has its
            // playback cleared and is stopped, and the zones are reset before the one-device
            // screen opens.
            for (int i = 0; i < 16; i++) {
                ZoneId zone = ApplicationSingleton.getInstance().getZoneAt(i);

                if (PlayerFacade.getInstance().isPlaying(zone)) {
                    PlayerFacade.getInstance().dispatchCommand(391808, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zone);
                    PlayerFacade.getInstance().clearPlayback(zone);
                    zoneManager.stopZone(zone);
                }
            }
            zoneManager.resetZones();

            Intent nextIntentOneDevice = new Intent(getApplicationContext(), SetupOneDeviceDetectedActivity.class);
            // Started for a result so that a returning 4001 reaches onActivityResult and closes
            // this screen; any other result leaves it open for another search.
            startActivityForResult(nextIntentOneDevice, 0);
        } else if (numberOfDevices > 1) {
            // Same playback shutdown as the one-device branch, followed by the multiple-device
            // screen.
            for (int i = 0; i < 16; i++) {
                ZoneId zone = ApplicationSingleton.getInstance().getZoneAt(i);

                if (PlayerFacade.getInstance().isPlaying(zone)) {
                    PlayerFacade.getInstance().dispatchCommand(391808, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zone);
                    PlayerFacade.getInstance().clearPlayback(zone);
                    zoneManager.stopZone(zone);
                }
            }
            zoneManager.resetZones();

            Intent nextIntentMultiple = new Intent(getApplicationContext(), SetupMultipleDevicesDetectedActivity.class);
            startActivityForResult(nextIntentMultiple, 0);
        }
    }

    /**
     * Open the setup prompt.
     *
     * @param showDishSetup True to show the dish setup in the prompt.
     */
    private void openSetupPrompt(final boolean showDishSetup) {
        // The key matches the one SetupPromptActivity reads from its intent, where a missing extra
        // defaults to false.
        Bundle openSetupPromptBundle = new Bundle();
        openSetupPromptBundle.putBoolean("com.solrovia.garrabex.speaker.ui.startup.show_dish_setup", showDishSetup);
        ActivityTransitions.startActivityWithExtras(this, SetupPromptActivity.class, ActivityTransitions.TransitionType.ZOOM_IN, openSetupPromptBundle);
    }

    /**
     * Configure the action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Check for devices and branch accordingly based on the result
     */
    private void waitForDevices() {

        // If the permission is not held, the search stops here and the helper takes over; its
        // onDataChanged callback calls this method again.
        if(!getPermissionHelper().checkPermissions(StringResourceIds.locationRequiredMessage))
        {
            return;
        }

        // Location services must also be on; otherwise the dialog offers the settings screen and
        // no search is started.
        if (!ApplicationSingleton.getInstance().isLocationEnabled()) {
            showLocationDialog();
            return;
        }

        // The reset happens before the dialog and thread start, so polling begins from a fresh
        // setup state.
        mDeviceManager.resetSetupState();
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("");
            mProgressDialog.setMessage(getString(StringResourceIds.searchingForDevicesMessage));
            mProgressDialog.setIndeterminate(true);
            // The dialog is not cancelable, and the key listener consumes the first press of the
            // search key. It can be closed only by the polling thread or by onDestroy.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                }
            });
        }
        mProgressDialog.show();

        new Thread(new Runnable() {
            @SuppressWarnings({"synthetic-access", "BusyWait"})
            @Override
            public void run() {

                // Up to 10 checks one second apart, about 10 seconds in all. An interrupted sleep
                // does not advance counter, so that try is repeated. Example: a device that
                // appears after 3 s ends the loop on the third check.
                int counter = 0;
                while (counter < 10) {
                    // Returns without posting a message if the activity is closing, so no
                    // navigation starts from a finishing screen.
                    if (SetupPowerOnActivity.this.isFinishing()) {
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                        counter++;
                    } catch (InterruptedException e) {
                        // pass
                    }
                    if (mDeviceManager.getSavedNetworks().size() > 0) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        Message message = mHandler.obtainMessage();
                        mHandler.sendMessage(message);
                        return;
                    }
                }
                // After a timeout the same message is sent as on success; navigateByDeviceCount
                // then sees zero devices and opens the nothing-found screen, unless devices
                // appeared in the meantime.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                Message message = mHandler.obtainMessage();
                mHandler.sendMessage(message);

            }
        }).start();
    }

    /**
     * Ask the user to turn on location, with a button that opens the settings.
     */
    private void showLocationDialog() {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setTitle(StringResourceIds.locationRequiredTitle);
        builder.setMessage(StringResourceIds.locationRequiredMessage);
        // Only Settings or Cancel close this dialog, because it is not cancelable and the search
        // key is consumed. Cancel just closes it, leaving the user to press Next again.
        builder.setCancelable(false);

        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setPositiveButton(StringResourceIds.settingsButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                ApplicationSingleton.openLocationSettings(SetupPowerOnActivity.this);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
        builder.show();
    }

    /**
     * Handler that navigates once the search for devices is over.
     */
    private static class PowerOnHandler extends Handler {
        /* Using a WeakReference avoids leaking the Activity instance. */
        private final WeakReference mActivity;

        private PowerOnHandler(final SetupPowerOnActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void handleMessage(final Message msg) {
            // If the activity has already been collected, the message is dropped and no navigation
            // happens.
            final SetupPowerOnActivity activity = (SetupPowerOnActivity) mActivity.get();
            if (activity != null) {
                activity.navigateByDeviceCount();
            }
        }
    }

    protected RuntimePermissionsHelper getPermissionHelper()
    {
        return mPermissionHelper;
    }

    @Override
    public void onBackPressed() {

        // Back restarts setup in the controller before leaving, the same steps the permission
        // callbacks take.
        mDeviceManager.restartSetup();
        onBackNavigation();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The helper's state is written before super so that it is in the bundle onCreate later
        // passes to restoreState.
        mPermissionHelper.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded so the helper can act on the answer to the request it made.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog window is not left attached to a destroyed activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
