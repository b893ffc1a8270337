/*
 * Lists the DLNA servers reported by DlnaManager and rebuilds the list on every PollingThread tick
 * that reaches the static handler. A tap on a server becomes a connection plus a broadcast
 * ServerEvent. The switch_server argument, read in onAttach, picks the subtitle, the close icon
 * and whether items carry radio buttons. A tap connects at once, unless the active zone is
 * available and a different server is already selected; then a dialog asks first, and its positive
 * button releases the zone before connecting. The open dialog and its pending server are carried
 * across recreation by saveResultSet and restoreResultSet.
 */
package com.solrovia.garrabex.dlna.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.dlna.MediaServer;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * ServerSelectionFragment handles the display the "Select DLNA Server" title and a list
 * containing each available server presented to the user as well as broadcasting the
 * user's selection for interpretation.
 *
 */
public class ServerSelectionFragment extends DummyWidgetFragment {

    private PollingThread searchThread;
    private DlnaManager dlnaManager;

    /**
     * Set only from the arguments in onAttach, so it is false until then and for fragments created
     * without that argument.
     */
    private boolean switchServerMode = false;

    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    private ServerSelectionHandler handler;

    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * The server the dialog is asking about. saveResultSet stores it so that restoreResultSet can
     * rebuild the same dialog.
     */
    private MediaServer pendingServer;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CharSequence getSubtitle() {
        // The result depends on switchServerMode, so the switch text appears only after onAttach
        // has read the arguments.
        int resId = switchServerMode ? StringResourceIds.switchServerSubtitle : StringResourceIds.serverSelectionSubtitle;
        return getResources().getString(resId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.serverSelectionTheme;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Drawable getNavigationIcon() {
        if(switchServerMode) {
            // In switch mode the navigation icon is the x drawable, tinted with the theme's icon
            // colour attribute; otherwise the base class decides.
            return ApplicationSingleton.getTintedDrawable(getResources(), ApplicationSingleton.resolveThemeColor(getThemedContext(), AttrIds.iconColorAttr), ResourceIds.x);
        }
        return super.getNavigationIcon();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created here so it exists before onResume passes it to the PollingThread.
        handler = new ServerSelectionHandler(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        dlnaManager = DlnaManager.getInstance();

        Bundle arguments = getArguments();
        if(arguments != null){
            switchServerMode = arguments.getBoolean("com.solrovia.garrabex.dlna.extras.switch_server", false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig itemConfig) {
        // The payload is the MediaServer that getDummyItems attached to each item.
        MediaServer tappedServer = (MediaServer) itemConfig.getPayload();

        MediaServer previousServer = dlnaManager.getSelectedServer();

        // Example: with the active zone available and previous UDN "A", tapping "B" opens the
        // dialog. Tapping "A" again, tapping with no previous server, or tapping while the zone is
        // unavailable all connect straight away and broadcast SERVERSELECTED.
        if(dlnaManager.isAvailable(ApplicationSingleton.getInstance().getActiveZone())
                && previousServer != null
                && !tappedServer.getDeviceUdn().equals(previousServer.getDeviceUdn())) {
            // Only show the confirm switch dialog if previous active server != new selected server
            showSwitchServerDialog(tappedServer);
        } else {
            selectServer(tappedServer);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDataKey() {
        return "ServerSelectionFragment";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveResultSet(Bundle resultSetBundle, String resultSetKey) {
        super.saveResultSet(resultSetBundle, resultSetKey);
        // Dialog state is saved only once a dialog has been built. The showing flag is false after
        // a dismissal, so restoreResultSet reopens the dialog only if it was still visible.
        // putSerializable requires MediaServer to be Serializable.
        if(dialog != null) {
            resultSetBundle.putBoolean("stop_playback_dialog_showing", dialog.isShowing());
            resultSetBundle.putSerializable("selected_server", pendingServer);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void restoreResultSet(Bundle resultSetBundle, String resultSetKey) {
        super.restoreResultSet(resultSetBundle, resultSetKey);

        // Reopening goes through showSwitchServerDialog, so pendingServer is set again and a fresh
        // dialog replaces any current one.
        if (resultSetBundle.getBoolean("stop_playback_dialog_showing", false)) {
            MediaServer server = (MediaServer) resultSetBundle.getSerializable("selected_server");
            showSwitchServerDialog(server);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List getDummyItems() {
        ArrayList items = new ArrayList();

        // Null and empty are treated differently. Null silently yields an empty list, while an
        // empty list also broadcasts NOSERVERSFOUND, and that broadcast is repeated on each reload
        // that still sees no servers.
        ArrayList<MediaServer> servers = dlnaManager.getMediaServerList(true);
        if(servers == null) {
            return items;
        }

        if(servers.size() == 0) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.dlna.server_selection_success");
            intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.NOSERVERSFOUND.ordinal());
            broadcastManager.sendBroadcast(intent);
        }
        else{
            // Get the saved server if there is one.
            MediaServer currentServer = dlnaManager.getSelectedServer();

            for(MediaServer server: servers) {
                ListItemConfig itemConfig;

                if(switchServerMode) {
                    itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_RADIO_BUTTON);
                    // With no selected server, switch-mode items still get radio buttons, but none
                    // is given a colour or made sticky.
                    if (currentServer != null) {
                        // Mark the saved server as the selected one
                        boolean isSelectedServer = currentServer.getDeviceUdn().equals(server.getDeviceUdn());
                        // Example: when this item's UDN equals the current server's, the selected
                        // colour resource is resolved against the themed context and the item is
                        // made sticky; every other item gets the unselected colour.
                        int colorResId = isSelectedServer ? StringIds.selectedColorRes : StringIds.unselectedColorRes;
                        itemConfig.setTopMargin(androidx.core.content.ContextCompat.getColor(getThemedContext(), colorResId));
                        itemConfig.setSticky(isSelectedServer);
                    }
                } else {
                    itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT);
                }

                itemConfig.setTitle(server.getDeviceName());
                itemConfig.setIconRes(ResourceIds.ok);
                itemConfig.setPayload(server);
                items.add(itemConfig);
            }

        }

        return items;
    }

    private void reloadServers() {
        // The rebuilt items go to the base class's setItems2, so each tick works from a fresh
        // query.
        setItems2(getDummyItems());
    }

    private void selectServer(final MediaServer server) {
        // The connection is made before the broadcast, so connectServer has already been called
        // for this server when SERVERSELECTED is sent.
        dlnaManager.connectServer(server);

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.dlna.server_selection_success");
        intent.putExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", DlnaMainActivity.ServerEvent.SERVERSELECTED.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void showSwitchServerDialog(final MediaServer server) {
        // Only one dialog is held at a time; an old one is dismissed before the new one is built.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        pendingServer = server;
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());

        // Build the dialog
        dialogBuilder.setTitle(StringResourceIds.switchServerTitle);
        dialogBuilder.setMessage(StringResourceIds.switchServerMessage);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the first press of the search key
                return(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        // Setup dialog button on click listeners.
        dialogBuilder.setNegativeButton(StringResourceIds.cancelButtonText, null);

        dialogBuilder.setPositiveButton(StringResourceIds.switchButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The active zone is released only when the user confirms. Cancel has no listener,
                // so it just closes the dialog and leaves the current server and zone as they
                // were.
                dlnaManager.release(ApplicationSingleton.getInstance().getActiveZone());
                selectServer(server);
            }
        });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the polling thread and the dialog are released here, so a later onResume starts a new
        // thread.
        if(searchThread != null) {
            searchThread.stopPolling();
            searchThread = null;
        }

        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Starts the Search Thread if it hasn't already been started.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps repeated resumes from stacking threads; onPause and onDestroy both
        // null the field.
        if(searchThread == null) {
            // Unlike SearchForServerFragment, super.onResume() runs before the thread starts. Each tick
            // rebuilds the list.
            searchThread = new PollingThread(handler, 5000, "DLNA ServerSelectionThread");
            searchThread.start();
        }
    }

    /**
     * Stops the Search Thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Because the thread is stopped on pause, the list is not refreshed while the fragment is
        // paused.
        if(searchThread != null) {
            searchThread.stopPolling();
            searchThread = null;
        }
    }

    /**
     * Keeps only a weak reference to the fragment, so ticks that arrive after the fragment is gone
     * are ignored rather than reloading a dead list.
     */
    private static class ServerSelectionHandler extends Handler {
        private final WeakReference fragmentRef;

        private ServerSelectionHandler(ServerSelectionFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message msg) {
            ServerSelectionFragment fragment = (ServerSelectionFragment) fragmentRef.get();
            if(fragment != null) {
                fragment.reloadServers();
            }
        }
    }
}
