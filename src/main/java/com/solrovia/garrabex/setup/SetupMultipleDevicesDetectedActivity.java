/*
 * A setup screen that lists several detected devices with checkboxes and sends the user on to the
 * next setup step. onCreate takes the saved networks from the WifiSetupController singleton, marks
 * each one selected, and binds them through DeviceListAdapter. Rescan runs waitForDevices, which
 * polls on a background thread and then posts to ActivityHandler. On the main thread,
 * routeByDeviceCount either moves to a zero-device or one-device screen or merges the new scan
 * into the list. Connect checks whether setup is complete and whether the router is connected,
 * then picks the next screen from the band type. A child result of 4001 is passed up and finishes
 * this screen.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import garrabex.setup.RouterInformation;
import garrabex.setup.WifiBand;
import garrabex.setup.WifiNetwork;
import garrabex.setup.WifiSetupController;

public class SetupMultipleDevicesDetectedActivity extends GarraBexAppCompatActivityWithOptions
{
    private final String appPackage = "com.solrovia.garrabex";
    //Used to identify the LOG output for this class.
    private final String logPrefix = "SetupMultipleDevicesDetectedActivity - ";

    /**
     * Holds the activity itself, so the anonymous listeners below can build dialogs without `this`
     * meaning the listener.
     */
    private Context context;

    private WifiSetupController deviceManager;
    private ApplicationSingleton controller;
    /**
     * The list the adapter was built with. refreshDeviceList clears and refills this same instance
     * instead of replacing it, so the adapter keeps seeing the current rows.
     */
    private ArrayList deviceList;
    private DeviceListAdapter deviceAdapter;
    private TextView statusText;
    /**
     * The working list of WifiNetwork entries, and their selected flags are the user's choices.
     * Item clicks edit it in place, and routeByDeviceCount replaces it with a fresh scan.
     */
    private List devices;
    /**
     * Created in onCreate, before the rescan button can start the polling thread that posts to it.
     */
    private ActivityHandler uiHandler;
    private Button rescanButton;
    private Button connectButton;
    /**
     * Last password flag read by openPasswordSetup.
     */
    private boolean passwordRequired;
    /**
     * Set by updateBandText and read by the connect handler to choose the DUAL_BAND 2.4 GHz route.
     */
    private boolean mixedBands;

    /**
     * Created on the main thread in onCreate, so the no-argument Handler constructor binds it to
     * that thread's looper and handleMessage runs on the UI thread. The weak reference lets a
     * finished activity be collected while a message is still pending. The message contents are
     * ignored, because its arrival alone triggers routing.
     */
    private static class ActivityHandler extends Handler
    {
        private final WeakReference activityRef;

        private ActivityHandler( SetupMultipleDevicesDetectedActivity activity )
        {
            activityRef = new WeakReference( activity );
        }

        @Override
        public void handleMessage( Message msg )
        {
            // If the activity has been collected, get returns null and the message is dropped
            // without routing.
            SetupMultipleDevicesDetectedActivity host = (SetupMultipleDevicesDetectedActivity) activityRef.get();
            if ( host != null )
            {
                host.routeByDeviceCount();
            }
        }
    }

    /**
     * Routes on the fresh count of saved networks. Zero opens the nothing-found screen and one
     * opens the one-device screen, both with FORWARD_RESULT so the launched screen's result goes
     * to this activity's caller, and then this screen finishes. Two or more stay here and merge.
     */
    private void routeByDeviceCount()
    {
        List broadcastWifiNetworks = deviceManager.getSavedNetworks();
        int numDevices = broadcastWifiNetworks.size();

        if ( numDevices == 0 )
        {
            Intent intent = new Intent( getApplicationContext(), SetupNothingFoundToSetupActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT );
            startActivity( intent );
            finish();
        }
        else if ( numDevices == 1 )
        {
            Intent intent = new Intent( getApplicationContext(), SetupOneDeviceDetectedActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT );
            startActivity( intent );
            finish();
        }
        else if ( numDevices > 1 )
        {
            // Networks are matched to the current rows by network id. Only ids not already listed
            // are replaced with a selected copy, and listed ones are kept as getSavedNetworks
            // returned them. Example: the rows hold ids A and B and the scan returns A, B, C, so
            // only C becomes a new selected copy.
            WifiNetwork currentNetwork;
            for ( int i = 0; i < broadcastWifiNetworks.size(); i++ )
            {
                boolean alreadyListed = false;
                for ( int y = 0; y < devices.size(); y++ )
                {
                    if ( ( (WifiNetwork) broadcastWifiNetworks.get( i ) ).getNetworkId().contentEquals( ( (WifiNetwork) devices.get( y ) ).getNetworkId() ) )
                    {
                        alreadyListed = true;
                        break;
                    }
                }

                // Newly found devices start out selected
                if ( !alreadyListed )
                {
                    currentNetwork =
                            deviceManager.createWifiNetwork( (WifiNetwork) broadcastWifiNetworks.get( i ), true );
                    // Replaced at the same index, so the list keeps the scan's order.
                    broadcastWifiNetworks.set( i, currentNetwork );
                }
            }
            // devices now refers to the scan's list, and refreshDeviceList copies it into the
            // adapter's list.
            devices = broadcastWifiNetworks;
            refreshDeviceList();
        }
    }

    /**
     * GHZ_5 opens the no-5GHz screen and GHZ_2_4 opens the 2.4 GHz network selection screen. Any
     * other band opens nothing. Both use request code 0, so results come back through
     * onActivityResult.
     */
    private void openBandSetup( View v, WifiBand bandToSetup )
    {
        Intent intent;
        switch( bandToSetup )
        {
            case GHZ_5 :
                intent = new Intent( v.getContext(), SetupNo5GHzDetectedActivity.class );
                startActivityForResult( intent, 0 );
                break;
            case GHZ_2_4 :
                intent = new Intent( v.getContext(), SetupSelect2_4GHzNetworkActivity.class );
                startActivityForResult( intent, 0 );
                break;
        }
    }

    /**
     * Records the router's password flag. The zone flag is cleared only on the path to the
     * password entry screen, and the other path opens the no-password screen.
     */
    private void openPasswordSetup( View v, RouterInformation router )
    {
        Intent intent;
        passwordRequired = router.getPasswordRequired();

        if ( passwordRequired )
        {
            controller.setZoneFlag( false );
            intent = new Intent( v.getContext(), SetupEnterPasswordActivity.class );
            startActivityForResult( intent, 0 );
        }
        else
        {
            intent = new Intent( v.getContext(), SetupNoPasswordActivity.class );
            startActivityForResult( intent, 0 );
        }
    }

    /**
     * Hides the app icon and shows the up arrow on the action bar that onCreate sets up just
     * before this call with setupToolbar.
     */
    private void configureActionBar()
    {
        getSupportActionBar().setDisplayShowHomeEnabled( false );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeButtonEnabled( true );
    }

    /**
     * Shows a modal, non-cancelable, indeterminate progress dialog, then checks once a second for
     * up to five seconds. It stops early as soon as any saved network exists. Either way it
     * dismisses the dialog and posts one message, so routing still runs when nothing appears and
     * then leads to the nothing-found screen. Example: a device shows up at three seconds, so the
     * loop exits after its third sleep.
     */
    private void waitForDevices()
    {
        ProgressDialog progressDialog = ProgressDialog.show( this, "", getString( StringResourceIdsSetOne.waitingForDevicesMessage ), true, false );

        new Thread( new Runnable()
        {
            int waitedSeconds = 0;
            public void run()
            {
                while( waitedSeconds < 5 )
                {
                    try
                    {
                        // An interrupt skips the increment, so that pass does not count toward the
                        // five, but the network check below still runs.
                        Thread.sleep( 1000 );
                        waitedSeconds += 1;
                    }
                    catch( InterruptedException ignored )
                    {

                    }

                    if ( deviceManager.getSavedNetworks().size() > 0 )
                    {
                        progressDialog.dismiss();
                        // An empty message, because ActivityHandler only needs to know that
                        // polling ended.
                        Message message = uiHandler.obtainMessage();
                        uiHandler.sendMessage( message );
                        return;
                    }
                }

                progressDialog.dismiss();
                Message message = uiHandler.obtainMessage();
                uiHandler.sendMessage( message );
            }
        }).start();
    }

    /**
     * Shown when toggling a row did not change its selection. The dialog cannot be cancelled, and
     * its only button starts a rescan through waitForDevices.
     */
    private void showDisappearedDialog(final int deviceRow, final boolean isSelected )
    {
        AlertDialog.Builder dialogDeviceNotVisible = DialogHelper.createDialogBuilder( context );

        dialogDeviceNotVisible.setIcon( ResourceIds.deviceMissingIcon );
        dialogDeviceNotVisible.setTitle( getApplicationContext().getText( StringResourceIdsSetOne.deviceMissingTitle ) );
        dialogDeviceNotVisible.setMessage( getApplicationContext().getText( StringResourceIdsSetOne.deviceMissingMessage ) );
        dialogDeviceNotVisible.setCancelable( false );
        dialogDeviceNotVisible.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                waitForDevices();
            }
        });
        dialogDeviceNotVisible.show();
    }

    /**
     * Sorts the saved networks (not the devices field) by their password-required flag. Any true
     * sets bDualBand and any false sets bSingleBand, and the mixed instructions appear only when
     * both are set. Example: flags [true, false] give mixed text and mixedBands true. Flags [true,
     * true] or an empty list give the select-devices text and mixedBands false.
     */
    private void updateBandText()
    {
        boolean bDualBand = false;
        boolean bSingleBand = false;

        List networks = deviceManager.getSavedNetworks();

        for (int i = 0; i < networks.size(); i++) {
            if (((WifiNetwork) networks.get(i)).getPasswordRequired()) {
                bDualBand = true;
            } else {
                bSingleBand = true;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Entered swapSetupTextInformation - bDualBand: ");
        sb.append(bDualBand);
        sb.append(", bSingleBand: ");
        sb.append(bSingleBand);
        if ((bDualBand) && (bSingleBand)) {
            statusText.setText(StringResourceIdsSetOne.mixedBandsInstructions);
            mixedBands = true;
        } else {
            statusText.setText(StringResourceIdsSetOne.selectDevicesInstructions);
            mixedBands = false;
        }
    }

    /**
     * Only result 4001 matters: this screen returns 4001 too and finishes, passing the code on up
     * the stack. Any other result leaves the screen open.
     */
    @Override
    public void onActivityResult( final int requestCode, final int resultCode,
                                  final Intent data )
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SetupMultipleDevicesDetectedActivity - onActivityResult called ").append(resultCode);
        super.onActivityResult( requestCode, resultCode, data );

        if ( resultCode == 4001 )
        {
            setResult( 4001 );
            finish();
        }
    }

    /**
     * Replaces the default back behaviour with a confirmation dialog. super is not called, so
     * pressing back alone never closes this screen.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder dialogBackWarning = DialogHelper.createDialogBuilder( SetupMultipleDevicesDetectedActivity.this );
        dialogBackWarning.setIcon( ResourceIds.exitSetupIcon );
        dialogBackWarning.setTitle( StringResourceIdsSetOne.exitSetupMessage );
        dialogBackWarning.setOnKeyListener( new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey( DialogInterface arg0, int keyCode, KeyEvent event )
            {
                // Consumes the first press of the search key while the dialog is up. Repeats and
                // all other keys are handled normally.
                if ( ( keyCode == KeyEvent.KEYCODE_SEARCH ) && ( event.getRepeatCount() == 0 ) )
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        } );
        // Exiting restarts setup in the controller, returns a bundle flag asking the caller to go
        // back to the main menu, and finishes. The cancel button only closes the dialog.
        dialogBackWarning.setNegativeButton( StringResourceIdsSetOne.exitSetupButton, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                deviceManager.restartSetup();
                Bundle bundle = new Bundle();
                bundle.putBoolean( "com.solrovia.garrabex.ResetToMainMenu", true );
                setResultBundle( bundle );
                finish();
            }
        } );
        dialogBackWarning.setPositiveButton( android.R.string.cancel, null );
        dialogBackWarning.show();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        try
        {
            super.onCreate( savedInstanceState );
        }
        catch (NullPointerException e)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("SetupMultipleDevicesDetectedActivity - ").append(e.getMessage());
            throw e;
        }

        setContentView( ResourceIdsSetOne.setupMultipleDevicesDetected );
        setupToolbar();
        configureActionBar();

        // Bound to the main looper because it is constructed here on the UI thread.
        uiHandler = new ActivityHandler( this );
        context = this;
        controller = ApplicationSingleton.getInstance();
        deviceManager = WifiSetupController.getInstance();
        mixedBands = false;
        statusText = (TextView) findViewById( ViewIds.titleText );
        // Every scanned network is replaced with a copy marked selected, so all devices start
        // checked.
        devices = deviceManager.getSavedNetworks();
        WifiNetwork newDevice;

        for(int i = 0; i < devices.size(); i++ )
        {
            newDevice = deviceManager.createWifiNetwork( (WifiNetwork) devices.get( i ), true );
            devices.set( i, newDevice );
        }

        rescanButton = (Button) findViewById( ViewIds.rescanButton );
        rescanButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                waitForDevices();
            }
        } );

        connectButton = (Button) findViewById( ViewIds.connectButton );
        connectButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( final View view )
            {
                // The selected router is looked up among the broadcast devices, not the saved
                // list. No selection counts as not connected.
                final List wifiNetworks = deviceManager.getBroadcastDevices();
                RouterInformation selectedRouter =
                        controller.findSelectedSpeaker( wifiNetworks );
                boolean isConnectedToRouter;

                if ( selectedRouter == null )
                {
                    isConnectedToRouter = false;
                }
                else
                {
                    isConnectedToRouter = selectedRouter.getCurrentlyConnected();
                }

                // Checks run in order: setup complete first, then router connection, then band
                // routing. A completed setup shows its notice even when the router is not
                // connected.
                if ( deviceManager.isSetupComplete() )
                {
                    AlertDialog.Builder dialogSetupComplete = DialogHelper.createDialogBuilder( context );

                    dialogSetupComplete.setMessage( getApplicationContext().getText( StringResourceIdsSetOne.setupCompleteNotice ) );
                    dialogSetupComplete.setCancelable( false );
                    dialogSetupComplete.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Opens the system Wi-Fi settings, or the wireless settings when
                            // ApplicationSingleton asks for them. Its result comes back with
                            // request code 0 and is acted on only if it is 4001.
                            Intent intentNotCompletedToSettings = new Intent( android.provider.Settings.ACTION_WIFI_SETTINGS );

                            if ( ApplicationSingleton.getInstance().useWirelessSettings() )
                            {
                                intentNotCompletedToSettings =
                                        new Intent( android.provider.Settings.ACTION_WIRELESS_SETTINGS );
                            }
                            startActivityForResult( intentNotCompletedToSettings, 0 );
                        }
                    });
                    dialogSetupComplete.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int which )
                        {

                        }
                    } );

                    dialogSetupComplete.show();
                }
                else if (!isConnectedToRouter)
                {
                    AlertDialog.Builder dialogNotConnectedNotice = DialogHelper.createDialogBuilder( context );

                    dialogNotConnectedNotice.setMessage( getApplicationContext().getText( StringResourceIdsSetOne.notConnectedNotice ) );
                    dialogNotConnectedNotice.setCancelable( false );
                    dialogNotConnectedNotice.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int which )
                        {
                            Intent intentNotConnectedToSettings =
                                    new Intent( android.provider.Settings.ACTION_WIFI_SETTINGS );
                            //Present the wifi settings page!!!!
                            if ( ApplicationSingleton.getInstance().useWirelessSettings() )
                            {
                                intentNotConnectedToSettings =
                                        new Intent( android.provider.Settings.ACTION_WIRELESS_SETTINGS );
                            }
                            startActivityForResult( intentNotConnectedToSettings, 0 );
                        }
                    } );
                    dialogNotConnectedNotice.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int which )
                        {
                            //Close the dialog!!!
                        }
                    } );

                    dialogNotConnectedNotice.show();
                }
                else
                {
                    // selectedRouter is non-null here, since isConnectedToRouter can only be true
                    // for a found router. It is stored in the controller before any next screen
                    // opens.
                    List networks = deviceManager.getSavedNetworks();
                    ApplicationSingleton.WifiBandType selectedBandType = controller.getBandType( networks );
                    controller.setSelectedSpeaker( selectedRouter );

                    // SINGLE_BAND and MIXED_BAND send a 2.4 GHz router to password setup and a 5
                    // GHz router to 2.4 GHz selection. DUAL_BAND sends 5 GHz to password setup,
                    // and sends 2.4 GHz to the no-5GHz screen when mixedBands is set, otherwise to
                    // password setup. UNKNOWN shows a toast and stays. Example: DUAL_BAND with a
                    // 2.4 GHz router and saved flags [true, false] opens the no-5GHz screen.
                    switch ( selectedBandType )
                    {
                        case SINGLE_BAND :
                            controller.setBandType( selectedBandType );

                            if ( selectedRouter.getBand() == WifiBand.GHZ_2_4 )
                            {
                                openPasswordSetup( view, selectedRouter );
                            }
                            else if ( selectedRouter.getBand() == WifiBand.GHZ_5 )
                            {
                                openBandSetup( view, WifiBand.GHZ_2_4 );
                            }
                        break;
                        case DUAL_BAND :
                            controller.setBandType( selectedBandType );

                            if ( selectedRouter.getBand() == WifiBand.GHZ_5 )
                            {
                                openPasswordSetup( view, selectedRouter );
                            }
                            else if ( selectedRouter.getBand() == WifiBand.GHZ_2_4 )
                            {
                                if ( mixedBands )
                                {
                                    openBandSetup( view, WifiBand.GHZ_5 );
                                }
                                else
                                {
                                    openPasswordSetup( view, selectedRouter );
                                }
                            }
                        break;
                        case MIXED_BAND :
                            controller.setBandType( selectedBandType );

                            if ( selectedRouter.getBand() == WifiBand.GHZ_2_4 )
                            {
                                openPasswordSetup( view, selectedRouter );

                            }
                            else if ( selectedRouter.getBand() == WifiBand.GHZ_5 )
                            {
                                openBandSetup( view, WifiBand.GHZ_2_4 );
                            }
                        break;
                        case UNKNOWN :
                            Toast.makeText( getApplicationContext(), StringResourceIdsSetOne.unknownBandMessage,
                                            Toast.LENGTH_SHORT ).show();
                            controller.setBandType( selectedBandType );
                        break;
                    }
                }
            }
        } );

        // Runs last, after the views are bound and devices holds the selected copies.
        setupDeviceList();
    }

    /**
     * Builds a new backing list and adapter from devices, binds them to android.R.id.list,
     * installs the toggle-on-click handler and sets the instruction text. refreshDeviceList relies
     * on this having run, because it reuses deviceList and deviceAdapter.
     */
    public void setupDeviceList()
    {
        final int row_count = devices.size();
        deviceList = new ArrayList();

        for ( int i = 0; i < row_count; i++ )
        {
            deviceList.add( (WifiNetwork) devices.get( i ) );
        }

        deviceAdapter = new DeviceListAdapter( SetupMultipleDevicesDetectedActivity.this,
                                               ResourceIdsSetOne.deviceListRow, deviceList );

        ListView list_view = (ListView) findViewById( android.R.id.list );
        list_view.setAdapter( deviceAdapter );

        list_view.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
           public void onItemClick( AdapterView a, View v, int position, long id )
           {
               StringBuilder sb = new StringBuilder();
               sb.append("A list item was clicked. ").append(position);
               // Marks the clicked row as pressed so the tap gets visual feedback.
               v.setPressed( true );

               // Get a hold of the device at position
               WifiNetwork device = (WifiNetwork) devices.get( position );
               // The toggle asks createWifiNetwork for a copy with the flipped flag and stores it
               // at the same position, which works only because the adapter rows mirror devices in
               // order. If the returned copy still has the original flag, the device is treated as
               // gone. Example: selected true comes back false, which is normal, but true coming
               // back true opens the disappeared dialog.
               boolean original = device.getSelected();
               WifiNetwork newNetwork =
                       deviceManager.createWifiNetwork( device, !device.getSelected() );
               devices.set( position, newNetwork );
               refreshDeviceList();

               if ( newNetwork.getSelected() == original )
               {
                   sb = new StringBuilder();
                   sb.append("Position ").append(position).append(" device did not swap! Show disappearance popup!!!");
                   showDisappearedDialog( position, original );
               }
           }
        });

        updateBandText();
    }

    /**
     * Refills the adapter's own list instance from devices, updates the instruction text, then
     * notifies the adapter so the ListView redraws.
     */
    public void refreshDeviceList()
    {
        final int row_count = devices.size();
        deviceList.clear();

        for ( int i = 0; i < row_count; i++ )
        {
            deviceList.add( (WifiNetwork) devices.get( i ) );
        }

        updateBandText();
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * An inner class, so it can reach the activity's getSystemService and getResources. It keeps
     * its own reference to the same list it hands to ArrayAdapter.
     */
    private class DeviceListAdapter extends ArrayAdapter
    {
        private ArrayList devices;
        private int layout_id;

        public DeviceListAdapter( Context context, int textViewResourceId,
                                  ArrayList objects)
        {
            super( context, textViewResourceId, objects );
            devices = objects;
            layout_id = textViewResourceId;
        }

        /**
         * Reuses convertView when one is given and inflates the row layout otherwise. The checkbox
         * mirrors the selected flag. The subtitle shows the dual-band label when a password is
         * required and the single-band label otherwise, followed by the network id in parentheses.
         * A null entry leaves the row's existing contents as they are.
         */
        public View getView( final int position, final View convertView, final ViewGroup parent)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("SetupMultipleDevicesDetectedActivity - getView called... ").append(position);
            View view = convertView;

            if ( view == null )
            {
                LayoutInflater inflator =
                        (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
                view = inflator.inflate( layout_id, null );
            }

            CheckBox selectedBox = (CheckBox) view.findViewById( ViewIds.selectedCheckBox );

            WifiNetwork device = (WifiNetwork) devices.get( position );

            if ( device != null )
            {
                if ( device.getSelected() )
                {
                    selectedBox.setChecked( true );
                }
                else
                {
                    selectedBox.setChecked( false );
                }


                final TextView deviceName = (TextView) view.findViewById( ViewIds.titleText );
                deviceName.setText( device.getName() );
                final TextView deviceAttribute = (TextView) view.findViewById( ViewIds.subtitleText );
                // Made visible on every bind, so a reused row always shows its subtitle.
                deviceAttribute.setVisibility( View.VISIBLE );

                if ( device.getPasswordRequired() )
                {
                    deviceAttribute.setText( getResources().getText( StringResourceIdsSetOne.dualBandLabel ) + " (" + device.getNetworkId() + ")" );
                }
                else
                {
                    deviceAttribute.setText( getResources().getText( StringResourceIdsSetOne.singleBandLabel ) + " (" + device.getNetworkId() + ")" );
                }
            }
            else
            {
                sb = new StringBuilder();
                sb.append("SetupMultipleDevicesDetectedActivity - device as position ").append(position).append(" was NULL!");
            }

            return view;
        }
    }
}
