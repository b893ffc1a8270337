package com.solrovia.garrabex.dlna.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.dlna.DlnaEvent;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

/**
 * NoConnectionToMediaServerFragment handles the display the "No Connection to Server" title and
 * related views presented to the user as well as forwarding user responses as local broadcasts
 * for interpretation.
 *
 */
public class NoConnectionToMediaServerFragment extends Fragment {

    private final String packageName = "com.solrovia.garrabex";
    private final String logPrefix = "NoConnectionToMediaServerFragment - ";

    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    private Button searchButton;
    private Button selectAnotherServerButton;
    private TextView messageText;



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

        // broadcastManager is set here from the application context, so it is in place before the
        // click listeners created in onViewCreated use it.
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old views are discarded, so the fields and click listeners must be bound again to
        // the new inflation. The cast requires the view to be a ViewGroup.
        reinflateViews(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsSetOne.noConnectionLayout, container, false);

        // Update the action bar title.
        if(getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(StringResourceIds.noConnectionTitle));
        }

        return view;
    }


    /**
     * Marks the media server as idle and binds the views from the activity.
     */
    private void bindViews() {
        // The media server state is set back to idle every time this view is created, before any
        // button can be pressed.
        DlnaManager.getInstance().setMediaServerState(DlnaEvent.MEDIA_SERVER_IDLE);
        Activity activity = getActivity();
        // Views are looked up on the hosting Activity, not on the fragment's view, so these ids
        // must be unique within the activity's hierarchy.
        messageText = activity.findViewById(ViewIds.messageTextId);
        setMessageText(messageText);
        searchButton = activity.findViewById(ViewIds.searchButtonId);
        selectAnotherServerButton = activity.findViewById(ViewIds.secondaryButtonId);

        setClickListeners();
    }

    /**
     * Inflates the layout again into the given container and binds its views.
     *
     * @param inflater  the inflater to use
     * @param container the container to inflate into
     */
    private void reinflateViews(LayoutInflater inflater, ViewGroup container) {
        // This clears the previous inflation. Inflating with a root and no attach flag adds the
        // layout to container and returns container, so v's lookups search the new children.
        container.removeAllViewsInLayout();
        View v = inflater.inflate(ResourceIdsSetOne.noConnectionLayout, container);

        messageText = v.findViewById(ViewIds.messageTextId);
        setMessageText(messageText);
        searchButton = v.findViewById(ViewIds.searchButtonId);
        selectAnotherServerButton = v.findViewById(ViewIds.secondaryButtonId);

        setClickListeners();
    }

    /**
     * Sets on click listeners for Search and Select Another Server Button.
     */
    private void setClickListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.no_connection_to_media_server_success");
                // The extra carries the enum ordinal, so the receiver compares ints. Reordering
                // ServerEvent changes the values sent. Both buttons share one action and differ
                // only in this extra.
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.ONSEARCH.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });

        selectAnotherServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.dlna.no_connection_to_media_server_success");
                intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.ONSELECTANOTHERSERVER.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Sets the message text with the saved server name.
     */
    private void setMessageText(TextView messageText) {
        // This is the fallback shown when there is no saved server; the NullPointerException from
        // getDeviceName() on a null server leaves it unchanged.
        String savedServerName = "server";
        try {
            savedServerName = DlnaManager.getInstance().getSelectedServer().getDeviceName();
        }
        catch(NullPointerException e) {
            // Do nothing.
        }

        // The name is escaped before it is wrapped in bold, so markup in a device name shows as
        // text. For example, "A&B" becomes "<b>A&amp;B</b>". A null name is shown as "null".
        String serverName = "<b>" + TextUtils.htmlEncode(String.valueOf(savedServerName)) + "</b>";
        String message = getString(StringResourceIds.connectedToServerFormat, serverName);

        messageText.setText(Html.fromHtml(message));
    }
}
