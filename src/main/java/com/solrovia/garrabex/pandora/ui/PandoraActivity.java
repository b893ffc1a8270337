package com.solrovia.garrabex.pandora.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.pandora.ui.nowplaying.PandoraNowPlayingActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCredentials;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import app.pandora.PandoraStatus;
import app.pandora.genres.PandoraBrowseGenresFragment;
import app.pandora.genres.PandoraGenreStationsFragment;
import app.pandora.search.PandoraSearchFragment;
import app.pandora.search.PandoraSearchViewAllFragment;
import pandora.fragments.PandoraAuthFragment;
import pandora.fragments.PandoraAuthorizeFragment;
import pandora.fragments.PandoraLaunchFragment;

/**
 * Activity that hosts the Pandora screens (launch, web sign-in, authorize, the listener's
 * stations, genres, search) in its fragment container, and moves between them on the local
 * broadcasts those screens send.
 */
public class PandoraActivity extends GarraBexAppCompatActivityWithMasterVolume {

    private FragmentManager fragmentManager;
    private BroadcastReceiver navigationReceiver;

    /**
     * The message shown for a failed station start.
     */
    public static int getErrorMessageResId(PlaybackError error) {
        if (error == PlaybackError.PLAYER_IS_BUSY || error == PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER) {
            return StringResourceIds.pandora_playback_error_message;
        }
        return StringResourceIds.generic_error;
    }

    /**
     * Helper for replacing a fragment; the back stack entry carries the fragment tag.
     */
    private void replaceFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(ViewIds.fragment_container, fragment, fragmentTag);
        transaction.addToBackStack(fragmentTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    private void showFragment(Fragment fragment, Bundle arguments, String fragmentTag) {
        fragment.setArguments(arguments);
        replaceFragment(fragment, fragmentTag);
    }

    /**
     * Signed in: the listener's stations; otherwise the launch screen with its sign-in button.
     */
    private void showStartFragment() {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (PandoraApi.getInstance().isConnected()) {
            showFragment(new PandoraStationListFragment(), getIntent().getExtras(), "PandoraStationListFragment");
        } else {
            showFragment(new PandoraLaunchFragment(), getIntent().getExtras(), "PandoraLaunchFragment");
        }
    }

    private void showDialogFragment(Intent intent, String tag) {
        DialogFragment dialog = new PandoraDialogFragment();
        Bundle arguments = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // The dialog reads its type as an int; the requests name it by their action.
        arguments.putInt("com.solrovia.garrabex.pandora.extra.alert_dialog_type", getDialogType(tag, arguments).ordinal());
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, tag);
    }

    private static PandoraDialogFragment.AlertDialogType getDialogType(String action, Bundle arguments) {
        switch (action) {
            case "com.solrovia.garrabex.pandora.delete_station_dialog_fragment":
                return PandoraDialogFragment.AlertDialogType.DELETE_STATION;
            case "com.solrovia.garrabex.pandora.rename_station_dialog_fragment":
                return PandoraDialogFragment.AlertDialogType.RENAME_STATION;
            case "com.solrovia.garrabex.pandora.add_variety_dialog_fragment":
                return PandoraDialogFragment.AlertDialogType.ADD_VARIETY;
            case "com.solrovia.garrabex.pandora.authentication_failed_dialog_fragment":
                return PandoraDialogFragment.AlertDialogType.AUTHENTICATION_FAILED;
            case "com.solrovia.garrabex.pandora.skip_limit_dialog_fragment":
                arguments.putInt("com.solrovia.garrabex.pandora.extra.error_message_index", PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED.ordinal());
                return PandoraDialogFragment.AlertDialogType.GENERAL_ERROR;
            case "com.solrovia.garrabex.pandora.login_fail":
                PandoraStatus status = (PandoraStatus) arguments.getSerializable("com.solrovia.garrabex.pandora.extra.login_fail_error_code");
                arguments.putInt("com.solrovia.garrabex.pandora.extra.error_message_index", status != null ? status.ordinal() : -1);
                return PandoraDialogFragment.AlertDialogType.ERROR_IN_LOGIN;
            default:
                return PandoraDialogFragment.AlertDialogType.SIGN_OUT;
        }
    }

