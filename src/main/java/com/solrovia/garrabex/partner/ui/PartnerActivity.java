package com.solrovia.garrabex.partner.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.partner.PartnerFragment;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

public class PartnerActivity extends GarraBexAppCompatActivityWithMasterVolume {

    // Log prefix.
    private static String LOG_PREFIX = "PartnerActivity - ";
    // The partner ID associated with the partner app that will be launched. Retrieved from the getIntent().getExtras() value which
    // was set in the Bundle arguments.
    private int partnerId;
    // Partner package name for external application.
    private String partnerPackage;
    // Preference value that determines whether to hide the Partner Message.
    private boolean hideMessage;
    // The FragmentManager for this Activity.
    private FragmentManager fragmentManager;

    /**
     * Method to read partner preferences.
     * @param partnerId The partnerID associated with the partner.
     */
    private void readPartnerPreferences(int partnerId) {

        // The preference key that will be used to save the Hide/Show Message preference.
        String partnerPreference = "";

        // Only 60001 sets a package and a preference key. Any other id, including -1 when extras
        // are missing, leaves partnerPackage unset and the key empty.
        switch (partnerId) {
            // Tidal
            case 60001:

                partnerPackage = "com.aspiro.tidal";
                partnerPreference = "com.solrovia.garrabex.partner.preference.hide_message_tidal";
                break;
        }

        // This flag decides in onCreate whether the partner screen is skipped and the external app
        // is opened directly.
        hideMessage = ApplicationSingleton.getInstance().getBooleanPref(partnerPreference, false);

    }

    /**
     * Launches the external application associated with the type of partner.
     */
    private void launchPartnerApp() {
        // Stop the device if its playing before launching the external application
        if (player.isPlaying(ApplicationSingleton.getInstance().getActiveZone())) {
            // Playback on the active zone is stopped before the other app takes over. That way it
            // is not left running behind it.
            player.stop(ApplicationSingleton.getInstance().getActiveZone());
        }

        // Launch the external application.
        ApplicationSingleton.launchExternalApp(this, partnerPackage);
        // Finish this activity once the external application is launched.
        finish();
    }

    /**
     * Helper for replacing a fragment. The target view is ViewIds.fragment_container.
     * @param fragment The fragment that will replace the current fragment displayed in the target view.
     * @param fragmentTag The tag that will be assigned to the fragment for future reference.
     */
    private void replaceFragment(Fragment fragment, String fragmentTag) {
        // Create the FragmentTransaction using an instance of the FragmentManger.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Set the custom transition animation for the upcoming Fragment.
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragment_container, fragment, fragmentTag);
        // Add the Fragment being pushed off of the view to the back stack
        transaction.addToBackStack(fragmentTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Helper for displaying the Partner Fragment
     */
    private void showPartnerFragment() {
        // Create and launch the appropriate fragment.
        Fragment fragment = new PartnerFragment();
        Bundle arguments = new Bundle();
        // The fragment receives the partner id under the same key this activity reads from its own
        // extras.
        arguments.putInt("com.solrovia.garrabex.partner.partner_id", partnerId);

        // Launch the appropriate fragment for the main content.
        fragment.setArguments(arguments);
        replaceFragment(fragment, "PartnerFragment");
    }

    /**
     * Performs onBackPressed behavior. If the back stack count is 1 or less, finish the Activity.
     */
    @Override
    public void onBackPressed() {
        // The partner fragment's own entry counts as 1. With only that entry, back finishes the
        // activity instead of popping to an empty container.
        int backStackCount = fragmentManager.getBackStackEntryCount();

        // If the back stack count is greater than 1 then go to the last fragment.
        // Otherwise exit the activity.
        if (backStackCount > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call to super.
        super.onCreate(savedInstanceState);

        // Set the content view for the PartnerFragment
        setContentView(ResourceIdsSetOne.activity_partner);
        // Set up the toolbar.
        setupToolbar();

        // Get a reference to the ActionBar.
        ActionBar actionBar = getSupportActionBar();
        // Set the title after the Activity is launched.
        actionBar.setTitle("");

        // Get a reference to the FragmentManager.
        fragmentManager = getSupportFragmentManager();

        // Get the extras (if there are any) and if so re-set the Activity's attributes according to the Bundle's values.
        Bundle arguments = getIntent().getExtras();

        // Set the attributes according to the Bundles arguments, if there are any. Otherwise use the default values.
        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is absent, and 0 matches no partner in
            // readPartnerPreferences.
            partnerId = arguments.getInt("com.solrovia.garrabex.partner.partner_id");
        } else {
            new StringBuilder().append(LOG_PREFIX)
                    .append("getIntent().getExtras() was NULL! Arguments should be passed to this Activity");
            // -1 matches no partner, so no package is set for it.
            partnerId = -1;
        }

        // Display the appropriate fragment.
        if (savedInstanceState == null) {

            // Read partner preferences.
            readPartnerPreferences(partnerId);

            // If Hide message preferences, launch the external application.
            if(hideMessage) {
                // launchPartnerApp finishes this activity right after starting the other app.
                launchPartnerApp();
            }
            // Otherwise, launch the PartnerFragment.
            else {
                showPartnerFragment();
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored, but partnerId is not re-read here. The id from the first
        // launch stays in use.
        setIntent(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
