package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.List;

import garrabex.setup.RouterInformation;
import garrabex.setup.WifiNetwork;
import garrabex.setup.WifiSetupController;

/**
 * Screen shown when the WPS connection did not succeed. It offers three ways on: retry the speaker
 * search, continue with the speaker the user picked, or switch to GarraBex network setup.
 */
public class SetupWpsConnectionFailActivity extends GarraBexAppCompatActivityWithOptions {

    private final String packageName = "com.solrovia.garrabex";
    private final String logTagPrefix = "SetupWpsConnectionFailActivity - ";

    private WifiSetupController deviceManager;

    private Button retryButton;
    private Button garraBexButton;
    private Button nextButton;
    private boolean connectionSucceeded;
    private boolean needsPassword;

    private Context context;
    private ApplicationSingleton controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A NullPointerException from super.onCreate is passed on, so the layout and buttons
        // below are only set up on a fully created base activity.
        try {

            //call super.onCreate
            super.onCreate(savedInstanceState);
        }
        catch (NullPointerException e) {
            throw e;
        }

        //set rootView
        setContentView(ResourceIdsSetOne.setupWpsConnectionFail);

        //set custom fonts
        setCustomFonts();

        //set up action bar
        setupActionBar();

        //assign context to something that isn't a GarraBexActivity for use in dialogs
        context = SetupWpsConnectionFailActivity.this;

        //reference the ApplicationSingleton controller
        controller = ApplicationSingleton.getInstance();

        //reference the device manager
        deviceManager = WifiSetupController.getInstance();

        //connect views
        retryButton = (Button) findViewById(ViewIds.primaryButton);
        // The secondary button is "next" and the tertiary button is "GarraBex", so the order differs
        // from the field order above.
        nextButton = (Button) findViewById(ViewIds.secondaryButton);
        garraBexButton = (Button) findViewById(ViewIds.tertiaryButton);

