package com.solrovia.garrabex.settings.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;

import settings.DtsVideoDialogFragment;

/**
 * This Activity shows the DTS video DialogFragment.
 */
public class DTSVideoActivity extends GarraBexAppCompatActivityWithOptions {
    
    /**
     * Functionality to set behavior of the Action-Bar of this Activity.
     */
    private void configureActionBar() {
        ActionBar mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }

    }//end configureActionBar()

    private void showDtsDialog(){
        FragmentManager videoFrag = getSupportFragmentManager();
        DtsVideoDialogFragment dialog = new DtsVideoDialogFragment();
        dialog.show(videoFrag, "DTSVideoDialogFragemnt");
    }
    
    @Override //override the inherited onCreate()
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.activity_dts_video);

        setupToolbar();

        //Configure the ActionBar
        configureActionBar();

        //Show the DTS video dialog
        if (savedInstanceState == null) {
            showDtsDialog();
        }
    }
}
