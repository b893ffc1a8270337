package com.solrovia.garrabex.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

/**
 * This class represents the activity of the setup inactivity timer; its button closes it.
 */
public class InactivityTimerActivity extends GarraBexAppCompatActivityWithOptions {

    // ********************************************************************************************
    // PRIVATE FINAL VARIABLES
    // ********************************************************************************************

    /**
     * Base package name of the application.
     */
    private final String basePackage = "com.solrovia.garrabex";

    /**
     * The tag to denote the application calling the log
     */
    private final String logTag = "InactivityTimerActivity - ";

    // ********************************************************************************************
    // PRIVATE VARIABLES
    // ********************************************************************************************

    /**
     * The button used to close this activity.
     */
    private Button closeButton;

    // ********************************************************************************************
    // PRIVATE METHODS
    // ********************************************************************************************

    /**
     * Used to configure this activity's ActionBar to remove various unnecessary elements.
     */
    private void configureActionBar() {
        // Must run after setupToolbar(), as in onCreate, because the action bar is read three
        // times without a null check.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    // ********************************************************************************************
    // PUBLIC METHODS
    // ********************************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append(logTag + "onActivityResult called ").append(resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        // Result 4001 is passed on to this activity's caller and the activity closes. Every setup
        // screen shown here does the same, so the code travels back up the whole chain.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This only defers to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call to the parent onCreate, logging and rethrowing a NullPointerException thrown there.
        try {
            // If the parent throws a NullPointerException here, it is rethrown and the layout and
            // button setup below do not run.
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            new StringBuilder().append(logTag).append(e.getMessage());
            throw e;
        }

        // Set the content view here so that we can tie up our variables to the UI elements from the layout
        setContentView(ResourceIdsSetOne.inactivityTimerLayout);

        setupToolbar();
        configureActionBar();
        // The layout must contain ViewIds.primaryButton, or the next line fails.
        closeButton = findViewById(ViewIds.primaryButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with this button sets no result code.
                InactivityTimerActivity.this.finish();
            }
        });
    }
}
