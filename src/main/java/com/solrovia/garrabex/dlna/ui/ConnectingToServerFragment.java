package com.solrovia.garrabex.dlna.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.sdk.dlna.BrowseContentId;
import com.solrovia.garrabex.sdk.dlna.BrowseContentSuperSet;
import com.solrovia.garrabex.sdk.dlna.BrowseResultCode;
import com.solrovia.garrabex.sdk.dlna.DlnaEvent;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.Utilities;

import java.lang.ref.WeakReference;

import app.ui.MediumPriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment shown while connecting to the selected DLNA media server.
 */
public class ConnectingToServerFragment extends Fragment {
    private final String appPackage = "com.solrovia.garrabex";
    private final String logPrefix = "ConnectingToServerFragment - ";

    private TextView statusText;
    private Button cancelButton;

    private DlnaManager dlnaManager;

    private int accentColorRes;
    private int retryCount;
    private FragmentHandler handler;
    private PollingThread pollingThread;

    private ArrayAdapter adapter;
    private ConnectToServerTask connectTask;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // fragment's view
        View v = inflater.inflate(ResourceIdsSetOne.dlna_frag_connecting_to_server, container, false);

        // set the title
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
            compatActivity.getSupportActionBar().setTitle(getString(StringResourceIds.dlna_connect_to_server_actionbar_title));
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // get the Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(activity.getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reinflateLayout(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        dlnaManager = DlnaManager.getInstance();
        dlnaManager.setMediaServerState(DlnaEvent.MEDIA_SERVER_CONNECTED);

        // the color resource of the accent color
        resolveAccentColor();

        // bind views
        bindViews();
        retryCount = 0;
        startBrowseTask();

        // handler
        handler = new FragmentHandler(this);

