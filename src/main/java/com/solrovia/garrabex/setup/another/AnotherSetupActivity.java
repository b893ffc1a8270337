package com.solrovia.garrabex.setup.another;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.setup.rename.RenameSetupActivity;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.setup2.SetupAnotherFragment;

import garrabex.setup.WifiSetupController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AnotherSetupActivity extends GarraBexAppCompatActivityWithOptions {
    private BroadcastReceiver broadcastReceiver;
    private FragmentManager fragmentManager;

    private ApplicationSingleton speakerManager;
    private GarraBexController speakerListProvider;

    private DeviceGroup garraBexDevice;

    private ArrayList pendingIntents = new ArrayList();

    // Return fragment tag handed on to RenameSetupActivity
    private String returnFragmentTag = "";

    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(ResourceIdsSetOne.activityAnotherSetup);
        setupToolbar();

        // Retrieve values from intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing tag key falls back to "RenameMultiSetupFragment"; with no extras at all
            // the tag stays empty.
            returnFragmentTag = extras.getString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", "RenameMultiSetupFragment");
            // This may be null. The secondary button then shows a message unless more than one
            // device is connected.
            garraBexDevice = (DeviceGroup) extras.getSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
        }

        // Setup fragment manager
        fragmentManager = getSupportFragmentManager();

        // Grab the controller and ApplicationSingleton singletons
        speakerListProvider = GarraBexController.getInstance();
        speakerManager = ApplicationSingleton.getInstance();

        // Setup the action bar
        configureActionBar(false);

        if (savedInstance == null) {
            showSlideFirstFragment();
        }

        WifiSetupController.getInstance().setWifiEnabled(false);

        // Setup the BroadcastReceiver to handle button presses from the fragment
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.setup_another_primary_button");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.setup_another_secondary_button");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Block receive events while the activity is paused
                if (paused) {
                    // Intercept the intent so it can be played back when the activity is resumed
                    pendingIntents.add(intent);
                    return;
                }

                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "com.solrovia.garrabex.setup.caprica.view.setup_another_primary_button": {
                            // The primary button has been pressed, open SetupInstructionsActivity
                            // with this activity's extras
                            Bundle extras = AnotherSetupActivity.this.getIntent().getExtras();
                            if (extras == null) {
                                extras = new Bundle();
                            }
                            // This marks the extras so SetupInstructionsActivity knows it was
                            // opened from this screen. The incoming extras are passed on as well.
                            extras.putBoolean("com.solrovia.garrabex.setup.caprica.view.setup_another_intent_extra", true);
                            ActivityTransitions.startActivityWithExtras(AnotherSetupActivity.this, SetupInstructionsActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
                            // This screen is finished so it is not returned to after the next
                            // screen opens.
                            finishAfterTransition();
                            break;
                        }
                        case "com.solrovia.garrabex.setup.caprica.view.setup_another_secondary_button": {
                            // The secondary button has been pressed, open the renaming activity
                            // or show a temporary message depending on whether there are
                            // multiple devices that the user can rename.

                            // Update WifiSetupController to reflect that setup was completed without a name
                            WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.SETUP_COMPLETED_WITHOUT_NAME);

                            // Get the list of connected devices
                            List connectedDeviceList = new ArrayList();
                            // If this returns null, connectedDeviceList stays empty (size 0), and
                            // the single-device or message branch runs.
                            List pooledDeviceList = speakerListProvider.getSortedDevices(speakerManager.getDevices(), SortOrder.ALPHABETICAL);
                            if (pooledDeviceList != null) {
                                connectedDeviceList = speakerManager.getConnectedDevices(pooledDeviceList);
                            }

                            // If there are multiple devices, open the rename setup; else if there is
                            // a garraBexDevice, open the rename setup for just that device, otherwise
                            // show a message.
                            if (connectedDeviceList.size() > 1) {
                                launchRenameSetup();
                            } else if (garraBexDevice != null) {
                                launchRenameSetupWithDevice();
                            } else {
                                Toast.makeText(getApplicationContext(), StringResourceIds.renameUnavailableMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                }
            }
        };

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before replay so the replayed intents are handled instead of being
        // queued again.
        paused = false;
        Iterator iterator = pendingIntents.iterator();
        while (iterator.hasNext()) {
            Intent intent = (Intent) iterator.next();
            localBroadcastManager.sendBroadcast(intent);
        }
        // Clearing after replay keeps the same intents from being sent again on a later resume.
        pendingIntents.clear();
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Configure the ActionBar.
     * @param animateTitleChange boolean Flag handed to the action bar.
     */
    private void configureActionBar(boolean animateTitleChange) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(animateTitleChange);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Display the specified fragment and push it onto the back stack with a defined custom transition.
     * @param fragment Fragment The fragment to display.
     * @param fragmentTag String The tag associated with this fragment.
     */
    private void showFragment(Fragment fragment, String fragmentTag) {
        // A transaction is only started while the activity is alive, for example not after
        // finishAfterTransition has been called.
        if (!isFinishing() && !isDestroyed()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ActivityTransitions.setFragmentTransition(fragmentTransaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
            fragmentTransaction.replace(ViewIds.fragmentContainer, fragment, fragmentTag);
            // The fragment goes on the back stack under the same tag it was added with.
            fragmentTransaction.addToBackStack(fragmentTag);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();
        }
    }

    private void launchRenameSetup() {
        ActivityTransitions.startActivity(this, RenameSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
        finishAfterTransition();
    }

    private void launchRenameSetupWithDevice() {
        // Assemble the intent extras
        Bundle extras = new Bundle();
        // The tag from the incoming extras is passed on unchanged, including the fallback or empty
        // value.
        extras.putString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
        extras.putSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", garraBexDevice);

        // Open RenameSetupActivity with the extras
        ActivityTransitions.startActivityWithExtras(this, RenameSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
        finishAfterTransition();
    }

    private void showSlideFirstFragment() {
        SetupAnotherFragment fragment = new SetupAnotherFragment();
        showFragment(fragment, "SetupAnotherFragmentSlideFirst");
    }

    /**
     * Back does nothing here, so this screen is left only through one of its two buttons. Each
     * button either finishes the activity or shows a message.
     */
    @Override
    public void onBackPressed() {
        // Back presses are ignored on this activity.
    }
}
