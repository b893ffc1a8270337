package com.solrovia.garrabex.pandora.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pandora.station.PandoraStationFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.pandora.PandoraInteractionTimer;
import com.solrovia.garrabex.pandora.ui.PandoraActivity;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

/**
 * Activity that hosts the Pandora now playing screen.
 */
public class PandoraNowPlayingActivity extends GarraBexAppCompatActivityWithMasterVolume {

    private FragmentManager fragmentManager;
    private BroadcastReceiver logoutReceiver;
    private MediaSource playerController;
    private final PlayerFacade sourceController = PlayerFacade.getInstance();

    /**
     * Helper for replacing a fragment.
     */
    private void replaceFragment(Fragment fragment, String fragmentTag) {
        // The back stack entry is named with the fragment tag, so onBackPressed can look the
        // fragment up by that name.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(ViewIds.fragment_container, fragment, fragmentTag);
        transaction.addToBackStack(fragmentTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Helper for displaying PandoraStationFragment.
     */
    private void showNowPlayingFragment() {
        // Create and launch the appropriate fragment.
        Fragment fragment = new PandoraStationFragment();
        // The activity's launch extras become the fragment arguments unchanged.
        Bundle arguments = getIntent().getExtras();

        // Launch the appropriate fragment for the main content.
        fragment.setArguments(arguments);
        // Both the tag and the back stack name are "". The lookup in onBackPressed uses that same
        // value.
        replaceFragment(fragment, "");
    }

    /**
     * Called then the Activity's Back button is pressed.
     */
    @Override
    public void onBackPressed() {
        int backStackCount = fragmentManager.getBackStackEntryCount();

        // onCreate always pushes one entry. So back normally opens PandoraActivity instead of
        // popping this screen. super.onBackPressed runs only with an empty stack.
        if (backStackCount > 0) {
            // There are Fragments on the back stack. Get the name of the most recent one.
            String recentFragment = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(recentFragment);

            if (fragment instanceof Toggleable) {
                ((Toggleable) fragment).isToggled();
            }

            // Launch the PandoraActivity.
            ActivityTransitions.startActivityWithExtras(PandoraNowPlayingActivity.this, PandoraActivity.class, ActivityTransitions.TransitionType.SLIDE_LEFT, getIntent().getExtras());
        } else {
            // Otherwise, this is the last fragment; allow the superclass to handle onBackPressed.
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call to super.
        super.onCreate(savedInstanceState);

        // Set the content view.
        setContentView(ResourceIdsSetOne.activity_pandora_now_playing);

        // Set up the toolbar.
        setupToolbar();

        // Get a reference to the fragment manager.
        fragmentManager = getSupportFragmentManager();

        // Get the current ZoneId from ApplicationSingleton.
        ZoneId currentZone = ApplicationSingleton.getInstance().getActiveZone();

        // Get the media source of the current zone id.
        playerController = sourceController.getSource(currentZone);

        // Show the PandoraStationFragment.
        showNowPlayingFragment();

        // Start the check for 8 hours of Pandora playback without the user's interaction.
        PandoraInteractionTimer.startTimer(getApplication());

        // Create the IntentFilter.
        IntentFilter logoutIntentFilter = new IntentFilter();
        logoutIntentFilter.addAction("com.solrovia.garrabex.pandora.logout_task");

        // Create the BroadcastReceiver.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter holds only the logout action, so only that action reaches this
                // switch.
                String action = intent.getAction();

                switch (action) {
                    case "com.solrovia.garrabex.pandora.logout_task": {
                        // Handle logging out of Pandora by launching the PandoraActivity.
                        ActivityTransitions.startActivityWithExtras(PandoraNowPlayingActivity.this, PandoraActivity.class, ActivityTransitions.TransitionType.SLIDE_LEFT, null);
                    }
                    break;

                }
            }
        };
        // Register the logoutReceiver to handle the broadcast for logging out of Pandora.
        localBroadcastManager.registerReceiver(logoutReceiver, logoutIntentFilter);
    }


    /**
     * Unregisters the receiver registered in onCreate, so logout broadcasts are no longer
     * delivered after destruction.
     */
    @Override
    public void onDestroy() {
        // Call to super.
        super.onDestroy();

        // Unregister the logoutReceiver.
        localBroadcastManager.unregisterReceiver(logoutReceiver);
    }
}