        //set up onTouchListener on the retryButton
        retryButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startSearchSpeakers();
            }
        });

        //set up onTouchListener on the nextButton
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //check if the user selected a speaker connected to a saved network
                //fetch broadcast devices
                List<RouterInformation> routers = deviceManager.getBroadcastDevices();

                //assume we are not selected;
                boolean isSelected = false;

                //find selected speaker
                RouterInformation selectedRouter = controller.findSelectedSpeaker(routers);

                //determine if the discovered broadcast device is selected;
                if (selectedRouter == null) {

                    // A speaker counts as selected only if one was found and it reports being
                    // currently connected.
                    isSelected = false;
                }
                else {

                    isSelected = selectedRouter.getCurrentlyConnected();
                }

                // A finished setup is checked before the selection, so it shows the settings
                // dialog even when a connected speaker is selected.
                if (deviceManager.isSetupComplete()) {

                    //display an error dialog
                    AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
                    builder.setMessage(getApplicationContext().getText(StringResourceIds.connectToSpeakerNetworkMessage));
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Launch Wifi settings from the system:
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

                            // The wireless settings screen replaces the Wi-Fi screen when
                            // appController prefers it.
                            if(ApplicationSingleton.getInstance().useWirelessSettings()) {

                                intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            }

                            // Request code 0 is used for every launch from this screen, and
                            // onActivityResult only looks at the result code.
                            startActivityForResult(intent, 0);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            //close dialog
                        }
                    });
                    //create it
                    builder.show();
                }
                else if (!isSelected) {

                    //display an error dialog
                    AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
                    builder.setMessage(getApplicationContext().getText(StringResourceIds.connectToSpeakerNetworkMessage));
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Launch Wifi settings from the system:
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

                            if(ApplicationSingleton.getInstance().useWirelessSettings()) {

                                intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            }

                            startActivityForResult(intent, 0);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            //close dialog
                        }
                    });
                    //create it
                    builder.show();
                }
                else {

                    //save the selected speaker in the controller for later processing by the next activity
                    controller.setSelectedSpeaker(selectedRouter);

                    //determine if the router needs a password
                    needsPassword = selectedRouter.getPasswordRequired();

                    // The selected speaker has already been stored in the controller, so either
                    // password screen can read it.
                    if(needsPassword) {

                        //start SetupEnterPasswordActivity
                        Intent intent = new Intent(v.getContext(), SetupEnterPasswordActivity.class);
                        startActivityForResult(intent, 0);
                    }
                    else {

                        //start SetupNoPasswordActivity
                        Intent intent = new Intent(v.getContext(), SetupNoPasswordActivity.class);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });

        //set up onTouchListener on the garraBexButton
        garraBexButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //fetch the list of saved network
                List<WifiNetwork> networks = deviceManager.getSavedNetworks();

                //check if there are any saved networks
                if(networks.size() > 0) {

                    //update the top saved network
                    WifiNetwork updatedGarraBex = deviceManager.createWifiNetwork(networks.get(0), true);
                    networks.set(0, updatedGarraBex);
                }

                //check if GarraBex network is selected
                if(deviceManager.isNetworkSelected(null)) {

                    //start SetupWpsGarraBexActivity
                    Intent intent = new Intent(v.getContext(), SetupWpsGarraBexActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    private void setupActionBar() {

        //configure the support action bar
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Shows a progress dialog and polls the device manager once a second for up to 10 polls. A new
     * thread is started on every retry click.
     */
    private void startSearchSpeakers() {

        // Launch a new process to wait for GarraBex device connection to succeed
        // Progress Bar
        final ProgressDialog progressDialog = ProgressDialog.show(SetupWpsConnectionFailActivity.this, "", getString(StringResourceIds.connectionProgress), true, false);

        // Launch Thread
        Thread checkCompletion = new Thread(new Runnable() {

            // The count is reset at the start of run, so only polls made during this run count.
            int elapsedSeconds = 0;

            public void run() {

                //set elapsed seconds to zero
                elapsedSeconds = 0;

                //while no device has been found, keep checking for up to 10 seconds
                while(elapsedSeconds < 10) {

                    try {

                        //sleep 1 second
                        Thread.sleep(1000);

                        // An interrupted sleep skips this increment, so an interruption adds an
                        // extra poll instead of shortening the wait.
                        elapsedSeconds++;
                    } catch (InterruptedException e) {

                    }

                    //check if the device manager found a GarraBex device
                    List<DeviceGroup> devices = deviceManager.getSolroviaNetworks();

                    //if there is exactly one device,
                    if(devices.size() == 1) {

                        //close the dialog
                        progressDialog.dismiss();

                        //set connectionSucceeded to true
                        connectionSucceeded = true;

                        //open the next screen
                        openSuccessIfConnected();

                        // Returning here skips the failure path below, so the dialog is dismissed
                        // only once.
                        return;
                    }
                }

                //close the dialog
                progressDialog.dismiss();

                //set connectionSucceeded to false
                connectionSucceeded = false;

                //open the next screen
                openSuccessIfConnected();

                return;
            }
        } );

        //start the thread
        checkCompletion.start();
    }

    /**
     * On failure this does nothing and the user stays on this screen. On success the success
     * screen replaces this one.
     */
    public void openSuccessIfConnected() {

        //check if the two device connection succeeded
        if(connectionSucceeded == true) {

            // Launch Activity
            Intent intent = new Intent(getApplicationContext(), SetupWpsConnectionSuccessActivity.class);

            //forward the result of the next screen to the caller of this finished activity
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            // The success screen is started with startActivity because Android does not allow
            // FLAG_ACTIVITY_FORWARD_RESULT with startActivityForResult. Any result it sets goes to
            // this screen's caller.
            startActivity(intent);
            finish();
        }
    }

    /**
     * Handles results of the activities started from this screen. A result of 4001 means that the
     * setup flow was closed further along, so this screen passes it on and closes too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //real parent for this was closed, so this needs to close too
        if(resultCode == 4001) {

            setResult(4001);
            finish();
        }
    }//end method

    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(SetupWpsConnectionFailActivity.this);
        builder.setIcon(ResourceIds.alertDialogIcon);
        builder.setTitle(StringResourceIds.exitSetupTitle);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed while the exit dialog is
                // open. Repeats and other keys are passed on.
                if ((keyCode ==  KeyEvent.KEYCODE_SEARCH)
                        && (event.getRepeatCount() == 0)) {
                    return true;
                } else {
                    // Event was not handled
                    return false;
                }
            }
        });
        builder.setNegativeButton(StringResourceIds.exitSetupButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                //reset the deviceManager instance variables
                deviceManager.restartSetup();

                //finish this activity and all after it
                Bundle bundleExitToMainMenu = new Bundle();
                // Sets the "com.solrovia.garrabex.ResetToMainMenu" flag to true in the extras bundle.
                bundleExitToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
                setResultBundle(bundleExitToMainMenu);

                finish();
            }
        });
        // Cancel has no listener, so it only closes the dialog and setup continues.
        builder.setPositiveButton(android.R.string.cancel, null);

        //create it
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // pass on configuration change
        super.onConfigurationChanged(newConfig);
    }
}
