/*
 * Asks the user to pick a 2.4 GHz network for the chosen device, naming the device in a formatted
 * label. Its Next button opens the network selection screen for a result. The name comes from
 * ApplicationSingleton: the second entry of the selected device list while a device is being
 * selected, otherwise the SSID of the selected speaker. A 4001 result from later screens is passed
 * to this screen's caller and closes this screen.
 */
package com.solrovia.garrabex.setup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

/**
 * Activity that prompts the user to select a 2.4GHz network.
 */
public class SetupSelect2_4GHzNetworkActivity extends GarraBexAppCompatActivityWithOptions {

    private final String mPackageName = "com.solrovia.garrabex";
    private final String mLogTag = "SetupSelect2_4GHzNetworkActivity - ";

    private TextView networkLabel;
    private Button nextButton;
    private ApplicationSingleton playerController;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Propagates 4001 upward so the whole setup chain unwinds together.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            throw e;
        }

        setContentView(ResourceIdsSetOne.setupSelect24GHzNetworkLayout);

        setupToolbar();

        setupActionBar();

        playerController = ApplicationSingleton.getInstance();
        String deviceName;
        // Index 1 is read, so while isSelectingDevice is true the list needs at least two entries,
        // and that entry must be a String for the cast to succeed.
        if (playerController.isSelectingDevice())
            deviceName = (String) playerController.getSelectedDeviceList().get(1);
        else
            deviceName = playerController.getSelectedSpeaker().getSsid();

        networkLabel = (TextView) findViewById(ViewIds.networkLabel);
        String formatString = getString(StringResourceIds.select24GHzNetworkFormat);
        // The device name fills the single placeholder of the localized format string.
        String text = String.format(formatString, deviceName);
        networkLabel.setText(text);

        nextButton = (Button) findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                Context context = v.getContext();
                Intent launchNewIntent = new Intent(context, SetupSelectNetworkActivity.class);
                // Request code 0 is never checked; only a 4001 result code matters in
                // onActivityResult.
                startActivityForResult(launchNewIntent, 0);
            }
        });
    }

    /**
     * Configure the action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Shows the Up arrow without the home icon.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }
}
