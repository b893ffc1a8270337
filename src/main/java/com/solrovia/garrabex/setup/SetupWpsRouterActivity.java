package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.List;

import garrabex.setup.WifiSetupController;

/**
 * Screen that starts the WPS speaker search. It always moves on, to the success screen or the
 * failure screen.
 */
public class SetupWpsRouterActivity extends GarraBexAppCompatActivityWithOptions {

    private final String packageName = "com.solrovia.garrabex";
    private final String logTagPrefix = "SetupWpsRouterActivity - ";

    private WifiSetupController deviceManager;

    private Button nextButton;
    private boolean connectionSucceeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {

            //call super.onCreate
            super.onCreate(savedInstanceState);
        }
        catch (NullPointerException e) {
            throw e;
        }

        //set rootView
        setContentView(ResourceIdsSetOne.setupWpsRouter);

        //set custom fonts
        setCustomFonts();

        //set up action bar
        setupActionBar();

        //reference the device manager
        deviceManager = WifiSetupController.getInstance();

        //connect views
        nextButton = (Button) findViewById(ViewIds.primaryButton);

        //set up onTouchListener on the nextButton
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Each click starts a new search thread and a new progress dialog.
                searchSpeakers();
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
     * Polls the device manager once a second for up to 10 polls, so the wait is about 10 seconds.
     * Success needs exactly one device.
     */
    private void searchSpeakers() {

        // Launch a new process to wait for speaker connection to succeed
        // Progress Bar
        final ProgressDialog progressDialog = ProgressDialog.show(SetupWpsRouterActivity.this, "", getString(StringResourceIds.connectionProgress), true, false);

        // Launch Thread
        Thread checkCompletion = new Thread(new Runnable() {

            int elapsedSeconds = 0;

            public void run() {

                //set elapsed seconds to zero
                elapsedSeconds = 0;

                //loop until we have waited 10 seconds
                while(elapsedSeconds < 10) {

                    try {

                        //sleep 1 second per loop
                        Thread.sleep(1000);

                        // An interrupted sleep skips this increment, so it adds an extra poll.
                        elapsedSeconds++;
                    }
                    catch (InterruptedException e) {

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
                        openNextScreen();

                        // Returning here skips the failure path, so openNextScreen runs only once.
                        return;
                    }
                }

                //close the dialog
                progressDialog.dismiss();

                //set connectionSucceeded to false
                connectionSucceeded = false;

                //open the next screen
                openNextScreen();

                //exit the method
                return;
            }
        } );

        //start the thread
        checkCompletion.start();
    }

    /**
     * Both outcomes are started for result, so a 4001 from either screen reaches this one. Unlike
     * the failure screen, this one stays on the back stack.
     */
    public void openNextScreen() {

        //check if the two device connection succeeded
        if(connectionSucceeded == true) {

            //start the connection succeeded activity
            Intent intent = new Intent(getApplicationContext(), SetupWpsConnectionSuccessActivity.class);
            startActivityForResult(intent, 0);
        }
        else {

            //start the connection fail activity
            Intent intent = new Intent(getApplicationContext(), SetupWpsConnectionFailActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //real parent for this was closed, so this needs to close too
        if(resultCode == 4001) {

            // Passes 4001 on so that every earlier setup screen finishes in turn.
            setResult(4001);
            finish();
        }
    }	//end method

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // pass on configuration change
        super.onConfigurationChanged(newConfig);
    }
}
