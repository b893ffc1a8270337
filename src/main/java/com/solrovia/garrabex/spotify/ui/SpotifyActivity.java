/*
 * Hosts the Spotify screens in one fragment container and moves between them in response to
 * in-process local broadcasts. On a fresh start it shows either the groups list or the connect
 * screen, depending on a launch extra. Later screens (group naming, device selection) are pushed
 * by broadcasts whose extras are copied into the new fragment's argument Bundle. Broadcasts that
 * arrive while the activity is not resumed are queued and re-sent from onResume, so fragment
 * transactions only run while resumed. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.solrovia.garrabex.spotify.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ContentSource;

import java.util.ArrayList;

public class SpotifyActivity extends GarraBexAppCompatActivityWithOptions {

    /**
     * True when the launch intent marks the activity as started from the zone module;
     * isNowPlayingRoot() combines it with launchGroups.
     */
    private boolean launchedFromZone;
    /**
     * Whether the groups list is shown instead of the connect screen; onNewIntent refreshes it
     * from each new intent that carries extras.
     */
    private boolean launchGroups;
    private FragmentManager fragmentManager;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastHelper;

    /**
     * Set in onResume and cleared in onPause, so the receiver can tell whether a fragment
     * transaction may run now.
     */
    private boolean isResumed;
    /**
     * Broadcasts received while not resumed, in arrival order; onResume re-sends them and then
     * empties the list.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    /**
     * Every caller passes its fragment's class name as the tag. The same string goes to both replace()
     * and addToBackStack().
     */
    private void replaceFragment(Fragment fragment, String tag) {
        // Each call pushes exactly one back stack entry, so the entry count equals the number of
        // screens shown; onBackPressed and the pop-to-tag action rely on that count.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        // TRANSIT_NONE asks for no standard transition on top of the custom slide animations set
        // above.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    private void showConnectFragment() {
        Fragment fragment = new SpotifyConnectFragment();
        replaceFragment(fragment, "SpotifyConnectFragment");
    }

    // Shows fragment to name a group.
    private void showGroupNameFragment(ContentSource contentSource) {
        Fragment fragment = new SpotifyGroupNameFragment();
        Bundle arguments = new Bundle();

        // The same key names the extra that onReceive reads for the rename action, so the
        // ContentSource passes from the broadcast into the fragment arguments.
        arguments.putSerializable("com.solrovia.garrabex.spotify.spotify_group_rename_serializable_arg", contentSource);
        fragment.setArguments(arguments);
        replaceFragment(fragment, "SpotifyGroupNameFragment");
    }

    private void showSelectDeviceFragment(String groupName, ContentSource contentSource) {
        Fragment fragment = new SpotifyGroupSelectDeviceFragment();

        Bundle arguments = new Bundle();
        // groupName is stored as received; it is null when the broadcast carried no such extra.
        arguments.putString("com.solrovia.garrabex.spotify.spotify_group_name_string_arg", groupName);
        arguments.putSerializable("com.solrovia.garrabex.spotify.spotify_group_edit_serializable_arg", contentSource);
        fragment.setArguments(arguments);

        replaceFragment(fragment, "SpotifyGroupSelectDeviceFragment");
    }

    private void showGroupsFragment() {
        Fragment fragment = new SpotifyGroupsFragment();
        replaceFragment(fragment, "SpotifyGroupsFragment");
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.SPOTIFY;
    }

    @Override
    protected String getServiceRootKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.SPOTIFY);
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    @Override
    protected boolean isNowPlayingRoot() {
        // Only a zone launch that does not open the groups list counts as now-playing root. For
        // example, launchedFromZone=true with launchGroups=false gives true, while
        // launchGroups=true always gives false.
        return (!launchGroups && launchedFromZone);
    }

    @Override
    public void onBackPressed() {
        // When getBackStackEntryCount() is 1 or less, super handles back instead.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStackImmediate();
        else {
            super.onBackPressed();

            // If super did not finish the activity, the app is sent to the main menu instead, with
            // the label string passed to transitionToMainMenu.
            if (!isFinishing()) {

                String toastMessage = "super.onBackPressed()";
                transitionToMainMenu(toastMessage);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.activity_spotify);
        setupToolbar();

        // Remove title
        getSupportActionBar().setTitle("");

        // Kept in a field because replaceFragment, onBackPressed, onNewIntent and the receiver all
        // use it.
        fragmentManager = getSupportFragmentManager();

        // Fragments are added only on a fresh start. After recreation launchGroups is read again
        // from the launch intent, as launchedFromZone is below.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();

            // Open action from groups
            launchGroups = false;
            if (extras != null) {
                launchGroups = extras.getBoolean("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean");
            }

            // The screen added here becomes back stack entry one, which onBackPressed never pops
            // itself.
            if (launchGroups) {
                showGroupsFragment();
            } else {
                showConnectFragment();
            }
        } else {
            launchGroups = getIntent().getBooleanExtra("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", false);
        }

        // Check out launch extras
        Intent intent = getIntent();
        // Read on every creation, including recreation, because it is not kept in the saved
        // instance state.
        launchedFromZone = intent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", false);

        // Six actions are listed, one for each case in onReceive below; no other action reaches
        // the switch.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.spotify.spotify_groups_fragment");
        filter.addAction("com.solrovia.garrabex.spotify.spotify_group_name_fragment");
        filter.addAction("com.solrovia.garrabex.spotify.spotify_group_select_device_fragment");
        filter.addAction("com.solrovia.garrabex.spotify.spotify_pop_to_specified_tag");
        filter.addAction("com.solrovia.garrabex.spotify.spotify_transition_to_main_menu_and_start_update");
        filter.addAction("com.solrovia.garrabex.spotify.spotify_transition_to_main_menu_and_start_update_available");

        localBroadcastHelper = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Hold broadcasts until the activity is resumed
                if (!isResumed) {
                    // The same Intent object is kept and later re-sent unchanged.
                    pendingIntents.add(intent);
                    return;
                }

                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.spotify.spotify_groups_fragment": {
                        showGroupsFragment();
                    } break;
                    case "com.solrovia.garrabex.spotify.spotify_group_name_fragment": {
                        ContentSource contentSource = (ContentSource) intent.getSerializableExtra("com.solrovia.garrabex.spotify.spotify_group_rename_serializable_arg");
                        showGroupNameFragment(contentSource);
                    } break;
                    case "com.solrovia.garrabex.spotify.spotify_group_select_device_fragment": {
                        String groupName = intent.getStringExtra("com.solrovia.garrabex.spotify.spotify_group_name_string_arg");
                        ContentSource contentSource = (ContentSource) intent.getSerializableExtra("com.solrovia.garrabex.spotify.spotify_group_edit_serializable_arg");
                        showSelectDeviceFragment(groupName, contentSource);
                    } break;
                    case "com.solrovia.garrabex.spotify.spotify_pop_to_specified_tag": {
                        String popTag = intent.getStringExtra("com.solrovia.garrabex.spotify.spotify_pop_tag");
                        // popBackStackImmediate(tag, 0) pops the entries above the one with that
                        // name and keeps that entry. Since tags are class names, a stack [Groups,
                        // GroupName, SelectDevice] with tag "SpotifyGroupsFragment" loses its two
                        // top entries. The count guard skips the pop when only the first screen is
                        // present.
                        if (fragmentManager.getBackStackEntryCount() > 1)
                            fragmentManager.popBackStackImmediate(popTag, 0);
                    } break;
                    case "com.solrovia.garrabex.spotify.spotify_transition_to_main_menu_and_start_update": {
                        // The flag reaches the main menu through setMainMenuExtras, which runs
                        // before the transition starts.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("com.solrovia.garrabex.StartUpdate", true);
                        setMainMenuExtras(bundle);

                        transitionToMainMenu("SPOTIFY_TRANSITION_TO_MAIN_MENU_AND_START_UPDATE_INTENT_ACTION");
                    } break;
                    case "com.solrovia.garrabex.spotify.spotify_transition_to_main_menu_and_start_update_available": {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("com.solrovia.garrabex.UpdateAvailable", true);
                        setMainMenuExtras(bundle);

                        transitionToMainMenu("SPOTIFY_TRANSITION_TO_MAIN_MENU_AND_START_UPDATE_AVAILABLE_INTENT_ACTION");
                    } break;
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        localBroadcastHelper.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        localBroadcastHelper.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Check out launch extras
        if (intent != null && intent.getExtras() != null) {
            // Both flags are overwritten only when the new intent carries extras; otherwise their
            // previous values stay.
            launchedFromZone = intent.getExtras().getBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", false);

            // Open action from groups
            launchGroups = intent.getExtras().getBoolean("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", false);
        }

        // Open action from groups
        if (launchGroups) {
            // The top screen is popped before the groups list is pushed, so the groups list takes
            // its place rather than stacking above it. When launchGroups is still true from an
            // earlier intent, the groups list is shown again.
            fragmentManager.popBackStackImmediate();
            showGroupsFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, broadcasts are queued instead of handled.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the queued intents are re-sent, so on delivery the receiver handles them
        // instead of queueing them again.
        isResumed = true;

        // process the pending intents
        for (Intent intent: pendingIntents) {
            localBroadcastHelper.sendBroadcast(intent);
        }
        // Cleared only after every queued intent has been passed to sendBroadcast().
        pendingIntents.clear();
    }
}
