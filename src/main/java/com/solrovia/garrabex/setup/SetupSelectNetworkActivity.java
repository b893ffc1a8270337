/*
 * Lists the routers that the setup controller found by broadcast scan, lets the user pick one, and
 * opens the password, connecting or other-network screen for it. onCreate reads the 5 GHz-only
 * extra, builds the list, and starts a thread that posts a message every ten seconds to a
 * main-thread handler, which re-reads the scan and filters it again. The `networks` list is shared
 * with the adapter, so each refresh clears and refills it in place instead of replacing it. Band
 * filtering checks the extra first and then the application-wide band state. A 4001 result from
 * any child screen closes this screen with the same code.
 */
package com.solrovia.garrabex.setup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ApplicationSingleton.WifiBandType;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import garrabex.setup.RouterInformation;
import garrabex.setup.WifiBand;
import garrabex.setup.WifiSetupController;

public class SetupSelectNetworkActivity extends GarraBexAppCompatActivityWithOptions {

    /**
     * Holds RouterInformation entries. It is created once in setupListView and handed to the
     * adapter, so every later update must change this same list rather than assign a new one.
     */
    private ArrayList networks;
    private NetworkListAdapter adapter;
    private WifiSetupController deviceManager;
    private ApplicationSingleton controller;
    private RefreshThread refreshThread;
    private ActivityHandler handler;
    /**
     * Comes from the "showOnly5GHzNetworks" intent extra, which defaults to false. When it is
     * true, 2.4 GHz entries are removed and the controller's band state is not consulted.
     */
    private boolean only5GHzNetworks;

    /**
     * Removes every GHZ_2_4 entry in place. After a removal the index steps back, so the element
     * that shifted into slot i is checked next. For example, [2.4, 2.4, 5] drops index 0, revisits
     * index 0, drops it again, and leaves [5].
     */
    private void removeTwoPointFourGhzNetworks(final List networks) {
        for (int i = 0; i < networks.size(); i++) {
            String logMessageA = "filter2_4GHzRouter - Checking SSID: " + ((RouterInformation)networks.get(i)).getSsid()
                    + ", Frequency: " + ((RouterInformation)networks.get(i)).getBand();

            if (((RouterInformation)networks.get(i)).getBand() == WifiBand.GHZ_2_4) {
                String logMessageB = "filter2_4GHzRouter - REMOVING SSID: " + ((RouterInformation)networks.get(i)).getSsid()
                        + ", Frequency: " + ((RouterInformation)networks.get(i)).getBand();

                networks.remove(i);
                i--;
            }
        }
    }

    /**
     * The inverse of the filter above: it keeps only GHZ_2_4 entries and uses the same step-back
     * after each removal. For example, [5, 2.4] leaves [2.4].
     */
    private void keepTwoPointFourGhzNetworks(final List networks){
        for (int i = 0; i < networks.size(); i++) {
            String logMessageA = "filterDualBandRouters - Checking SSID: " + ((RouterInformation)networks.get(i)).getSsid()
                    + ", Frequency: " + ((RouterInformation)networks.get(i)).getBand();

            if (((RouterInformation)networks.get(i)).getBand() != WifiBand.GHZ_2_4) {
                String logMessageB = "filterDualBandRouters - REMOVING SSID: " + ((RouterInformation)networks.get(i)).getSsid()
                        + ", Frequency: " + ((RouterInformation)networks.get(i)).getBand();

                networks.remove(i);
                i--;
            }
        }
    }

