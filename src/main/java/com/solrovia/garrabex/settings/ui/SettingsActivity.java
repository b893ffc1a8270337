package com.solrovia.garrabex.settings.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import settings.AboutFragment;
import settings.AdvancedSettingsFragment;
import settings.LicensesFragment;
import settings.SettingsFragment;
import settings.TroubleshootingFragment;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import app.update.state.UpdateAvailability;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The application's Settings Activity manages switching between all of the
 * various Fragments that reside under the Settings section.
 */
@Deprecated
public class SettingsActivity extends GarraBexAppCompatActivityWithMasterVolume {

    //Reference to the FragmentManager to be used with this Activity
    private FragmentManager fragmentManager;

    private BroadcastReceiver settingsReceiver;

    private boolean resumed;

    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    private ArrayList pendingIntents = new ArrayList<>();

    /**
     * Replaces the current fragment and adds it to the back stack. Uses a slide transition.
     * @param fragment Fragment to display
     * @param tag Tag name of the fragment
     */
    private void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT,
                ActivityTransitions.TransitionType.SLIDE_LEFT);

        transaction.replace(ViewIds.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);

        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        transaction.commit();
    }

    /**
     * Shows the SettingsFragment
     */
    private void showSettingsFragment() {
        replaceFragment(new SettingsFragment(), "SettingsFragment");
    }

    /**
     * Shows the AdvancedSettingsFragment
     */
    private void showAdvancedSettingsFragment() {
        replaceFragment(new AdvancedSettingsFragment(), "AdvancedSettingsFragment");
    }

    /**
     * Shows the AboutFragment
     */
    private void showAboutFragment() {
        replaceFragment(new AboutFragment(), "AboutFragment");
    }

    /**
     * Shows the LicensesFragment
     */
    private void showLicensesFragment() {
        replaceFragment(new LicensesFragment(), "LicensesFragment");
    }

    /**
     * Shows the TroubleshootingFragment
     */
    private void showTroubleshootingFragment() {
        replaceFragment(new TroubleshootingFragment(), "TroubleshootingFragment");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onBackPressed() {
        //Get the FragmentManager to determine current state of Fragments added to this Activity's view
        int iStackSize = fragmentManager.getBackStackEntryCount();
        String currentFragmentName;

        if (iStackSize > 1) {
            //More than one entry: pop the top fragment
            int index = iStackSize - 1;
            currentFragmentName = fragmentManager.getBackStackEntryAt(index).getName();

            switch (currentFragmentName) {

                case "SettingsFragment":
                    fragmentManager.popBackStackImmediate();
                    break;

                case "AdvancedSettingsFragment":
                    fragmentManager.popBackStackImmediate();
                    break;

                case "AboutFragment":
                    fragmentManager.popBackStackImmediate();
                    break;

                case "TroubleshootingFragment":
                    fragmentManager.popBackStackImmediate();
                    break;

                case "LicensesFragment":
                    fragmentManager.popBackStackImmediate();
                    break;

                default:
                    fragmentManager.popBackStackImmediate();
            }

        } else { //If stack is size 0 or 1 Finish the activity.

            finish();

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override //override the inherited onCreate()
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.activity_settings);

        setupToolbar();

        //Get a handle to this activity's FragmentManager
        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            showSettingsFragment();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.settings.settings_fragment");
        filter.addAction("com.solrovia.garrabex.settings.about_fragment");
        filter.addAction("com.solrovia.garrabex.settings.troubleshooting_fragment");
        filter.addAction("com.solrovia.garrabex.settings.licenses_fragment");
        filter.addAction("com.solrovia.garrabex.settings.advanced_settings_fragment");
        filter.addAction("com.solrovia.garrabex.settings.add_device_activity");
        filter.addAction("com.solrovia.garrabex.settings.update_system");
        filter.addAction("com.solrovia.garrabex.settings.faq");
        filter.addAction("com.solrovia.garrabex.settings.exit_application");

        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);

        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //The activity is not ready, add intent to be processed during onResume.
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }

                switch(intent.getAction()) {
                    case "com.solrovia.garrabex.settings.settings_fragment":
                        showSettingsFragment();
                        break;

                    case "com.solrovia.garrabex.settings.update_system":
                        checkForUpdates();
                        break;

                    case "com.solrovia.garrabex.settings.about_fragment":
                        showAboutFragment();
                        break;

                    case "com.solrovia.garrabex.settings.licenses_fragment":
                        showLicensesFragment();
                        break;

                    case "com.solrovia.garrabex.settings.troubleshooting_fragment":
                        showTroubleshootingFragment();
                        break;

                    case "com.solrovia.garrabex.settings.faq":
                        openTroubleshooting();
                        break;

                    case "com.solrovia.garrabex.settings.advanced_settings_fragment":
                        showAdvancedSettingsFragment();
                        break;

                    case "com.solrovia.garrabex.settings.add_device_activity":
                        launchAddDevice();
                        break;

                    case "com.solrovia.garrabex.settings.exit_application":
                        exitApplication();
                        break;
                }
            }
        };

        localBroadcastManager.registerReceiver(settingsReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(settingsReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        Iterator iterator = pendingIntents.iterator();
        while (iterator.hasNext()) {
            Intent intent = (Intent)iterator.next();
            localBroadcastManager.sendBroadcast(intent);
        }

        pendingIntents.clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void launchAddDevice() {
        if (!zoneManager.isWifiConnected()) {
            showSignInDialog();
        } else {
            if (ApplicationSingleton.getInstance().isSetupInProgress()) {
                Toast.makeText(getApplicationContext(), StringResourceIds.add_device_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                Intent addDeviceIntent = new Intent(getApplicationContext(), SetupInstructionsActivity.class);
                startActivityForResult(addDeviceIntent, 0);
            }
        }
    }

    private void openTroubleshooting() {
        Uri webpage = Uri.parse("http://www.vendor.example/support/trouble_shooting.html");
        ApplicationSingleton.getInstance();
        ApplicationSingleton.openUrl(this, webpage);
    }

    private void checkForUpdates() {
        UpdateManager appUpdater = UpdateManager.getInstance();
        if (!zoneManager.isWifiConnected()) {
            showSignInDialog();
        } else if (zoneManager.getSpeakers() == null || zoneManager.getSpeakers().size() < 1) {
            showNoSpeakersFoundDialog();
        } else {
            UpdateAvailability updateAvailability = appUpdater.getUpdateSession(null);
            if (updateAvailability != UpdateAvailability.NO_UPDATE) {
                Bundle args = new Bundle();
                args.putBoolean("com.solrovia.garrabex.UpdateAvailable", true);
                returnToMainMenu(args);
            } else {
                //Notify user that no update is available
                Toast.makeText(getApplicationContext(), StringResourceIds.no_update_available, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