    private void handleNavigation(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "com.solrovia.garrabex.pandora.launch_webview_login":
                showFragment(new PandoraAuthFragment(), intent.getExtras(), "PandoraAuthFragment");
                break;
            case "com.solrovia.garrabex.pandora.auth_code_received":
                showFragment(new PandoraAuthorizeFragment(), intent.getExtras(), "PandoraAuthorizeFragment");
                break;
            case "com.solrovia.garrabex.pandora.login_success":
            case "com.solrovia.garrabex.pandora.logout_task":
                showStartFragment();
                break;
            case "com.solrovia.garrabex.pandora.pop_caprica_login_fragment":
                fragmentManager.popBackStack();
                break;
            case "com.solrovia.garrabex.pandora.genre_stations_fragment":
                // The list's genre stations item opens the genres; a tapped genre (its name in the
                // extras) opens that genre's stations.
                showFragment(new PandoraBrowseGenresFragment(), intent.getExtras(), "PandoraBrowseGenresFragment");
                break;
            case "com.solrovia.garrabex.pandora.browse_genres_fragment":
                showFragment(new PandoraGenreStationsFragment(), intent.getExtras(), "PandoraGenreStationsFragment");
                break;
            case "com.solrovia.garrabex.pandora.create_station_fragment":
                showFragment(new PandoraSearchFragment(), intent.getExtras(), "PandoraSearchFragment");
                break;
            case "com.solrovia.garrabex.pandora.search_all_screen":
                showFragment(new PandoraSearchViewAllFragment(), intent.getExtras(), "PandoraSearchViewAllFragment");
                break;
            case "com.solrovia.garrabex.pandora.now_playing_fragment":
                ActivityTransitions.startActivityWithExtras(this, PandoraNowPlayingActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, intent.getExtras());
                break;
            case "com.solrovia.garrabex.pandora.now_playing_failure":
                Toast.makeText(this, intent.getIntExtra("com.solrovia.garrabex.pandora.extra.error_code", StringResourceIds.generic_error), Toast.LENGTH_SHORT).show();
                break;
            case "com.solrovia.garrabex.pandora.navigate_back_to_main_menu":
                goToMainMenu();
                break;
            default:
                // The dialog requests: the action says which dialog.
                showDialogFragment(intent, action);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.activity_pandora_now_playing);
        setupToolbar();
        fragmentManager = getSupportFragmentManager();
        // The SDK starts with the app's registration and the speaker the source browser names.
        PandoraCredentials credentials = new PandoraCredentials(getString(R.string.pandora_client_id), getString(R.string.pandora_client_secret), getString(R.string.pandora_redirect_url));
        PandoraApi.getInstance().start(getApplicationContext(), credentials, (DeviceGroup) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.pandora.launch_webview_login");
        filter.addAction("com.solrovia.garrabex.pandora.auth_code_received");
        filter.addAction("com.solrovia.garrabex.pandora.login_success");
        filter.addAction("com.solrovia.garrabex.pandora.logout_task");
        filter.addAction("com.solrovia.garrabex.pandora.pop_caprica_login_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.browse_genres_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.genre_stations_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.create_station_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.search_all_screen");
        filter.addAction("com.solrovia.garrabex.pandora.now_playing_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.now_playing_failure");
        filter.addAction("com.solrovia.garrabex.pandora.navigate_back_to_main_menu");
        filter.addAction("com.solrovia.garrabex.pandora.login_fail");
        filter.addAction("com.solrovia.garrabex.pandora.authentication_failed_dialog_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.logout_dialog_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.skip_limit_dialog_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.delete_station_dialog_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.rename_station_dialog_fragment");
        filter.addAction("com.solrovia.garrabex.pandora.add_variety_dialog_fragment");
        navigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleNavigation(intent);
            }
        };
        localBroadcastManager.registerReceiver(navigationReceiver, filter);

        if (savedInstanceState == null) {
            showStartFragment();
        }
    }

    @Override
    public void onBackPressed() {
        // The first screen leaves Pandora; deeper screens go back one step.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(navigationReceiver);
    }
}
