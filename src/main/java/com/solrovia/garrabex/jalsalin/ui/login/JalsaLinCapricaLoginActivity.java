/*
 * Hosts a single login fragment for a login request carried in the launching intent's extras. On
 * first creation it reads a JSON string with uri, userCode and deviceCode, puts those values back
 * into the intent's extras and shows the fragment with them, or finishes at once when the request
 * is incomplete. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * closes the activity on a pop request. Broadcasts that arrive while the activity is paused are
 * held in pendingIntents and sent again on the next resume.
 */
package com.solrovia.garrabex.jalsalin.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.Iterator;

import app.dornetia.JalsaLinCapricaLoginFragment;

import util.StringUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JalsaLinCapricaLoginActivity extends GarraBexAppCompatActivityWithOptions {

    private LocalBroadcastManager                   localBroadcastManager;
    private FragmentManager       fragmentManager;
    private BroadcastReceiver     receiver;
    /**
     * Raw list of the Intents received while paused. onResume casts each element back to Intent
     * and empties the list.
     */
    private final ArrayList       pendingIntents = new ArrayList();
    // false while paused; received intents are queued until the next resume
    private boolean               resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate() + ").append(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.LAYOUTID_FRAGMENT_CONTAINER_WITH_ACTION_BAR);
        setupToolbar();
        fragmentManager = getSupportFragmentManager();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Only a fresh start reads the request. On recreation from saved state, the fragment
        // manager restores the fragment itself, so adding it here would show it twice.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    processLoginRequest();
                }
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.jalsalin.pop_caprica_login_fragment");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!resumed) {
                    pendingIntents.add(intent);
                } else {
                    String action = intent.getAction();
                    // The filter admits only the pop action, so action is non-null here and the
                    // switch has only that case.
                    switch (action) {
                        case "com.solrovia.garrabex.jalsalin.pop_caprica_login_fragment":
                            // onBackPressed is overridden to finish the activity, so a pop request
                            // closes the whole activity, not just the top fragment.
                            onBackPressed();
                            break;
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    protected boolean hasUpNavigation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finishAfterTransition();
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
        // LocalBroadcastManager delivers on the main thread after this method returns, so each
        // re-sent intent reaches the receiver once resumed is true. If the activity pauses again
        // before delivery, the intent is simply queued again.
        Iterator iterator = pendingIntents.iterator();
        while (iterator.hasNext()) {
            Intent intent = (Intent) iterator.next();
            new StringBuilder().append("onResume() - Process pending intent [").append(intent).append("]");
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    /**
     * Acts only while the request flag extra is true. A missing combo device id, source or zone
     * ends the activity without showing anything.
     */
    protected void processLoginRequest() {
        // caprica login request
        final Intent intent = getIntent();
        if (intent.getBooleanExtra("jalsaLinCapricaServiceLoginRequest", false)) {
            ZoneId zone = (ZoneId) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra");
            String username = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra");
            MediaSource source = (MediaSource) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");
            String comboDeviceId = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra");
            String mUserNameFromCaprica = username;
            MediaSource mSourceEnum = source;
            ZoneId mZoneEnum = zone;
            String loginDetails = comboDeviceId;
            new StringBuilder().append("JalsaLin caprica login :  onResumeFragment  start AsynTask loginDetails = ").append(loginDetails).append(" mUserNameFromCaprica = ").append(mUserNameFromCaprica).append(" mSourceEnum = ").append(mSourceEnum).append(" mZoneEnum = ").append(mZoneEnum);
            if (!StringUtils.isNotEmpty(loginDetails) || mSourceEnum == null || mZoneEnum == null) {
                finishAfterTransition();
            } else {
                try {
                    /* loginDetails format is  {"uri":"<>","userCode":"<>","deviceCode":"<>"} */
                    JSONObject json = new JSONObject(loginDetails);
                    // getString throws JSONException when a key is absent. An empty value instead
                    // ends the activity without an exception.
                    if (StringUtils.isNotEmpty(json.getString("uri"))
                            && StringUtils.isNotEmpty(json.getString("deviceCode")) && StringUtils.isNotEmpty(json.getString("userCode"))) {
                        String uri = json.getString("uri");

                        if (!uri.startsWith("https://")) {
                            uri = "https://" + uri;
                        }

                        StringBuilder builder = new StringBuilder();
                        builder.append("launchCapricaLoginFragment").append(uri.toString()).append(", ").append(json.getString("userCode")).append(", ").append(json.getString("deviceCode"));
                        // The parsed values are written into the launching intent so that
                        // getExtras() hands the fragment these three keys together with every
                        // original extra.
                        intent.putExtra("uri", uri);
                        intent.putExtra("userCode", json.getString("userCode"));
                        intent.putExtra("deviceCode", json.getString("deviceCode"));

                        Bundle args = intent.getExtras();
                        showCapricaLoginFragment(args);
                    } else {
                        finishAfterTransition();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishAfterTransition();
                }
            }
            // Runs on both the success and the failure paths, so a later call with the same intent
            // finds the flag false and does nothing.
            intent.putExtra("jalsaLinCapricaServiceLoginRequest", false);
        }
    }

    private void showCapricaLoginFragment(Bundle bundle) {
        int stackCount = fragmentManager.getBackStackEntryCount();
        // The fragment is added only when the back stack is empty or its top entry's name differs
        // from "JalsaLinCapricaLoginFragment".
        if (stackCount < 1 || !fragmentManager.getBackStackEntryAt(stackCount - 1).getName().equals("JalsaLinCapricaLoginFragment")) {
            Fragment fragment = new JalsaLinCapricaLoginFragment();
            fragment.setArguments(bundle);
            addFragment(fragment, "JalsaLinCapricaLoginFragment");
        }
    }

    /**
     * Replaces whatever is in FRAGMENT_HOLDER and records the change on the back stack under a
     * null name. The string is used only as the fragment tag. The slide animations are set before
     * the transition style is set to none.
     */
    private void addFragment(Fragment fragment, String str) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.FRAGMENT_HOLDER, fragment, str);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }
}