        // Polling thread driving the handler
        pollingThread = new PollingThread(handler, 500L, "DLNA ConnectingToServerThread");
        pollingThread.start();
    }

    @Override
    public void onDestroy() {
        // Stop and discard the thread if it is running
        if(pollingThread != null) {
            pollingThread.stopPolling();
            // Clearing the field lets the null check elsewhere start a fresh thread later.
            pollingThread = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Start the thread if we need one.
        if(pollingThread == null) {
            // Reuses the handler created in onViewCreated. A thread is only created when none is
            // running, so there is never more than one.
            pollingThread = new PollingThread(handler, 500L, "DLNA SearchThread");
            pollingThread.start();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Stop and discard the thread if it is running
        if(pollingThread != null) {
            pollingThread.stopPolling();
            pollingThread = null;
        }

        super.onPause();
    }

    /**
     * Called on every retry attempt.
     */
    private void retryConnection() {
        retryCount++;

        // Report success once the server returned content; give up after 30 attempts.
        if (retryCount <= 30 && adapter.getCount() > 0) {
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.dlna.connection_to_server_success");
            // The receiver gets the ordinal, not the enum. Reordering ServerEvent changes the
            // value it sees.
            intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.CONNECTEDTOSERVER.ordinal());
            localBroadcastManager.sendBroadcast(intent);
        }else if (retryCount > 30) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.dlna_connect_to_server_timeout, Toast.LENGTH_SHORT).show();
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.dlna.connection_to_server_success");
            intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.CONNECTIONCANCELLED.ordinal());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Binds the xml views to Java objects.
     */
    private void bindViews() {
        statusText = getActivity().findViewById(android.R.id.text1);
        cancelButton = getActivity().findViewById(android.R.id.button1);

        updateStatusAndCancel();
    }

    private void startBrowseTask() {
        adapter = new ArrayAdapter(getActivity(), ResourceIdsSetOne.dlna_browse_list_item);
        connectTask = new ConnectToServerTask();
        connectTask.execute(new Void[0]);
    }

    /**
     * Called when a configuration change occurs. Inflates a new layout using the new configuration.
     *
     * @param inflater The LayoutInflater used to inflate the new layout
     * @param container The ViewGroup container for the new layout
     */
    private void reinflateLayout(LayoutInflater inflater, ViewGroup container) {
        // remove and rebuild the layout
        container.removeAllViewsInLayout();
        // Inflating with a non-null root attaches the layout to the container. The new views are
        // looked up through the returned view.
        final View fragmentView = inflater.inflate(ResourceIdsSetOne.dlna_frag_connecting_to_server, container);

        // bind views
        statusText = fragmentView.findViewById(android.R.id.text1);
        cancelButton = fragmentView.findViewById(android.R.id.button1);

        // The new button has no listener yet, so the cancel listener is set again here.
        updateStatusAndCancel();
    }

    /**
     * Resolves the accent color from the theme.
     */
    private void resolveAccentColor() {
        // the color resource of the accent color
        final TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(AttrIds2.accent_color, outValue, true);
        // Stores the resource id, not the color. updateStatusAndCancel reads it with getString and
        // Color.parseColor, so the attribute must point to a string that parseColor accepts.
        // Otherwise it throws IllegalArgumentException.
        accentColorRes = outValue.resourceId;
    }

    /**
     * Updates the state of the status text and cancel button.
     */
    private void updateStatusAndCancel() {
        // Falls back to an empty name when no device is current, so the status shows only the
        // title text.
        final String currentDeviceName = dlnaManager.getSelectedServer()
                != null ? Utilities.getInstance().formatDeviceName(dlnaManager.getSelectedServer().getDeviceName()) : "";

        // style the text portion of the status string
        final CharSequence deviceNameDisplay = Utilities.colorize(Color.parseColor(getString(
                accentColorRes)), currentDeviceName);
        // status string
        final CharSequence statusChars = TextUtils.concat(getString(
                StringResourceIds.dlna_connect_to_server_status_title) + " ", deviceNameDisplay);
        statusText.setText(statusChars);

        // Cancel click listener
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.connection_to_server_success");
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.CONNECTIONCANCELLED.ordinal());
                localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Handler implementation is a static class in order to avoid memory leaks. Note that a WeakReference to the
     * fragment is used to guard against situations when a message handler has been delayed and the fragment has
     * been removed and GC'd.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference fragmentRef;

        private FragmentHandler(ConnectingToServerFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null means the fragment was already collected, and the message is dropped.
            final ConnectingToServerFragment fragment = (ConnectingToServerFragment) fragmentRef.get();

            if (fragment != null) {
                fragment.retryConnection();
            }
        }
    }

    /**
     * Task that will ask the DMS for its top directory locations to Browse.
     */
    private class ConnectToServerTask extends MediumPriorityAsyncTask {

        private BrowseContentSuperSet browseResult;

        @Override
        protected void onPreExecute2() {

        }

        protected BrowseResultCode fetchBrowseResult(Void... params) {
            try {
                // "0" is the root container id in UPnP ContentDirectory.
                browseResult = DlnaManager.getInstance().browse("0", 0, 20);
                // Only a server-reported error is returned. A null result still yields SUCCESS,
                // and handleResult tells it apart through browseResult.
                if (browseResult != null && browseResult.getResponseError() != null) {
                    return browseResult.getResponseError();
                }
            } catch (Exception e) {
                // a failed browse is reported as a failed request
                Log.e(logPrefix, "DLNA browse failed", e);
                return BrowseResultCode.BROWSE_REQUEST_FAILED;
            }
            return BrowseResultCode.SUCCESS;
        }

        protected void handleResult(BrowseResultCode responseError) {
            BrowseResultCode responseCode = responseError;
            if (responseCode == BrowseResultCode.SUCCESS) {
                new StringBuilder().append(logPrefix).append("DLNA CallBackRespTypeEnum SUCCESS = ").append(responseCode);

                // SUCCESS with no result closes the activity. A result with no content ids leaves
                // the adapter empty, so polling runs until the timeout.
                if (browseResult != null) {
                    BrowseContentId[] contentIdsArry = browseResult.getBrowseResponse().getContentIds();
                    for (BrowseContentId contentIds : contentIdsArry) {
                        new StringBuilder().append(logPrefix).append("DLNA ContentIds = ").append(contentIds.getTitleName());
                        // Filling the adapter is what lets retryConnection report success on a
                        // later tick.
                        adapter.add(contentIds);
                    }
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                // These errors close the activity only while nothing has been loaded. Any other
                // code is ignored, and polling continues until success or timeout.
                if ((responseCode == BrowseResultCode.NO_AUDIO_FOUND || responseCode == BrowseResultCode.NO_AUDIO_FOUND_FOR_THIS_CALL || responseCode == BrowseResultCode.BROWSE_REQUEST_FAILED) && adapter.getCount() <= 0) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.dlna_no_audio_found), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                } else {
                    new StringBuilder().append(logPrefix).append("DLNA CallBackRespTypeEnum = ").append(responseCode);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a BrowseResultCode, so this cast holds for the value
            // produced by fetchBrowseResult.
            handleResult((BrowseResultCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBrowseResult((Void[]) params);
        }
    }
}
