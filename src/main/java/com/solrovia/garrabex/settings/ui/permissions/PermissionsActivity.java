package com.solrovia.garrabex.settings.ui.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.permission.WriteSettingsMissingFragment;
import app.settings.permission.WriteSettingsPermissionFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

/**
 * This class represents the activity which houses the write settings permission fragments.
 */

public class PermissionsActivity extends AppCompatActivity {

    // ********************************************************************************************
    // PRIVATE FINAL VARIABLES
    // ********************************************************************************************

    /*
     * The tag for logging from this class.
     */
    private final String logTag = "PermissionsActivity";

    // ********************************************************************************************
    // PRIVATE VARIABLES
    // ********************************************************************************************

    /*
     * Variable to hold onto our FragmentManager.
     */
    private FragmentManager fragmentManager;

    /*
     * Variable to hold our broadcast receiver for local updates.
     */
    private BroadcastReceiver transitionReceiver;

    /*
     * Variable to hold onto a LocalBroadcastManager used for all broadcast registrations.
     */
    private LocalBroadcastManager broadcastRegistry;

    /*
     * The indication of whether or not the flag needs to be added to the topmost Activity in the back stack.
     * This is true by default.
     */
    private boolean addFlagToBack;

    // ********************************************************************************************
    // PRIVATE METHODS
    // ********************************************************************************************

    /**
     * When this method is hit we should add MainActivity and finish out.
     */
    private void exitToMainMenu() {
        // MainActivity always gets a bundle; the result value is added only while addFlagToBack is
        // true, which is the default unless the launching intent sets the extra to false.
        Bundle bundle = new Bundle();
        if (addFlagToBack) {
            bundle.putInt("com.solrovia.garrabex.ActivityResultValue", 681);
        }
        launchMainActivity(bundle);
        // Both the back press and the transition_to_main_menu broadcast end here, so this activity
        // is closed every time MainActivity is launched from it.
        finish();
    }

    /**
     * Shows the given fragment in the fragment container with slide transitions. The same tag is
     * passed to the placement call and to the following call.
     */
    private void showFragment(Fragment fragmentForTransition, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT,
                ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragmentContainer, fragmentForTransition, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    private void showWriteSettingsMissingFragment() {
        showFragment(new WriteSettingsMissingFragment(), "WriteSettingsMissingFragment");
    }

    private void showWriteSettingsPermissionFragment() {
        showFragment(new WriteSettingsPermissionFragment(), "WriteSettingsPermissionFragment");
    }

    // ********************************************************************************************
    // PROTECTED METHODS
    // ********************************************************************************************

    /**
     * A reusable block of code to declare and set up the toolbar view for this activity.
     */
    protected final void setupToolbar() {
        // The layout set before this call must contain ViewIds.toolbar; otherwise this throws and
        // the activity fails to start.
        Toolbar mToolBar = (Toolbar) this.findViewById(ViewIds.toolbar);
        if (mToolBar == null) {
            throw new IllegalArgumentException("toolbar is not declared in this layout");
        }
        this.setSupportActionBar(mToolBar);
    }

    /**
     * This should be used when we need to launch the main activity when coming out of this one back to the main menu
     * of the application.
     *
     * @param data The bundle of information that we want MainActivity to receive, can be null.
     */
    protected void launchMainActivity(Bundle data) {
        // data may be null and is passed through unchanged.
        ActivityTransitions.startActivityWithExtras(this, MainActivity.class,
                ActivityTransitions.TransitionType.DEVICE_DEFAULT, data);
    }

    // ********************************************************************************************
    // PUBLIC METHODS
    // ********************************************************************************************

    @Override
    public void onBackPressed() {
        new StringBuilder().append("onBackPressed() [").append(this).append("]");
        // Back never steps back through the shown fragments; it always leaves for the main menu,
        // even after the missing fragment was shown.
        exitToMainMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate() [").append(this).append("]");
        super.onCreate(savedInstanceState);

        // The content view must be set before setupToolbar(), which looks the toolbar up in this
        // layout.
        this.setContentView(ResourceIdsSetOne.permissionsActivityLayout);

        setupToolbar();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringResourceIds.permissionsTitle);
        }

        // The receiver is registered in onCreate and unregistered in onDestroy, so it stays active
        // while the activity is stopped as well.
        IntentFilter transitionFilter = new IntentFilter();
        transitionFilter.addAction("com.solrovia.garrabex.settings.ui.permissions.transition_to_main_menu");
        transitionFilter.addAction("com.solrovia.garrabex.speaker.ui.update.write_settings_missing_fragment");
        broadcastRegistry = LocalBroadcastManager.getInstance(this);
        transitionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Any other action is ignored, since there is no default branch.
                switch (action) {
                    case "com.solrovia.garrabex.settings.ui.permissions.transition_to_main_menu":
                        exitToMainMenu();
                        break;
                    case "com.solrovia.garrabex.speaker.ui.update.write_settings_missing_fragment":
                        showWriteSettingsMissingFragment();
                        break;
                }
            }
        };
        broadcastRegistry.registerReceiver(transitionReceiver, transitionFilter);

        fragmentManager = getSupportFragmentManager();
        // Stays true when there are no extras or when the key is absent.
        addFlagToBack = true;

        // check if any activity options were incoming
        final Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            addFlagToBack = arguments.getBoolean("com.solrovia.garrabex.settings.ui.permissions.extra_add_flag_to_back", true);
        }

        // Only show fragment when not re-created.
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragment that was showing, so adding
            // one here again would duplicate it.
            showWriteSettingsPermissionFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast can call exitToMainMenu() on a
        // destroyed instance.
        broadcastRegistry.unregisterReceiver(transitionReceiver);
    }
}
