/*
 * Drives the screen shown while the selected speakers receive Wi-Fi credentials and rejoin the
 * network, then picks the next setup screen from the outcome. onCreate saves the credentials,
 * lists one row per selected speaker and starts a DeviceStatisPoller thread. That thread reads
 * setup states once a second and posts an empty message to uiHandler. When every speaker has
 * completed or failed, the handler counts the successes and calls searchForSetupSpeakers, whose
 * own thread polls for up to 90 seconds for speakers on the network before navigateAfterSetup
 * chooses among four screens. The poller, the search thread and the main thread share the device
 * lists, the counts and the ready flag through fields of this activity.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

import garrabex.setup.SetupState;
import garrabex.setup.WifiNetwork;
import garrabex.setup.WifiSetupController;

public class SetupConnectingActivity extends GarraBexAppCompatActivityWithOptions
{

	private final String	logTag						= "SpeakerConnectingActivity - ";
	private final String	packagePrefix				= "com.solrovia.garrabex";

	/**
	 * Obtained from WifiSetupController.getInstance in onCreate; every status read, credential
	 * save and setup restart here goes through it.
	 */
	private WifiSetupController	mSetupController;
	private ArrayList<String> mDeviceNames;
	/**
	 * Created once in populateList over mDeviceNames, so it shows exactly the rows built in
	 * onCreate; notifyDataSetChanged only redraws them from the latest mSetupDevices.
	 */
	private DeviceListAdapter mDeviceListAdapter;
	
	private int mNumberOfDevicesToSetUp; // Number of speakers selected for setup.
	private List<WifiNetwork> mSetupDevices; // This holds the status for the speakers being set up.
	private List<DeviceGroup> mDevicesFound; // This holds the device status found in the network.
	private int mNumberOfSuccessfulDevices; // Number of speakers whose setup completed.
	private int mNumberSetupDevicesFound; // Number of setup speakers found in the network.
	private boolean mDevicesReady; // Set by the status poller once every speaker has finished setup.
	private DeviceStatisPoller mStatusPoller;
	
	private ApplicationSingleton mGarraBexController;
    private int mAccentColorId;      // Resource ID for the color used as the main accent color for this app.
	
 	/**
 	 * Runs on the main looper, so the list refresh and the progress dialog are always created on
 	 * the UI thread even though the poller sends from its own thread. Clearing mDevicesReady
 	 * before starting the search means a later message cannot start a second search.
 	 */
 	private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			if (mDevicesReady) {
				mDevicesReady = false;
				// The successful count is taken once, after all speakers finished; e.g. states
				// COMPLETED, FAILURE, COMPLETED give 2, the number of speakers the search then
				// waits to see.
				mNumberOfSuccessfulDevices = countCompletedDevices(mSetupDevices);
				searchForSetupSpeakers();
			}
			refreshList();
		}
		
	};
	
	/**
	 * Loads the resource ID of the accent color from the current theme.
	 */
    private void loadAccentColor()
    {
        TypedValue colorValue = new TypedValue();
        getTheme().resolveAttribute(AttrIds2.accentColor, colorValue, true);
        mAccentColorId = colorValue.resourceId;
    }
	
	public SetupConnectingActivity()
	{

	}
	
	/**
	 * Shows a progress dialog while polling for the set-up speakers on the
	 * network, then moves on to the next screen.
	 */
	private void searchForSetupSpeakers() {
		
		// Avoids showing a dialog on an activity already leaving, e.g. after the user confirmed
		// cancel while the poller was still running.
		if (this.isFinishing()) {
			// If this activity is already finishing, there is no need to show the loading dialog.
			return;
		}
			
		// Indeterminate and not cancelable, so the user cannot dismiss it; only the search thread
		// below dismisses it.
		final ProgressDialog idLoader = ProgressDialog.show(this, 
				"", getString(StringResourceIds.setup_progress_message) + ". " + getString(StringResourceIds.setup_progress_detail), 
				true, false);
		
	    new Thread(new Runnable() {
	
	    	boolean devicesReady = false;
	        int seconds = 0;
	
	        public void run() {
	        	mNumberSetupDevicesFound = 0;
	        	seconds = 0;
	            // Bounded to 90 polls one second apart; an interrupted sleep does not advance
	            // seconds, so that pass adds a poll without using up time.
	            while (seconds < 90) {
	
	                try {
	                    Thread.sleep(1000); // Poll once a second.
	                    seconds++;
	                } catch (InterruptedException e) {
	                }
	
                	// Get all of the devices found.
					mDevicesFound = mSetupController.getSolroviaNetworks();
                	// A null result leaves the count from the previous poll in place.
                	if (mDevicesFound!=null) {mNumberSetupDevicesFound = mDevicesFound.size();}

                	// The devices are ready once the number found matches the number of successful devices.
                	if (mNumberSetupDevicesFound==mNumberOfSuccessfulDevices) {
                		devicesReady = true;
                	}
                	
                	if (devicesReady) {
                		idLoader.dismiss();	
                		navigateAfterSetup();
                    	return;
                	}
	            }
	            // Reached after 90 seconds without a match; navigation still happens, using the
	            // count the last poll left.
	            idLoader.dismiss();

                // Launch next screen
        		navigateAfterSetup();
	                
	        }
	    }).start();
	    
	} // End searchForSetupSpeakers
	
	private void refreshList() {
        if (mDeviceListAdapter != null) {
        	mDeviceListAdapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * Row i takes its name from deviceNames and its status from mSetupDevices at the same index,
	 * so both lists must be in the same order, as onCreate builds them.
	 */
	private class DeviceListAdapter extends ArrayAdapter<String> { 
		
		private ArrayList<String> deviceNames;
		private int layoutResId;
		
		DeviceListAdapter(Context context, int theLayoutResId, ArrayList<String> theDeviceNames) { 
			super(context, theLayoutResId, theDeviceNames);
		    this.deviceNames = theDeviceNames;
		    this.layoutResId = theLayoutResId;
		} 
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			LayoutInflater inflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE); 
		
			// A new row is inflated on every call; convertView is not reused.
			View deviceView = inflater.inflate(layoutResId, null); 
		
			TextView theTextView = (TextView) deviceView.findViewById(ViewIds.title_text); 
			theTextView.setText(deviceNames.get(position)); 
			
			// Set the status of each speaker.
			theTextView = (TextView) deviceView.findViewById(ViewIds.status_text); 
			ImageView image = deviceView.findViewById(ViewIds.status_icon);
			ProgressBar progSpinner = (ProgressBar)deviceView.findViewById(ViewIds.status_progress);
			// Every row built in onCreate falls in this branch, since onCreate adds exactly
			// mNumberOfDevicesToSetUp names. The spinner stays until a COMPLETED or FAILURE state
			// swaps it for an icon.
			if (position<=mNumberOfDevicesToSetUp) {
				progSpinner.setVisibility(View.VISIBLE);
				// Status is shown only when mSetupDevices has an entry at this position; otherwise
				// the row keeps just the name and spinner.
				if ((mSetupDevices.size()>0) && (position<mSetupDevices.size())) {
					// Maps each in-progress state to a colour and message; WAITING_TO_CONNECT
					// blanks the text, and any other state leaves the inflated defaults.
					switch (mSetupDevices.get(position).getSetupState()) {
						case WAITING_TO_CONNECT : {
							theTextView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, ColorIds.setup_status_waiting));
							theTextView.setText("");
							break;
						}
						case CONNECTING_TO_DEVICE : {
							theTextView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, ColorIds.setup_status_in_progress));
							theTextView.setText(getString(StringResourceIds.setup_status_connecting));
							break;
						}
						case CONNECTED_TO_DEVICE: {
							theTextView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, ColorIds.setup_status_in_progress));
							theTextView.setText(getString(StringResourceIds.setup_status_connected));
							break;
						}
						case SENDING_WIFI_DATA: {
							theTextView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, ColorIds.setup_status_in_progress));
							theTextView.setText(getString(StringResourceIds.setup_status_sending_wifi_data));
							break;
						}
						case COMPLETED : {
							theTextView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, ColorIds.setup_status_completed));
							theTextView.setText(getString(StringResourceIds.setup_status_completed));
							image.setImageResource(ResourceIds.ic_setup_success);
							image.setVisibility(View.VISIBLE);
							progSpinner.setVisibility(View.INVISIBLE);
							break;
						}
						case FAILURE : {
							theTextView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, ColorIds.setup_status_failure));
							theTextView.setText(getString(StringResourceIds.setup_status_failed));
							image.setImageResource(ResourceIds.ic_setup_failure);
							image.setVisibility(View.VISIBLE);
							progSpinner.setVisibility(View.INVISIBLE);
							break;
						}
						default: {
							break;
						}
				
					}
				}
			}
			else {
				// Extra devices found.
				progSpinner.setVisibility(View.INVISIBLE);
			}
				   
			return deviceView; 
		
		} 
		    
	}
	
	// This method populates the ListView.
		private void populateList() {
			if (mDeviceListAdapter==null) {
				mDeviceListAdapter = new DeviceListAdapter(this, ResourceIdsSetOne.setup_connecting_list_item, mDeviceNames);
			}
			// Uses the framework list id, so the layout must hold a ListView with
			// android.R.id.list.
			ListView idList = (ListView)findViewById(android.R.id.list);
	        idList.setAdapter(mDeviceListAdapter);
	        
		}
		
		// Returns the number of devices whose setup completed.
		private int countCompletedDevices(List<WifiNetwork> theDevices) {
			int numDevices = 0;
			int index;
			for (index=0; index<theDevices.size(); index++) {
                if (theDevices.get(index).getSetupState()==SetupState.COMPLETED) {
                	numDevices++;
                }
			}
			return numDevices;
		}
		
		// Returns the number of devices that are done (in a completed or failure state).
		private int countFinishedDevices(List<WifiNetwork> theDevices) {
			int numDevices = 0;
			int index;
			for (index=0; index<theDevices.size(); index++) {
                // FAILURE counts as finished so a failed speaker does not keep the poller running;
                // e.g. COMPLETED, FAILURE, SENDING_WIFI_DATA gives 2 of 3 and polling goes on.
                if ((theDevices.get(index).getSetupState()==SetupState.COMPLETED) ||
                		(theDevices.get(index).getSetupState()==SetupState.FAILURE)) {
                	numDevices++;
                }
			}
			return numDevices;
		}

		
		/**
		 * Zero found is checked first, so zero found with zero successes goes to the not-found
		 * screen. When more speakers are found than succeeded, it goes on as if all were found.
		 */
		private void navigateAfterSetup() {
			
			// Three scenarios:
			// 1. No devices were found.
			// 2. All of them were found.
			// 3. Some were not found.
			
			if(mNumberSetupDevicesFound==0) {
				// Found no devices.
				Intent theIntent = new Intent(getApplicationContext(), SetupDevicesNotFoundActivity.class);
				// Each branch sets FLAG_ACTIVITY_FORWARD_RESULT and finishes, so the next screen's
				// result goes straight to whoever started this activity.
				theIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(theIntent);
				finish();
			}
			else if (mNumberSetupDevicesFound>=mNumberOfSuccessfulDevices) {
				// Found all of them.
				if (mNumberSetupDevicesFound==1) {
					// Just one device.
					mGarraBexController.setSetupInProgress(true);
					// Setup-in-progress is set on the app singleton before the naming screen
					// opens. The extras pass false for renameSpeakersFromVolumePage and the first
					// name of the first group found, or an empty string when that group has no
					// names.
					Intent theIntent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
					theIntent.putExtra("renameSpeakersFromVolumePage", false);
					if ((mDevicesFound!=null) && (mDevicesFound.size()>0)) {
						List<String> names = mDevicesFound.get(0).getAllNames();
						theIntent.putExtra("theIDOfTheDeviceToRename", (names.size()>0)?names.get(0):"");
					}
					theIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(theIntent);
					finish();
				}
				else {
					// More than one.
					Intent theIntent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
					theIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(theIntent);
					finish();
				}
			}
			else if (mNumberSetupDevicesFound<mNumberOfSuccessfulDevices) {
				// Found less than the ones that supposedly were successful.
				// Proceed to a page that can handle that.
				Intent theIntent = new Intent(getApplicationContext(), SetupSomeDetectedActivity.class);
				theIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(theIntent);
				finish();
			}
			
		}
		
		/**
		 * Counts saved networks flagged as selected; onCreate uses this to choose the single or
		 * plural header, to size the row list and as the finished total the poller waits for.
		 */
		private int countDevicesToSetUp(List<WifiNetwork> theNetworks) {
			int numDevices = 0;
			int index;
			for (index=0; index<theNetworks.size(); index++) {
                if (theNetworks.get(index).getSelected()) {
                	numDevices++;
                }
			}
			return numDevices;
		}
		
		/**
		 * polling is 1 while running and 0 once stopped. It is volatile so requestStop from
		 * onDestroy on the main thread is seen here. The flag is checked only after each
		 * one-second sleep, so a stop takes effect at the next pass.
		 */
		private class DeviceStatisPoller extends Thread {
			Handler handler;
			volatile int polling;
			
			DeviceStatisPoller(Handler theHandler) {
				handler = theHandler;
				polling = 1;
			}
			
			public void requestStop() {
				polling = 0;
			}
			
			@Override
			public void run() {
				mDevicesReady = false;
				while(polling==1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
	            	
	                mSetupDevices = mSetupController.getWifiNetworks();
	                // The target is met only when the finished count equals the selected count
	                // exactly. Once met, the loop ends, but the message below is still sent so the
	                // handler sees mDevicesReady set.
	                if (countFinishedDevices(mSetupDevices)==mNumberOfDevicesToSetUp) {
	                	mDevicesReady = true;
	                	requestStop();
	                }
		        	// Send the handler an empty message so it can update UI elements.
		        	android.os.Message m = handler.obtainMessage();
		        	handler.sendMessage(m);	
				}
			}
		}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 4001 from a later screen is passed back up and this screen closes too.
		if(resultCode == 4001){
			setResult(4001);
			finish();
		}
	}

	// Back asks for confirmation before cancelling the setup.
	@Override
    public void onBackPressed() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setIcon(ResourceIds.dialog_icon);
        builder.setTitle(StringResourceIds.setup_cancel_dialog_text);
        // Consumes the first press of the search key so it does nothing while the dialog shows;
        // other keys pass through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface thedialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The negative button cancels setup: it restarts the controller's setup and returns a
        // bundle flagging a reset to the main menu before finishing. The positive button, with a
        // null listener, only closes the dialog.
        builder.setNegativeButton(StringResourceIds.setup_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface thedialog, int which) {
                mSetupController.restartSetup();

                //go back to menu
                Bundle bundleDark = new Bundle();
                bundleDark.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
                setResultBundle(bundleDark);

                finish();
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(ResourceIdsSetOne.activity_setup_connecting);
		} catch (NullPointerException e) {
			throw e;
		}
		setupToolbar();
        configureActionBar();
        loadAccentColor();
        
    	mGarraBexController = ApplicationSingleton.getInstance();
		mSetupController = WifiSetupController.getInstance();
		// Computed before the header and rows are built, since both depend on it.
		mNumberOfDevicesToSetUp = countDevicesToSetUp(mSetupController.getSavedNetworks());
		
		// While a device is being selected, element 1 of the selected device list is both the
		// shown name and the second argument to saveCredentials below; otherwise the selected
		// speaker's SSID is shown.
		String selectedDeviceName = mGarraBexController.isSelectingDevice() ?
		        (String) mGarraBexController.getSelectedDeviceList().get(1) : mGarraBexController.getSelectedSpeaker().getSsid();

		// Set the correct string for the header text, with the device name in the accent color.
		TextView theHeaderText = (TextView) findViewById(ViewIds.title_text);
		// The name is HTML-escaped before being wrapped in a font tag, so markup characters in it
		// show as text. The colour is the resolved accent colour as an integer.
		String nameMarkup = "<font color=\"" + ContextCompat.getColor(this, mAccentColorId) + "\">" + Html.escapeHtml(selectedDeviceName) + "</font>";
		String headerText = mNumberOfDevicesToSetUp==1 ? getString(StringResourceIds.setup_connecting_header_single, nameMarkup) : getString(StringResourceIds.setup_connecting_header_multiple, nameMarkup);
		theHeaderText.setText(Html.fromHtml(headerText));
		
		mDeviceNames = new ArrayList<String>();
		boolean credsSaved;
		// The selecting path saves credentials from elements 0 and 1 of the selected device list;
		// the other path only checks the router password for the selected speaker. Either result
		// decides whether setup proceeds.
		if (mGarraBexController.isSelectingDevice()) {
            credsSaved = mSetupController.saveCredentials((String) mGarraBexController.getSelectedDeviceList().get(0),
                                                          (String) mGarraBexController.getSelectedDeviceList().get(1),
                                                          mGarraBexController.getSelectedDeviceName());
        } else {
            credsSaved = mSetupController.isRouterPasswordValid(mGarraBexController.getSelectedSpeaker(),
                                                                mGarraBexController.getSelectedDeviceName());
        }
		
		if (credsSaved) {
			mSetupDevices = mSetupController.getWifiNetworks();
			// Several speakers get a 1-based suffix, e.g. two named Den become "Den (1)" and "Den
			// (2)"; a single speaker keeps its plain name. The first mNumberOfDevicesToSetUp
			// entries are read, so the setup list must be at least that long.
			if (mNumberOfDevicesToSetUp>1) {
				for (int index=0; index<mNumberOfDevicesToSetUp; index++) {
					mDeviceNames.add(mSetupDevices.get(index).getName() + " (" + (index+1) + ")");
				}
			}
			else if (mNumberOfDevicesToSetUp==1) {
				mDeviceNames.add(mSetupDevices.get(0).getName());
			}
			populateList();
			// The poller starts only after the list exists, so its first message has an adapter to
			// refresh.
			mStatusPoller = new DeviceStatisPoller(uiHandler);
			mStatusPoller.start();
		}
		else {
			// Without saved credentials no poller starts and the screen closes after the toast.
			Toast.makeText(getApplicationContext(),
					(getResources().getString(StringResourceIds.setup_error_message) + ", "+ getResources().getString(StringResourceIds.setup_error_detail)), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when credentials were not saved in onCreate. The poller stops at its next pass,
		// after finishing the one it is in.
		if (mStatusPoller!=null) {mStatusPoller.requestStop();}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
    }
	
	/**
	 * Configure the ActionBar used by this app.
	 *
	 */
	private void configureActionBar()
	{
        // May be null, in which case nothing is configured; otherwise the up arrow replaces the
        // home icon.
        ActionBar myActionBar = getSupportActionBar();
        
        if(myActionBar != null)
        {
             myActionBar.setDisplayShowHomeEnabled(false);
             myActionBar.setDisplayHomeAsUpEnabled(true);
             myActionBar.setHomeButtonEnabled(true);
        }
	}
}
