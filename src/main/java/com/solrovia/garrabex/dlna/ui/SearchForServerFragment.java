/*
 * Runs a timed search for DLNA media servers while a progress bar fills, then broadcasts one
 * outcome event for the activity to act on. A PollingThread started in onResume is given a static
 * handler, whose handleMessage calls pollServers on the fragment if it still exists. Each tick
 * counts an attempt, advances the bar and hands non-empty results to checkFoundServers.
 * checkFoundServers compares what was found with the last known server's UDN, connects through
 * DlnaManager when it settles on one, and sends a ServerEvent ordinal under a single action.
 * onPause and onDestroy stop the thread, while the attempt and progress counters live as long as
 * the view.
 */
package com.solrovia.garrabex.dlna.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.dlna.MediaServer;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * SearchForServerFragment handles the display the "Searching For Server" title and an
 * {@link android.widget.ProgressBar} presented to the user as well as broadcasting the search results for interpretation.
 *
 */
public class SearchForServerFragment extends Fragment {

    private final String packageName = "com.solrovia.garrabex";
    private final String logPrefix = "SearchForServerFragment - ";


    /**
     * Cached singleton used by pollServers and for connecting; checkFoundServers also fetches its
     * own local copy, but it connects through this field.
     */
    private DlnaManager dlnaManager;

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    private PollingThread searchThread;

    private ProgressBar progressBar;
    /**
     * Running total shown on the bar. It is never reset, so it survives pause, resume and
     * reinflation and keeps rising by 3 on every tick.
     */
    private int progress;

    private SearchForServerHandler handler;

    /**
     * Number of polling ticks since the view was created. Only onViewCreated resets it, so a pause
     * and resume continues the count toward the 20 and 40 thresholds instead of restarting it.
     */
    private int attempts;

    /**
     * After 40 ticks the bar has been advanced by 120 in total.
     */
    private static final int PROGRESS_PER_UI_UPDATE = 3;

