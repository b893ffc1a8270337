/*
 * Shows a login fragment when the activity is launched with a login request whose extras carry a
 * JSON string holding a verification URI, a device code and a user code, and closes the screen
 * when a local broadcast asks for it. On first creation only, handleCapricaLoginRequest parses
 * that JSON, copies the three values back onto the launch intent under the same keys, and passes
 * the intent's extras to a new CapricaLoginFragment. A receiver registered in onCreate and
 * unregistered in onDestroy finishes the activity on the pop action. Broadcasts that arrive while
 * the activity is paused are queued and re-sent from onResume.
 */
package com.solrovia.garrabex.amazon.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import amazonlogin.CapricaLoginFragment;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class AmazonCapricaLoginActivity extends GarraBexAppCompatActivityWithOptions {

    /**
     * These keys are used both to read fields out of the JSON login details and to store them back
     * on the intent, so the fragment finds them under the same names.
     */
    public static String URI_EXTRA = "uri";
    public static String USER_CODE_KEY = "userCode";
    public static String DEVICE_CODE_KEY = "deviceCode";

    private FragmentManager fragmentManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver loginReceiver;
    /**
     * True between onResume and onPause; the receiver reads it to decide whether to act on a
     * broadcast now or queue it.
     */
    private boolean resumed;
    private final ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Back always finishes the whole activity with its exit transition, because super is not
        // called and so the fragment back stack is never popped one entry at a time.
        finishAfterTransition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate() + ").append(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.loginActivityLayout);
        setupToolbar();

        fragmentManager = getSupportFragmentManager();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Handles the amazon login request in case the Activity is created from caprica but we don't have any saved state.
        if (savedInstanceState == null && getIntent() != null && getIntent().getExtras() != null) {
            // With saved state present the activity is being recreated, so the request is skipped
            // here; the method also clears the request flag so the same intent is handled at most
            // once.
            handleCapricaLoginRequest();
        }

        // Closes the login screen on request; intents received while paused are replayed in onResume().
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.solrovia.garrabex.amazon.pop_caprica_login_fragment");

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A paused activity stores the intent instead of finishing, and onResume re-sends
                // it, so finishing only happens while the activity is in the foreground.
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }
                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.amazon.pop_caprica_login_fragment":
                        onBackPressed();
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    /**
     * Reads the Caprica login details from the launch {@link Intent} and shows the login fragment.
     */
    private void handleCapricaLoginRequest() {

        Intent intent = getIntent();
        // The flag defaults to false, so intents that do not set it pass through without showing
        // anything.
        if (intent.getBooleanExtra("amazonCapricaServiceLoginRequest", false)) {

            ZoneId zoneFromCaprica = (ZoneId) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra");
            String userNameFromCaprica = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra");

            MediaSource sourceFromCaprica =  (MediaSource) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");

            String loginDetails = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra");

            new StringBuilder().append("Amazon caprica login :  onResumeFragment  start AsynTask loginDetails = ")
                    .append(loginDetails).append(" mUserNameFromCaprica = ")
                    .append(userNameFromCaprica).append(" mSourceEnum = ")
                    .append(sourceFromCaprica).append(" mZoneEnum = ")
                    .append(zoneFromCaprica);


            // All three inputs must be present, otherwise no fragment is shown; the flag is still
            // cleared below either way.
            if (StringUtils.isNotEmpty(loginDetails)
                    && sourceFromCaprica != null
                    && zoneFromCaprica != null) {
                try {
                    JSONObject jsonObject = new JSONObject(loginDetails);
                    // getString throws JSONException when a key is absent, which the catch below
                    // swallows, so a missing key and an empty value both end without a fragment.
                    if (StringUtils.isNotEmpty(jsonObject.getString(URI_EXTRA))
                            && StringUtils.isNotEmpty(jsonObject.getString(DEVICE_CODE_KEY))
                            && StringUtils.isNotEmpty(jsonObject.getString(USER_CODE_KEY))) {
                        String uri = jsonObject.getString(URI_EXTRA);
                        if (!uri.startsWith("https://")) {
                            uri = "https://" + uri;
                        }
                        intent.putExtra(URI_EXTRA, uri);
                        intent.putExtra(USER_CODE_KEY, jsonObject.getString(USER_CODE_KEY));
                        intent.putExtra(DEVICE_CODE_KEY, jsonObject.getString(DEVICE_CODE_KEY));
                        // The fragment receives every extra on the launch intent, including the
                        // three values written just above.
                        showLoginFragment(intent.getExtras());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //
            // Clear the flag so the request is handled only once.
            //
            intent.putExtra("amazonCapricaServiceLoginRequest", false);
        }
    }

    private void showLoginFragment(Bundle parameters) {
        // Only the topmost back stack entry is checked, by name; with an empty back stack the
        // fragment is always added.
        int stackPosition = fragmentManager.getBackStackEntryCount();
        if (stackPosition >= 1) {
            FragmentManager.BackStackEntry topManager = fragmentManager.getBackStackEntryAt(stackPosition - 1);
            if (topManager.getName().equals("AmazonCapricaLoginFragment")) {
                return;
            }
        }
        CapricaLoginFragment amazonLogin = new CapricaLoginFragment();
        amazonLogin.setArguments(parameters);
        addFragmentWithSlide(amazonLogin, "AmazonCapricaLoginFragment");
    }

    private void addFragmentWithSlide(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();

        ActivityTransitions.setFragmentTransition(transaction,
                ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);

        // replace swaps whatever is in the container for this fragment, and the back stack entry
        // makes it poppable; the slide animations come from ActivityTransitions, so no standard
        // transition is layered on top.
        transaction.replace(ViewIds.fragmentContainer, fragment, tag)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Process any pending intents
        for (Intent pending : pendingIntents) {
            new StringBuilder().append("onResume() - Process pending intent [")
                    .append(pending).append("]");

            // LocalBroadcastManager delivers these later on the main thread, when resumed is
            // already true, so the receiver acts on them instead of queueing them again.
            localBroadcastManager.sendBroadcast(pending);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The manager is only assigned in onCreate, so this guards the unregister call.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(loginReceiver);
        }
    }

}
