package com.solrovia.garrabex.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import garrabex.setup.WifiSetupController;

/**
 * Screen shown after WPS polling found exactly one speaker. From here the user goes on to name
 * that speaker.
 */
public class SetupWpsConnectionSuccessActivity extends GarraBexAppCompatActivityWithOptions {

    private final String packageName = "com.solrovia.garrabex";
    private final String logTagPrefix = "SetupWpsConnectionSuccessActivity - ";

    private WifiSetupController deviceManager;

    private Button nextButton;

    private ApplicationSingleton controller;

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
        setContentView(ResourceIdsSetOne.setupWpsConnectionSuccess);

        //set custom fonts
        setCustomFonts();

        //set up action bar
        setupActionBar();

        //reference the ApplicationSingleton controller
        controller = ApplicationSingleton.getInstance();

        //reference the device manager
        deviceManager = WifiSetupController.getInstance();

        //connect views
        nextButton = (Button) findViewById(ViewIds.primaryButton);

        //set up onTouchListener on the nextButton
        nextButton.setOnClickListener(new View.OnClickListener() {

            // The setup-in-progress flag is set on every click, even when no device is found and
            // no screen opens.
            public void onClick(View v) {

                //tell the controller that setup is in progress
                controller.setSetupInProgress(true);

                //start SetupChooseNameActivity
                if(deviceManager.getSolroviaNetworks().size() > 0)
                {
                    //start SetupChooseNameActivity
                    Intent intent = new Intent(v.getContext(), SetupChooseNameActivity.class);

                    //tell the SetupChooseNameActivity that this is not from volume page
                    intent.putExtra("renameSpeakersFromVolumePage", false);

                    //tell SetupChooseNameActivity which device to rename
                    intent.putExtra("theIDOfTheDeviceToRename", ((DeviceGroup) deviceManager.getSolroviaNetworks().get(0)).getPairedHostId());

                    // The device to rename is the first entry in getSolroviaNetworks, identified by
                    // its paired host ID. A 4001 result from the naming screen closes this one.
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding items, so this screen adds no menu entries of its own.
        return true;
    }

    private void setupActionBar() {

        //configure the support action bar
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Passes a 4001 result back up and finishes, so closing setup further along also closes this
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //real parent for this was closed, so this needs to close too
        if(resultCode == 4001)
        {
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