    /**
     * UDN of the last known server, read once in onViewCreated. checkFoundServers compares found
     * servers against it and replaces it when a lone server is connected.
     */
    private String savedServerUdn;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsSetOne.searchForServerLayout, container, false);

        // Update the action bar title.
        if(getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringResourceIds.searchForServerTitle);
        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        dlnaManager = DlnaManager.getInstance();

        savedServerUdn = dlnaManager.getLastKnownMediaServer();

        wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();

        // The bar is looked up through the activity rather than through the view argument.
        progressBar = activity.findViewById(ViewIds.progressBarId);
        // Each newly created view starts its attempt count from zero.
        attempts = 0;

        // The handler must exist before onResume builds the PollingThread, which is given this handler.
        handler = new SearchForServerHandler(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Replaces the contents of the fragment's root view with a fresh copy of the layout. The
        // new bar shows the running progress value only on the next tick, when advanceProgress
        // calls setProgress.
        reinflateProgressBar(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    /**
     * Starts the search thread if it hasn't already been started.
     */
    @Override
    public void onResume() {
        // The null check keeps onResume from starting a second thread. onPause and onDestroy both stop the thread
        // and null it, so the next onResume starts a fresh one.
        if(searchThread == null){
            // The thread is given the handler, so each tick lands in handleMessage and from there
            // in pollServers.
            searchThread = new PollingThread(handler,500,"DLNA SearchThread");
            searchThread.start();
        }

        super.onResume();
    }

    /**
     * Stops the search thread.
     */
    @Override
    public void onPause() {
        if(searchThread != null){
            // attempts and progress keep their values, so a resumed search carries on from the
            // same tick count.
            searchThread.stopPolling();
            searchThread = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy(){
        if(searchThread != null){
            searchThread.stopPolling();
            searchThread = null;
        }
        super.onDestroy();
    }

    /**
     * Holds the fragment only weakly, so a tick that arrives after the fragment has been collected
     * is dropped instead of calling into it.
     */
    private static class SearchForServerHandler extends Handler {
        private final WeakReference fragmentRef;

        private SearchForServerHandler(SearchForServerFragment fragment){
            this.fragmentRef = new WeakReference(fragment);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {
            SearchForServerFragment fragment = (SearchForServerFragment) fragmentRef.get();
            if(fragment != null) {
                fragment.pollServers();
            }
        }
    }

    /**
     * Checks the search results for the number of servers found and broadcasts the outcome.
     */
    private void checkFoundServers() {
        // There are three cases. A null list reports NOSERVERSFOUND. Exactly one server is acted
        // on only from the 20th attempt on. With more than one, the list is searched for the saved
        // UDN. A single server before attempt 20 produces no broadcast, so pollServers keeps
        // calling here on later ticks until the count reaches 20. An empty, non-null list matches
        // no branch and sends nothing.
        DlnaManager dlnaManager = DlnaManager.getInstance();
        // This is a separate query, made with false, while pollServers queries with true.
        ArrayList servers = dlnaManager.getMediaServerList(false);

        boolean foundSavedServerUDN = false;

        if(servers == null){
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.dlna.search_for_server_success");
            intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.NOSERVERSFOUND.ordinal());
            localBroadcastManager.sendBroadcast(intent);
        }
        else if(attempts >= 20 && servers.size() == 1){
            MediaServer foundServer = (MediaServer)servers.get(0);

            // The connection is made before the UDNs are compared, so the lone server is connected
            // whether or not it is the saved one; only the event ordinal differs.
            this.dlnaManager.connectServer(foundServer);

            // This is an exact, case-sensitive comparison against the last known UDN.
            foundSavedServerUDN = savedServerUdn.equals(foundServer.getDeviceUdn());

            // Remembering the new UDN means a later call that sees the same lone server reports
            // FOUNDSAVEDSERVER.
            savedServerUdn = foundServer.getDeviceUdn();

            if(foundSavedServerUDN) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.search_for_server_success");
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.FOUNDSAVEDSERVER.ordinal());
                localBroadcastManager.sendBroadcast(intent);
            }
            else{
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.search_for_server_success");
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.FOUNDSINGLESERVER.ordinal());
                localBroadcastManager.sendBroadcast(intent);
            }

        }
        else if(servers.size() > 1){
            // Example: with saved UDN "abc" and servers "XYZ" and "ABC", the second matches
            // ignoring case. It is connected, FOUNDSAVEDSERVER is sent and the loop stops. With no
            // match, nothing is connected and FOUNDSERVERS is sent.
            for(int index=0; index < servers.size(); index++){
                MediaServer foundServer = (MediaServer)servers.get(index);
                if(foundServer.getDeviceUdn().equalsIgnoreCase(savedServerUdn)){
                    foundSavedServerUDN = true;

                    this.dlnaManager.connectServer(foundServer);

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.dlna.search_for_server_success");
                    intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.FOUNDSAVEDSERVER.ordinal());
                    localBroadcastManager.sendBroadcast(intent);


                    break;
                }
            }

            if(!foundSavedServerUDN){
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.search_for_server_success");
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.FOUNDSERVERS.ordinal());
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Polls for server information.
     */
    private void pollServers(){
        // Example trace: a server appears on tick 7, so tick 7 and each later tick call
        // checkFoundServers. If nothing is ever found, tick 40 queries once more and sends
        // NOSERVERSFOUND when that query is also null or empty. attempts keeps growing while the
        // thread runs, so every tick from 40 on enters the outer branch again.
        attempts++;
        ArrayList servers = dlnaManager.getMediaServerList(true);
        if(attempts >= 40 || (servers != null && servers.size() > 0)){
            if(attempts < 40 && servers != null && servers.size() > 0){
                checkFoundServers();
            }
            else if(attempts >= 40){
                // The decision at 40 and beyond rests on this fresh query, not on the one made at
                // the top of the method.
                servers = dlnaManager.getMediaServerList(true);
                if(servers != null && servers.size() > 0){
                    checkFoundServers();
                }
                else{
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.dlna.search_for_server_success");
                    intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.NOSERVERSFOUND.ordinal());
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        }

        // Runs on every tick regardless of outcome, so the bar advances even after a result has
        // been broadcast.
        advanceProgress();
    }

    /**
     * Reinflates ProgressBar from an orientationChange
     *
     * @param inflater  the inflater to use
     * @param container the container to inflate into
     */
    private void reinflateProgressBar(LayoutInflater inflater, ViewGroup container) {
        // removeAllViewsInLayout drops the old children without requesting a layout pass before
        // the new layout is inflated into the same container.
        container.removeAllViewsInLayout();
        View v = inflater.inflate(ResourceIdsSetOne.searchForServerLayout, container);
        progressBar = v.findViewById(ViewIds.progressBarId);
    }

    /**
     * Advances the ProgressBar by the progress per update.
     */
    private void advanceProgress(){
        progress += PROGRESS_PER_UI_UPDATE;
        progressBar.setProgress(progress);
    }

}
