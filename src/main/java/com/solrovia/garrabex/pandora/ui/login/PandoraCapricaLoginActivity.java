package com.solrovia.garrabex.pandora.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;

import util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import pandora.fragments.PandoraCapricaLoginFragment;

/**
 * Activity hosting the Caprica Login screen for the Pandora feature in GarraBex.
 */
public class PandoraCapricaLoginActivity extends GarraBexAppCompatActivityWithOptions {

    private FragmentManager fragmentManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver popReceiver;
    private boolean resumed;
    /**
     * Broadcasts that arrive while the activity is not resumed are held here and re-sent from
     * onResume, in arrival order.
     */
    private final ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    /**
     * Launches the Caprica Login Screen when the launching intent carries a
     * pandoraCapricaServiceLoginRequest with valid login details.
     */

    protected void handleCapricaLoginRequest() {
        Intent intent = getIntent();
        // The flag is cleared at the end of this block, so the same intent does not show the login
        // screen a second time.
        if (intent.getBooleanExtra("pandoraCapricaServiceLoginRequest", false)) {
            ZoneId zoneId = (ZoneId) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra");
            String userName = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra");
            MediaSource source = (MediaSource) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");
            String loginDetails = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra");

            StringBuilder sb = new StringBuilder();
            sb.append("Pandora caprica login :  onResumeFragment  start AsynTask loginDetails = ");
            sb.append(loginDetails);
            sb.append(" mUserNameFromCaprica = ");
            sb.append(userName);
            sb.append(" mSourceEnum = ");
            sb.append(source);
            sb.append(" mZoneEnum = ");
            sb.append(zoneId);

            // All three values must be present. Otherwise nothing is shown, but the flag is still
            // cleared below.
            if (StringUtils.isNotEmpty(loginDetails) && (source != null) && (zoneId != null)) {
                try {
                    // A malformed string, or any missing "uri", "deviceCode" or "userCode" key,
                    // throws JSONException. That is reported as invalid params for the active
                    // zone.
                    JSONObject jData = new JSONObject(loginDetails);
                    if (StringUtils.isNotEmpty(jData.getString("uri")) &&
                            StringUtils.isNotEmpty(jData.getString("deviceCode")) &&
                            StringUtils.isNotEmpty(jData.getString("userCode"))) {
                        String uri = jData.getString("uri");
                        StringBuilder sb1 = new StringBuilder();
                        sb1.append("launchCapricaLoginFragment: ");
                        sb1.append(uri);
                        if (!uri.startsWith("https://")) {
                            uri = "https://" + uri;
                        }

                        // The values are written back onto the launching intent, so getExtras()
                        // hands the fragment these keys along with every original extra.
                        intent.putExtra("uri", uri);
                        intent.putExtra("userCode", jData.getString("userCode"));
                        intent.putExtra("deviceCode", jData.getString("deviceCode"));
                        showLoginFragment(intent.getExtras());
                    }
                } catch (JSONException e) {
                    PandoraErrorHandler.getInstance().notifyError(PandoraStatus.GARRABEX_PANDORA_INVALID_PARAMS, ApplicationSingleton.getInstance().getActiveZone());
                    e.printStackTrace();
                }
            }
            intent.putExtra("pandoraCapricaServiceLoginRequest", false);
        }
    }

    /**
     * This will launch the Caprica Login Fragment
     *
     * @param extras the arguments for the login fragment
     */
    private void showLoginFragment(Bundle extras) {
        // Get the current back stack count and check if the login fragment is in the back stack and on top.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if ((backStackCount >= 1) && fragmentManager.getBackStackEntryAt(backStackCount - 1).getName().equals("PandoraCapricaLoginFragment")) {
            // Return early as PandoraCapricaLoginFragment is already present on the back stack and on top.
            return;
        }

        // Replace current fragment.
        Fragment fragment = new PandoraCapricaLoginFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "PandoraCapricaLoginFragment");
    }

    /**
     * Replaces current fragment with a new one.
     */
    private void replaceFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragment_container, fragment, fragmentTag);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Performs onBackPressed behavior by finishing the Activity after its transition.
     */
    @Override
    public void onBackPressed() {
        // Back closes the whole activity instead of popping fragments off the back stack.
        finishAfterTransition();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate() + ").append(savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.activity_pandora_caprica_login);
        setupToolbar();

        // Get a reference to the fragment manager.
        fragmentManager = getSupportFragmentManager();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only runs on a fresh start. After recreation, the fragment manager restores the existing
        // fragment from saved state.
        if (savedInstanceState == null && (getIntent() != null) && (getIntent().getExtras() != null)) {
            handleCapricaLoginRequest();
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.pandora.pop_caprica_login_fragment");
        // The receiver stays registered from onCreate to onDestroy, so pop requests can arrive
        // while paused. That is why they are queued rather than handled at once.
        popReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Check if the activity is not currently visible. If it is not, then store the incoming Intent so it
                // can be processed in later when this Activity gains visibility.
                if (!resumed) {
                    //  Add the incoming intent to the pendingIntents list and leave early.
                    pendingIntents.add(intent);
                    return;
                }

                // Process the incoming Intent.
                String action = intent.getAction();
                // The filter holds a single action, so only that action reaches this switch.
                switch (action) {
                    case "com.solrovia.garrabex.pandora.pop_caprica_login_fragment": {
                        // Close the login screen.
                        onBackPressed();
                    }
                    break;

                }
            }
        };
        localBroadcastManager.registerReceiver(popReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(popReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The activity is not currently resumed, set this to false.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The activity is currently resumed, set this to true.
        resumed = true;

        // Process any pending Intents in the pendingIntents list.
        for (Intent pending : pendingIntents) {
            new StringBuilder().append("onResume() - Process pending intent [").append(pending).append("]");
            // LocalBroadcastManager delivers on a later main-thread pass. The receiver therefore
            // never adds to the list while this loop is iterating. If the activity pauses before
            // delivery, the intent is queued again.
            localBroadcastManager.sendBroadcast(pending);
        }

        // Pending Intents were processed, clear them from our list.
        pendingIntents.clear();
    }
}
