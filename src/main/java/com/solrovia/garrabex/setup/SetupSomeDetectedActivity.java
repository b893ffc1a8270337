/*
 * Shows every Wi-Fi network the setup controller knows about, with an icon marking which ones
 * match a detected device group, and offers retry and naming. Retry shows a progress dialog and
 * starts a thread that checks once per second, for up to ten seconds, whether the number of device
 * groups equals the number of Wi-Fi networks. When the check passes or time runs out, the thread
 * posts to a main-thread handler that calls navigateAfterDetection. With no groups, the not-found
 * screen opens. When every network is matched, a naming screen opens. When some are missing, the
 * list is rebuilt. Back asks for confirmation before setup restarts, and a 4001 result from a
 * child is passed up.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import garrabex.setup.WifiNetwork;
import garrabex.setup.WifiSetupController;

public class SetupSomeDetectedActivity extends GarraBexAppCompatActivityWithOptions {

    private final String packageName = "com.solrovia.garrabex";
    private final String logTag = "SpeakerSomeDetectedActivity - ";

    private ApplicationSingleton controller;
    private WifiSetupController deviceManager;
    private DetectionHandler handler;
    private DetectedSpeakerAdapter adapter;

    private Button nameDeviceButton;
    private Button retryButton;

    /**
     * Chooses the next screen from the two counts. With 0 groups, the not-found screen opens. With
     * 1 group of 1 network, the choose-name screen opens with that group's paired host id. With 3
     * groups of 3 networks, the name-device screen opens. With 2 groups of 3 networks, the list is
     * rebuilt and this screen stays. If groups outnumber networks, no branch runs.
     * FLAG_ACTIVITY_FORWARD_RESULT together with finish() sends the next screen's result to
     * whoever started this one.
     */
    private void navigateAfterDetection(){
        int numberOfDetectedSolroviaDevices = deviceManager.getSolroviaNetworks().size();
        if(numberOfDetectedSolroviaDevices == 0){
            Intent intent = new Intent(getApplicationContext(), SetupDevicesNotFoundActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if(deviceManager.getSolroviaNetworks().size() == deviceManager.getWifiNetworks().size()){
            if(numberOfDetectedSolroviaDevices == 1){
                controller.setSetupInProgress(true);

                Intent intent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
                intent.putExtra("renameSpeakersFromVolumePage", false);
                intent.putExtra("theIDOfTheDeviceToRename", ((DeviceGroup) deviceManager.getSolroviaNetworks().get(0)).getPairedHostId());

                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            } else{
                Intent intent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        } else if(numberOfDetectedSolroviaDevices < deviceManager.getWifiNetworks().size()){
            populateDetectedList();
        }
    }

    private void configureActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * The dialog cannot be cancelled, so the user waits until the thread dismisses it. elapsed
     * counts only completed one-second sleeps, so an interrupted sleep does not use up the
     * ten-step budget. Both exit paths dismiss the dialog and post one message, which makes the
     * handler run navigateAfterDetection on the main thread.
     */
    private void waitForDetection(){
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(StringResourceIds.detectingDevicesMessage), true, false);

        Thread detectionWaitThread = new Thread(new Runnable(){
            int elapsed = 0;
            public void run(){
                elapsed = 0;
                while(elapsed < 10){
                    try{
                        Thread.sleep(1000);
                        elapsed++;
                    }catch(InterruptedException e){

                    }
                    // The thread leaves as soon as the counts match. If that happens after three
                    // seconds, navigation follows then rather than after the full ten.
                    if(deviceManager.getSolroviaNetworks().size() == deviceManager.getWifiNetworks().size()){
                        dialog.dismiss();
                        Message message = handler.obtainMessage();
                        handler.sendMessage(message);
                        return;
                    }
                }
                dialog.dismiss();
                Message message = handler.obtainMessage();
                handler.sendMessage(message);
            }
        });

        detectionWaitThread.start();
    }

    /**
     * The row is an index into getWifiNetworks, in the same order the list items are built. The
     * result is true as soon as any group's paired host id contains this network's id, and false
     * if the group list is empty.
     */
    private boolean matchesConfiguredDevice(int row){
        WifiNetwork listedNetwork = (WifiNetwork) deviceManager.getWifiNetworks().get(row);
        List<DeviceGroup> solroviaNetworks = deviceManager.getSolroviaNetworks();
        boolean retVal = false;
        for(int i = 0; i < solroviaNetworks.size(); i++){
            if(solroviaNetworks.get(i).getPairedHostId().contains(listedNetwork.getNetworkId())){
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Each row reads "name (id)". A new adapter is set on every call, so the icons are worked out
     * again against the current groups.
     */
    public void populateDetectedList(){
        ArrayList<String> items = new ArrayList<String>();
        for(int i = 0; i < deviceManager.getWifiNetworks().size(); i++){
            items.add(((WifiNetwork) deviceManager.getWifiNetworks().get(i)).getName() + " (" + ((WifiNetwork) deviceManager.getWifiNetworks().get(i)).getNetworkId() + ")");
        }
        adapter = new DetectedSpeakerAdapter(this, ResourceIdsSetOne.listItemLayout, items);
        ((ListView)findViewById(android.R.id.list)).setAdapter(adapter);
    }

    /**
     * Passes a 4001 result up in the same way as the other setup screens, so a parent that handles
     * the code can also close.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        String logMessage = "SpeakerSomeDetectedActivity - onActivityResult called " + resultCode;
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == 4001){
            setResult(4001);
            finish();
        }
    }

    /**
     * Asks before leaving. Exiting restarts setup in the controller and finishes with a bundle
     * that sets the "ResetToMainMenu" flag to true. Cancel only closes the dialog.
     */
    @Override
    public void onBackPressed(){
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(this);
        alertDialogBuilder.setIcon(ResourceIds.alertIcon);
        alertDialogBuilder.setTitle(StringResourceIds.exitSetupTitle);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {   // Consume the search key while the dialog is shown.
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        alertDialogBuilder.setNegativeButton(StringResourceIds.exitSetupButton,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlgBox,int choice)
                    {
                        deviceManager.restartSetup();

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
                        setResultBundle(bundle);
                        finish();
                    }
                });
        alertDialogBuilder.setPositiveButton(android.R.string.cancel, null);
        alertDialogBuilder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The handler and both singletons are set before the buttons are wired and before
     * populateDetectedList, which reads deviceManager.
     */
    public void onCreate(Bundle savedInstanceState){
        try{
            super.onCreate(savedInstanceState);
            setContentView(ResourceIdsSetOne.setupSomeDetectedLayout);
        }catch(NullPointerException e){
            String logMessage = logTag + e.getMessage();
        }
        setupToolbar();

        configureActionBar();

        handler = new DetectionHandler(this);
        controller = ApplicationSingleton.getInstance();
        deviceManager = WifiSetupController.getInstance();

        nameDeviceButton = (Button)findViewById(ViewIds.nameDeviceButton);
        // More than one group opens the name-device screen. Exactly one marks setup as in progress
        // and opens choose-name with that group's id. Zero does nothing. startActivityForResult is
        // used here, so a 4001 result returns to this screen's onActivityResult.
        nameDeviceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                int number = deviceManager.getSolroviaNetworks().size();
                
                String logMessage = "number is " + number;

                if(number > 1){
                    Intent intent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
                    startActivityForResult(intent, 0);
                } else if( number == 1){
                    controller.setSetupInProgress(true);

                    Intent intent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
                    intent.putExtra("renameSpeakersFromVolumePage", false);
                    intent.putExtra("theIDOfTheDeviceToRename", ((DeviceGroup) deviceManager.getSolroviaNetworks().get(0)).getPairedHostId());
                    startActivityForResult(intent, 0);
                }
            }
        });
        
        retryButton = (Button)findViewById(ViewIds.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                waitForDetection();
            }
        });

        populateDetectedList();
    }

    /**
     * Opens the troubleshooting help page through ApplicationSingleton.openUri.
     */
    public void troubleshootButtonClicked(View view){
        ApplicationSingleton.openUri(this, Uri.parse("https://www.speakers.example/support/trouble_shooting_5.html"));
    }

    /**
     * Holds only a weak reference, so the wait thread's message does nothing once the activity has
     * been collected. Otherwise it runs navigateAfterDetection on the main thread.
     */
    private static class DetectionHandler extends Handler {

        private final WeakReference activityRef;

        @Override
        public void handleMessage(android.os.Message msg) {
            SetupSomeDetectedActivity activity = (SetupSomeDetectedActivity) activityRef.get();
            if(activity != null){
            	activity.navigateAfterDetection();
            }
        }

        private DetectionHandler(SetupSomeDetectedActivity act){
            activityRef = new WeakReference(act);
        }
    }

    /**
     * An inner class, because getView uses the activity's getSystemService and
     * matchesConfiguredDevice.
     */
    private class DetectedSpeakerAdapter extends ArrayAdapter<String>{

        private int layoutResId;
        private ArrayList<String> items;

        public DetectedSpeakerAdapter(Context context, int source, ArrayList<String> itemList){
            super(context, source, itemList);
            items = itemList;
            this.layoutResId = source;
        }

        /**
         * Views are looked up on every call, with no holder. If the match check throws a
         * NullPointerException, the icon keeps whatever image the recycled view already had. The
         * subtitle is always hidden.
         */
        public View getView(final int index, View convertView, ViewGroup parent){
            if(convertView == null){
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layoutResId, null);
            }
            ImageView icon = (ImageView)convertView.findViewById(ViewIds.listItemIcon);
            try{
                if(matchesConfiguredDevice(index)){
                    icon.setImageResource(ResourceIds.deviceDetectedIcon);
                } else{
                    icon.setImageResource(ResourceIds.deviceNotDetectedIcon);
                }
            } catch(NullPointerException e){
                
            }

            TextView title = (TextView)convertView.findViewById(ViewIds.listItemTitle);
            TextView status = (TextView)convertView.findViewById(ViewIds.listItemSubtitle);
            status.setVisibility(View.GONE);
            title.setText(items.get(index));

            return convertView;
        }

        /**
         * Returning false makes every row unselectable and not clickable, so the list only
         * displays status.
         */
        public boolean isEnabled(int index){
            return false;
        }
    }
}
