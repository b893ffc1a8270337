/*
 * Shows WifiSetupFragment with the launch intent's extras and finishes when a local broadcast
 * reports that the fragment is complete. The broadcast counts only while the activity is resumed;
 * one that arrives while paused is dropped rather than queued. A back press cancels instead: it
 * clears the transition listener, sets RESULT_CANCELED and finishes every activity of the task's
 * affinity.
 */
package com.solrovia.garrabex.speaker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

import app.devicesetup2.WifiSetupFragment;

/**
 * Hosts the Wi-Fi setup fragment and finishes when that fragment reports completion.
 */
public class WifiActivity extends GarraBexAppCompatActivityWithOptions implements GarraBexAppCompatActivityWithOptions.WifiTransitionListener {

    /** Used to receive the Wi-Fi fragment's completion broadcast. */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Stays false until onResume and is read by the receiver to decide whether to act.
     */
    private boolean resumed;

    @Override
    protected void onPause() {

        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {

        super.onResume();

        resumed = true;

        // The transition listener is set again on every resume.
        setTransitionListener(this);
    }

    @Override
    protected void onDestroy() {

        // Unregisters the receiver that was registered at the end of onCreate.
        if (localBroadcastManager != null && localBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.activityWifi);

        setupToolbar();

        resetSystemUiVisibility();

        // Create the Wi-Fi setup fragment and show it.
        Bundle bundle = getIntent().getExtras();
        Fragment wifiFragment = new WifiSetupFragment();
        if (bundle != null) {
            // Without extras, the fragment gets no arguments at all.
            wifiFragment.setArguments(bundle);
        }
        replaceFragment(wifiFragment, "startup.WifiFragment");

        // Register receiver to finish activity as needed.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.speaker.startup.wifi_fragment_complete");
        localBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (!resumed) {
                    // A completion broadcast received while paused is dropped, so the activity
                    // stays open.
                    return;
                }

                String action = intent.getAction();
                if (action.equals("com.solrovia.garrabex.speaker.startup.wifi_fragment_complete")) {
                    finish();
                }
            }
        };
        localBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
    }

    private void replaceFragment(Fragment fragment, String tag) {

        // Show the requested fragment and add it to the back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.wifiFragmentContainer, fragment, tag);
        // The back stack entry is named by the same tag. Because onBackPressed does not call
        // super, a back press finishes the activity instead of popping this entry.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    @Override
    public void onWifiTransition() { }

    @Override
    public boolean isTransitionBlocked() {
        return true;
    }

    @Override
    public void onBackPressed() {

        // Cleared before finishing, as the counterpart of setting it in onResume.
        setTransitionListener(null);

        // Report cancellation and finish all activities of this affinity.
        setResult(Activity.RESULT_CANCELED);
        // finishAffinity finishes this activity and those below it in the task that share its
        // affinity.
        finishAffinity();
    }

    private void resetSystemUiVisibility() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // A value of 0 clears every system UI visibility flag, so the status and navigation bars
        // are shown.
        int uiOptions = 0;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
