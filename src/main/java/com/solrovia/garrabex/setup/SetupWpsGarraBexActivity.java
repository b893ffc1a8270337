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
 * Screen that introduces GarraBex network setup, opened from the WPS failure screen. Its only action
 * opens the router screen.
 */
public class SetupWpsGarraBexActivity extends GarraBexAppCompatActivityWithOptions {

    private final String packageName = "com.solrovia.garrabex";
    private final String logTagPrefix = "SetupWpsGarraBexActivity - ";

    private Button nextButton;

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
        setContentView(ResourceIdsSetOne.setupWpsGarraBex);

        //set custom fonts
        setCustomFonts();

        //set up action bar
        setupActionBar();

        //connect views
        nextButton = (Button) findViewById(ViewIds.primaryButton);

        //set up onTouchListener on the nextButton
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Launch WpsRouterActivity
                Intent intent = new Intent(v.getContext(), SetupWpsRouterActivity.class);
                // Started for result so that a 4001 from the router screen, or from screens after
                // it, can close this one.
                startActivityForResult(intent, 0);
            }
        } );
    }

    private void setupActionBar() {

        //configure the support action bar
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Passes a 4001 result back up and finishes, so a setup closed further along also closes this
     * screen.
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
    public void onConfigurationChanged(Configuration newConfig) {

        // pass on configuration change
        super.onConfigurationChanged(newConfig);
    }
}
