package com.solrovia.garrabex.dlna.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.dlna.DlnaEvent;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

/**
 * NoMediaServerFoundFragment handles the display the "No Media Servers Found" title and related
 * views presented to the user as well as forwarding user responses as local broadcasts
 * for interpretation.
 *
 */
public class NoMediaServerFoundFragment extends Fragment {

    private final String packageName = "com.solrovia.garrabex";
    private final String logPrefix = "NoConnectionToMediaServerFragment - ";

    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    private Button searchButton;
    private Button wifiSettingsButton;



    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This is set in onAttach, so the listeners bound in onViewCreated always have a manager
        // to send through.
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old views are discarded, so the button fields and listeners are rebound to the fresh
        // inflation.
        reinflateViews(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsSetOne.noMediaServerLayout, container, false);

        // Update the action bar title.
        if(getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringResourceIds.noMediaServerTitle);
        }

        return view;
    }


    /**
     * Marks the media server as idle and binds the views from the activity.
     */
    private void bindViews() {
        // The server state is reset to idle each time this view is created.
        DlnaManager.getInstance().setMediaServerState(DlnaEvent.MEDIA_SERVER_IDLE);
        Activity activity = getActivity();
        // Lookups go through the Activity, so these ids must be unique in its whole view
        // hierarchy.
        searchButton = activity.findViewById(ViewIds.searchButtonId);
        wifiSettingsButton = activity.findViewById(ViewIds.secondaryButtonId);

        setClickListeners();
    }

    /**
     * Inflates the layout again into the given container and binds its views.
     *
     * @param inflater  the inflater to use
     * @param container the container to inflate into
     */
    private void reinflateViews(LayoutInflater inflater, ViewGroup container) {
        container.removeAllViewsInLayout();
        // With a root given, inflate attaches to container and returns it, so v searches the new
        // children.
        View v = inflater.inflate(ResourceIdsSetOne.noMediaServerLayout, container);

        searchButton = v.findViewById(ViewIds.searchButtonId);
        wifiSettingsButton = v.findViewById(ViewIds.secondaryButtonId);

        setClickListeners();

    }

    /**
     * Sets on click listeners for the Search Button and the Settings Button.
     */
    private void setClickListeners() {

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.no_media_server_found_success");
                // Both buttons send the same action. Receivers tell them apart only by this
                // ordinal, which shifts if ServerEvent is reordered.
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.ONSEARCHFORMEDIASERVER.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.no_media_server_found_success");
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.ONWIFISETTINGS.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });
    }
}
