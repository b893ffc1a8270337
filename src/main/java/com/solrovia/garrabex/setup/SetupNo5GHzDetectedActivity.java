/*
 * Waits for a 5 GHz router to appear in the setup controller's broadcast device list. A background
 * thread rescans about once per second for up to TIMER_INTERVAL seconds under a progress dialog.
 * It stores the outcome in the static found5GHzNetwork flag and posts an empty message to
 * ActivityHandler. On the main thread, the handler either opens network selection limited to 5 GHz
 * networks or reveals this screen's views, which stay hidden during the first search. The primary
 * button repeats the search, and the secondary button moves on to the multiple-devices screen.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.lang.ref.WeakReference;
import java.util.List;

import garrabex.setup.RouterInformation;
import garrabex.setup.WifiBand;
import garrabex.setup.WifiSetupController;

public class SetupNo5GHzDetectedActivity extends GarraBexAppCompatActivityWithOptions {
    private final String packageName = "com.solrovia.garrabex";
    private final String logTag = "SetupNo5GHzDetectedActivity - ";
    private WifiSetupController deviceManager;
    private Context context;
    private TextView headerText;
    private Button primaryButton;
    private Button secondaryButton;
    /**
     * Static so the static handler class can read it. The search thread writes it just before
     * posting its message.
     */
    private static boolean found5GHzNetwork;
    private ActivityHandler handler;

    /**
     * Holds the activity only weakly so queued messages do not keep a destroyed activity alive. If
     * the activity is gone, the message is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<SetupNo5GHzDetectedActivity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            SetupNo5GHzDetectedActivity activity = activityRef.get();
            if (activity != null) {
                if(found5GHzNetwork){
                    activity.openNetworkSelection();
                }else{
                    activity.showViews();
                }
            }
        }

        private ActivityHandler(SetupNo5GHzDetectedActivity activityHandler){
            activityRef = new WeakReference<>(activityHandler);
        }
    }

    /**
     * Returns true at the first entry whose band is GHZ_5, and false for an empty list. Every
     * entry is cast to RouterInformation.
     */
    private boolean scanFor5GHzNetwork() {
        List broadcastDevices = deviceManager.getBroadcastDevices();
        boolean result = false;

        for (int i = 0; i < broadcastDevices.size(); i++) {
            RouterInformation routerInformation = (RouterInformation) broadcastDevices.get(i);
            if (routerInformation.getBand() == WifiBand.GHZ_5) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void openNetworkSelection(){
        Intent nextScreen = new Intent(context, SetupSelectNetworkActivity.class);
        // FORWARD_RESULT hands this activity's result target to the next screen, and finish then
        // removes this screen from the stack.
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        nextScreen.putExtra("showOnly5GHzNetworks",true);
        startActivity(nextScreen);
        finish();
    }

    private void hideViews(){
        getSupportActionBar().hide();
        // INVISIBLE keeps the views' layout space, so revealing them later does not shift the
        // layout.
        headerText.setVisibility(View.INVISIBLE);
        primaryButton.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);
    }

    private void showViews(){
        getSupportActionBar().show();
        headerText.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
    }

    private void configureActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void searchFor5GHzNetwork() {
        // Not cancelable, so the screen stays blocked until the search thread dismisses the
        // dialog.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(StringResourceIds.search_progress_message), true, false);
        new Thread(new Runnable() {
            int secondsSlept = 0;
            public void run() {
                secondsSlept = 0;
                // Each pass sleeps first and then scans. With TIMER_INTERVAL at 5, that gives up
                // to five scans, the first after about one second.
                while (secondsSlept < TIMER_INTERVAL) {
                    try {
                        Thread.sleep(1000);
                        new StringBuilder().append(logTag).append("searchFor5GHzNetwork, slept for ").append(secondsSlept).append("");
                        secondsSlept++;
                    } catch (InterruptedException e) {}
                    // The scan runs even if the sleep was interrupted. In that case secondsSlept
                    // is not advanced for that pass.
                    if(scanFor5GHzNetwork()){
                        progressDialog.dismiss();
                        found5GHzNetwork = true;
                        Message message = handler.obtainMessage();
                        handler.sendMessage(message);
                        return;
                    }
                }
                progressDialog.dismiss();
                found5GHzNetwork = false;
                Message message = handler.obtainMessage();
                handler.sendMessage(message);

            }
        }).start();
    }

    /**
     * Number of one-second search passes before giving up.
     */
    private static final int TIMER_INTERVAL = 5;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        new StringBuilder().append(logTag).append("onActivityResult called ").append(resultCode).append("");
        super.onActivityResult(requestCode, resultCode, intent);

        // Return to main activity when finish is signaled
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException npe) {
            new StringBuilder().append(logTag).append(npe.getMessage()).append("");
            throw npe;
        }
        setContentView(ResourceIdsSetOne.setup_no_5ghz_detected);
        setupToolbar();
        configureActionBar();
        deviceManager = WifiSetupController.getInstance();
        context = this;
        handler = new ActivityHandler(this);

        headerText = (TextView) findViewById(ViewIds.header_text);
        primaryButton = ((Button) findViewById(ViewIds.primary_button));
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFor5GHzNetwork();
            }
        });

        secondaryButton = ((Button) findViewById(ViewIds.secondary_button));
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextScreen = new Intent(v.getContext(), SetupMultipleDevicesDetectedActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of that screen in the task
                // and removes the screens above it.
                nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(nextScreen);
                finish();
            }
        });

        // Reset here because the static flag outlives earlier instances of this activity.
        found5GHzNetwork = false;
        hideViews();
        searchFor5GHzNetwork();

    }
}