    private void configureActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Must run after setContentView and after controller and deviceManager are assigned, because
     * it looks up the list view and ends by calling updateNetworkList. The footer is added before
     * setAdapter, which older ListView versions require. The footer takes the position just after
     * the last router.
     */
    private void setupListView() {
        if (networks == null) {
            networks = new ArrayList();
        }
        adapter = new NetworkListAdapter(this, ResourceIdsSetOne.listItemLayout, networks);
        ListView networkList = (ListView)findViewById(android.R.id.list);
        networkList.addFooterView(View.inflate(this, ResourceIdsSetOne.otherNetworkFooterLayout, null));
        networkList.setAdapter(adapter);
        networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView adapterView, View view, int index, long id) {
                // Router rows are at positions 0 to size-1 and the footer is at position size.
                // With three routers, a tap on index 3 is the footer.
                if (index == networks.size()) {
                    String logMessageA = "SetupSelectNetworkActivity - clicked on " + index + " which is Other Network!";
                    Intent intent = new Intent(view.getContext(), SetupOtherNetworkActivity.class);
                    startActivityForResult(intent, 0);
                } else if (((RouterInformation)networks.get(index)).getPasswordRequired()) {
                    controller.setSelectedSpeaker((RouterInformation)networks.get(index));
                    controller.setZoneFlag(true);
                    Intent intent = new Intent(view.getContext(), SetupEnterPasswordActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    controller.setSelectedSpeaker((RouterInformation)networks.get(index));
                    Intent intent = new Intent(view.getContext(), SetupConnectingActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        updateNetworkList();
    }

    /**
     * Called on the main thread, both from setupListView and from the handler. Entries are copied
     * rather than assigned so the adapter's reference stays valid. Filtering runs before the
     * notify, so the view never shows unfiltered data.
     */
    private void updateNetworkList() {
        List<RouterInformation> broadcastNetworks = deviceManager.getBroadcastDevices();
        networks.clear();
        for (int i = 0; i < broadcastNetworks.size(); i++) {
            networks.add(broadcastNetworks.get(i));
        }
        // The 5 GHz-only request wins. Without it, mixed-band and single-band states reduce the
        // list to 2.4 GHz routers, and any other state shows every router.
        if (only5GHzNetworks) {
            removeTwoPointFourGhzNetworks(networks);
        } else if (controller.getBandState() == WifiBandType.MIXED_BAND || controller.getBandState() == WifiBandType.SINGLE_BAND) {
            // For mixed or single band setups only the 2.4GHz routers are listed.
            keepTwoPointFourGhzNetworks(networks);
        }
        // The list was changed behind the adapter's back, so without this call the ListView would
        // keep showing stale rows.
        adapter.notifyDataSetChanged();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String logMessage = "SetupSelectNetworkActivity - onActivityResult called " + resultCode;
        super.onActivityResult(requestCode, resultCode, data);
        // A child that finishes with 4001 makes this screen finish with 4001 too, so a parent that
        // handles the same code can close in turn.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here: the layout must exist before setupListView looks up views, the
     * singletons must be set before the list is filled, and the handler must exist before the
     * thread starts.
     */
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(ResourceIdsSetOne.setupSelectNetworkLayout);
        } catch (NullPointerException e) {
            String logMessage = "SetupSelectNetworkActivity - " + e.getMessage();
            throw e;
        }
        setupToolbar();
        configureActionBar();

        controller = ApplicationSingleton.getInstance();
        deviceManager = WifiSetupController.getInstance();

        Bundle extras = getIntent().getExtras();
        only5GHzNetworks = false;

        // If Extras exist...
        if (extras != null) {
            // Get only5GHzNetworks value from Intent extras.
            only5GHzNetworks = extras.getBoolean("showOnly5GHzNetworks", false);
        }

        setupListView();

        // Created on the main thread, so the handler's messages run there. RefreshThread reads
        // this field, which is why it is assigned before start().
        handler = new ActivityHandler(this);
        refreshThread = new RefreshThread();
        refreshThread.start();
    }

    /**
     * requestStop only clears the flag and does not interrupt the sleep. The thread can therefore
     * post up to two more messages after this point, and the handler ignores them once the
     * activity has been collected.
     */
    public void onDestroy(){
        refreshThread.requestStop();

        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Holds only a weak reference, so a pending message does not keep a destroyed activity alive.
     * If the reference is cleared, the message does nothing.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference activityRef;

        @Override
        public void handleMessage(android.os.Message msg) {
            SetupSelectNetworkActivity activity = (SetupSelectNetworkActivity) activityRef.get();
            if(activity != null){
                activity.updateNetworkList();
            }
        }

        private ActivityHandler(SetupSelectNetworkActivity act){
            activityRef = new WeakReference(act);
        }
    }

    /**
     * Keeps each row's views in a ViewHolder stored as the view's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class NetworkListAdapter extends ArrayAdapter
    {
        private final int layoutResId;
        private final List items;
        private final LayoutInflater inflater;

        private class ViewHolder
        {
            public TextView nameView;
            public TextView securityView;
            public ImageView signalView;
        }

        public NetworkListAdapter(final Context context, final int textViewResourceId, final List items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
            layoutResId = textViewResourceId;
            inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        }

        /**
         * Maps signal strength in dBm to five icon levels: -45 and above is level 4, each lower 10
         * dBm band drops one level, and below -75 is level 0. For example, -60 falls in [-65, -55)
         * and shows level 2. The security label comes from substring checks on the security type.
         */
        public View getView(final int index, View convertView, final ViewGroup parent)
        {
            ViewHolder vh;
            if (convertView == null)
            {
                convertView = this.inflater.inflate(layoutResId, null);
                vh = new ViewHolder();
                vh.nameView = (TextView)convertView.findViewById(ViewIds.listItemTitle);
                vh.securityView = (TextView)convertView.findViewById(ViewIds.listItemSubtitle);
                vh.signalView = (ImageView)convertView.findViewById(ViewIds.listItemIcon);
                convertView.setTag(vh);
            }
            else
            {
                vh = (ViewHolder)convertView.getTag();
            }
            final RouterInformation ri = (RouterInformation)this.items.get(index);
            if (ri.getSignalStrength() >= -45)
            {
                vh.signalView.setImageResource(ResourceIds.wifiSignalLevel4);
            }
            else if ((ri.getSignalStrength() < -45) && (ri.getSignalStrength() >= -55))
            {
                vh.signalView.setImageResource(ResourceIds.wifiSignalLevel3);
            }
            else if ((ri.getSignalStrength() < -55) && (ri.getSignalStrength() >= -65))
            {
                vh.signalView.setImageResource(ResourceIds.wifiSignalLevel2);
            }
            else if ((ri.getSignalStrength() < -65) && (ri.getSignalStrength() >= -75))
            {
                vh.signalView.setImageResource(ResourceIds.wifiSignalLevel1);
            }
            else if (ri.getSignalStrength() < -75)
            {
                vh.signalView.setImageResource(ResourceIds.wifiSignalLevel0);
            }
            vh.nameView.setText(ri.getSsid());
            // WPA2 is tested before WPA because "WPA2" also contains "WPA". For example,
            // "WPA2-PSK" shows "WPA-2" rather than "WPA".
            if (ri.getSecurityType().contains("WPA2")) {
                vh.securityView.setText("WPA-2");
            }
            else if (ri.getSecurityType().contains("WPA")) {
                vh.securityView.setText("WPA");
            }
            else if (ri.getSecurityType().contains("WEP")) {
                vh.securityView.setText("WEP");
            }
            else {
                vh.securityView.setText("NONE");
            }

            return convertView;
        }
    }

    /**
     * An inner class, so it can reach the activity's handler field.
     */
    private class RefreshThread extends Thread{

        /**
         * Set to 1 while the loop should keep going and 0 once a stop is requested.
         */
        int running;

        public void requestStop(){
            running = 0;
        }

        /**
         * Each pass sleeps ten seconds and then posts one refresh message. An interrupt is
         * swallowed, so it only brings that refresh forward.
         */
        public void run(){
            running = 1;
            while(running == 1){
                try{
                    Thread.sleep(10000);
                }catch(InterruptedException e){

                }
                Message message = handler.obtainMessage();
                handler.sendMessage(message);
            }

            // After the flag is cleared, one final refresh message is still posted.
            Message message = handler.obtainMessage();
            handler.sendMessage(message);
        }
    }
}
