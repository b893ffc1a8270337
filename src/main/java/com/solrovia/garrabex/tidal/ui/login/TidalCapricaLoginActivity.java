package com.solrovia.garrabex.tidal.ui.login;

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
import app.tidal.ui.TidalCapricaLoginFragment;
import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which hosts the capabilities to handle the authorization flow for Tidal login requests coming from caprica.
 *
 */
public class TidalCapricaLoginActivity extends GarraBexAppCompatActivityWithOptions {

    /**
     * Broadcasts that arrive while the activity is not resumed are queued here and replayed in
     * onResume.
     */
    private final ArrayList<Intent> pendingIntents = new ArrayList<>();
    private boolean resumed;
    private androidx.fragment.app.FragmentManager fragmentManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver loginReceiver;

    /**
     * An overridden method which returns true to indicate this is the Caprica login flow.
     *
     * @return True indicating this is the caprica login flow.
     */
    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    /**
     * A method which handles external caprica login requests.
     */
    protected void handleCapricaLoginRequest() {
        Intent intent = getIntent();
        if(intent.getBooleanExtra("tidalCapricaServiceLoginRequest", false)) {
            ZoneId mZoneEnum = (ZoneId) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra");
            String mUserNameFromCaprica = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra");
            MediaSource mSourceEnum = (MediaSource) intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");
            String loginDetails = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra");

            // All three extras must be present; otherwise no fragment is shown, but the request
            // flag below is still cleared.
            if (StringUtils.isNotEmpty(loginDetails) && mSourceEnum != null
                    && mZoneEnum != null) {

                try {
                    JSONObject json = new JSONObject(loginDetails);

                    // getString throws JSONException for a missing key, which is caught below; a
                    // present but empty value just skips the fragment.
                    if (StringUtils.isNotEmpty(json.getString("uri")) && StringUtils.isNotEmpty(json.getString("deviceCode")) && StringUtils.isNotEmpty(json.getString("userCode"))) {
                        String uri = json.getString("uri");
                        if(!uri.startsWith("https://")){
                            uri = "https://" + uri;
                        }
                        // The parsed values are put on the activity's own intent, so getExtras()
                        // hands them to the fragment along with the original extras.
                        intent.putExtra("uri", uri);
                        intent.putExtra("userCode", json.getString("userCode"));
                        intent.putExtra("deviceCode", json.getString("deviceCode"));
                        showLoginFragment(intent.getExtras());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the flag means a later call with this same intent is ignored.
            intent.putExtra("tidalCapricaServiceLoginRequest", false);
        }
    }

    private void showLoginFragment(Bundle extras){
        // index is -1 when getBackStackEntryCount() returns 0, and the name check below is skipped.
        int index = fragmentManager.getBackStackEntryCount()-1;
        // Returns early when the entry at the last index already has this name, so repeated
        // requests do not stack duplicate login fragments.
        if(index >= 0 && fragmentManager.getBackStackEntryAt(index).getName().equals("TidalCapricaLoginFragment")){
            //already showing
            return;
        }
        TidalCapricaLoginFragment fragment = new TidalCapricaLoginFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "TidalCapricaLoginFragment");
    }

    /**
     * Replaces a fragment in this activity.
     *
     * @param fragment The fragment to be replace.
     * @param tag The tag of the fragment to be added to the fragmentManager.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //Replace this fragment on back stack and set transition.
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragmentContainer, fragment, tag);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the whole activity finishes with its transition.
        finishAfterTransition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.activityTidalCapricaLogin);

        setupToolbar();

        fragmentManager = getSupportFragmentManager();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //Handle possible caprica login request.
        if (savedInstanceState == null) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                handleCapricaLoginRequest();
            } else {
                //This Activity was called without an intent or extras.
            }
        }
        //Register the local broadcast receiver that closes this login screen on request.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.tidal.pop_caprica_login_fragment");

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused the intent is only stored, so the activity is finished only while
                // resumed.
                if (resumed == false) {
                    pendingIntents.add(intent);
                    return;
                }

                String action = intent.getAction();
                switch(action){
                    case "com.solrovia.garrabex.tidal.pop_caprica_login_fragment":
                        TidalCapricaLoginActivity.this.onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        };

        localBroadcastManager.registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // localBroadcastManager is null only if onCreate did not reach its assignment.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(loginReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before the replay so the loop runs with the activity already marked as
        // resumed.
        resumed = true;
        for (Intent intent : pendingIntents) {
            // Process stored intent instances so that it's behavior is similar to if we'd just received the broadcast when active.
            localBroadcastManager.sendBroadcast(intent);
        }
        // Cleared after the loop rather than inside it, since removing from the list during the
        // for-each would throw ConcurrentModificationException.
        pendingIntents.clear();
    }
}
