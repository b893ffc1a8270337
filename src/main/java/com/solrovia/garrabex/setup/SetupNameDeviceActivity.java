/*
 * Steps the user through naming each device that the setup controller lists, one at a time, using
 * an index into that list and a flag that marks the last entry. For each device, zoneManager is
 * asked through a dispatched command whether remote rename is supported. If it is not, the current
 * connection is dropped and a background polling thread watches for a new one. The thread posts
 * empty messages to a main-looper handler, which reads the shared audioCueDue and timedOut flags
 * to hide the progress dialog, send an audio cue, or skip to the next device. The name button
 * opens the naming screen, and its result code either moves on to the next device or ends the
 * flow, restoring the volume that was saved on create.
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
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.List;

import garrabex.setup.WifiSetupController;

public class SetupNameDeviceActivity extends GarraBexAppCompatActivityWithOptions {
	private final String									packageName										= "com.solrovia.garrabex";
	private final String									logTag3											= "SetupNameDeviceActivity - ";
	private ApplicationSingleton							settings;
	private WifiSetupController								deviceManager;
	private Button											nameDeviceButton;
	private ImageButton										imageButton;
	/**
	 * Index into devicesToRename of the device being named. It starts at 0 in onCreate, and only
	 * advanceToNextDevice changes it, which can push it to size() once the last entry is passed.
	 */
	private int												currentDeviceIndex;
	private List											devicesToRename;
	private TextView										headerText;
	private ProgressDialog									progressDialog;
	private boolean											layoutListenerAdded;
	private PollingThread									pollingThread;
	/**
	 * True when the current index is the last entry or beyond it. This decides whether finishing a
	 * device ends the flow or moves on to the next device.
	 */
	private boolean											finalDevice;
	private Context											appContext;
	/**
	 * Set on the polling thread and cleared on the main thread after the cue command is sent. It
	 * makes pollHandler treat the next message as an audio-cue request rather than a connection
	 * check.
	 */
	private boolean											audioCueDue;
	/**
	 * Volume read in onCreate before it is forced to 0x32. Both exit paths,
	 * finishToStartupPermission and the back dialog's exit button, write it back.
	 */
	private int												savedSetting;
	
	/**
	 * Written by PollingThread and read and cleared by pollHandler on the main thread. It is true
	 * only after polling gave up without a connection.
	 */
	private boolean											timedOut;
	
	/**
	 * Restores the saved volume, then sends a local broadcast with the startup-permission action
	 * for any registered receiver, then closes this screen with its exit transition.
	 */
	private void finishToStartupPermission() {
		zoneManager.setVolume(savedSetting);
		
	    Intent i = new Intent();
	    i.setAction("com.solrovia.garrabex.startup.startup_permission_fragment");
	    LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(i);
		
		finishAfterTransition();
	}

	/**
	 * Not cancelable, so OK is the only way to close it. OK leaves the screen only when
	 * finalDevice is set. On the empty-list path from onCreate, finalDevice is still false, so OK
	 * just dismisses the dialog.
	 */
	private void showCompletionDialog() {
		AlertDialog.Builder builder = DialogHelper.createDialogBuilder(appContext);
		builder.setCancelable(false);
		builder.setIcon(ResourceIds.completion_dialog_icon);
		builder.setTitle(StringResourceIds.completion_dialog_title);
		builder.setMessage(StringResourceIds.completion_dialog_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finalDevice) {
                    finishToStartupPermission();
                }
            }
        });
		
		if (!isFinishing()) {
			builder.show();
		} 
	}

	/**
	 * Makes the secondary image button square from its measured height. For example, a 120x80
	 * button is set to 80x80, and on the next layout pass the sides match, so the listener removes
	 * itself.
	 */
	private void squareImageButton() {
		if (imageButton == null) {
			imageButton = ((ImageButton) findViewById(ViewIds.secondary_button));
		}
		int orientation = getResources().getConfiguration().orientation;
		int height = imageButton.getHeight();
		int width = imageButton.getWidth();
		new StringBuilder().append(logTag3).append(" orientation: ").append(orientation).append(", height: ").append(height).append(", width: ")
				.append(width).append("");
		ViewTreeObserver viewTreeObserver = imageButton.getViewTreeObserver();
		// The flag stops a second listener from being stacked while one is still pending, for
		// example after repeated configuration changes.
		if (!layoutListenerAdded) {
			layoutListenerAdded = true;
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Orientation 1 is Configuration.ORIENTATION_PORTRAIT. In portrait the size is
					// reset to wrap content on each pass before the square check.
					if (1 == getResources().getConfiguration().orientation) {
						ViewGroup.LayoutParams layoutParams = imageButton.getLayoutParams();
						layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						imageButton.setLayoutParams(layoutParams);
					}
					int height = imageButton.getHeight();
					int width = imageButton.getWidth();
					new StringBuilder().append(logTag3).append("height: ").append(height).append(", width: ").append(width).append("");
					if (width != height) {
						ViewGroup.LayoutParams layoutParams = imageButton.getLayoutParams();
						layoutParams.height = height;
						layoutParams.width = height;
						imageButton.setLayoutParams(layoutParams);
					} else {
						// Clearing the flag lets a later onConfigurationChanged register a fresh
						// listener.
						layoutListenerAdded = false;
						imageButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}
	
	/**
	 * Expects currentDeviceIndex to be a valid list index. Command 4000013 returns a Boolean for
	 * the current device. When it is true, nothing more starts here and the user goes on with the
	 * buttons; otherwise pairing polling begins.
	 */
	private void startRenameForCurrentDevice() {
		
		DeviceGroup currentDevice = (DeviceGroup) devicesToRename.get(currentDeviceIndex);
		boolean bRemoteRenameSupported = (Boolean)zoneManager.dispatchCommand(4000013, "de23hn2207d99r74hkp169a3fyz035h633t65o94", currentDevice);
		
		new StringBuilder().append(logTag3).append("device: ").append(currentDevice.getPairedHostId()).append(" - bRemoteRenameSupported: ").append(bRemoteRenameSupported);
		if (bRemoteRenameSupported) {
			new StringBuilder().append(logTag3).append("device: ").append(currentDevice.getPairedHostId()).append(" - remote rename, so no pairing!");
		} else {
			new StringBuilder().append(logTag3).append("device: ").append(currentDevice.getPairedHostId()).append(" - about to pair for rename!");
			pairCurrentDevice();
		}
	}

	private void updateHeaderForDevice(int deviceIndex) {
		// Numbers shown to the user are 1-based, so index 0 is displayed as "#1".
		int headerId = deviceIndex + 1;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getText(StringResourceIds.device_title_prefix) + " #" + headerId);
		}
		headerText.setText(getResources().getText(StringResourceIds.header_text_start) + " #" + headerId + ". " + getResources().getText(StringResourceIds.header_text_end));
		nameDeviceButton.setText(getResources().getText(StringResourceIds.name_button_prefix) + " #" + headerId);
	}

	private void pairCurrentDevice() {
		// The old connection is dropped and reset first, so the poll's isConnected check reflects
		// a new connection for this device rather than the previous one.
		if (zoneManager.isConnected()) {
			zoneManager.disconnect();
			zoneManager.resetConnection();
		}
		
		startPairingPoll();						
	}

	/**
	 * Example with 3 devices: moving from index 1 to 2 sets finalDevice because 2 == size - 1.
	 * Moving from 2 to 3 passes the end, so the completion dialog is shown instead of a new
	 * header.
	 */
	private void advanceToNextDevice() {
		currentDeviceIndex++;
		if (currentDeviceIndex >= devicesToRename.size()) {
			new StringBuilder().append(logTag3).append("mCurrentNamingDevice(").append(currentDeviceIndex).append(") was greater than mListOfDevicesToRename.size(): ")
					.append(devicesToRename.size()).append("");
			finalDevice = true;
			showCompletionDialog();
		} else {
			new StringBuilder().append(logTag3).append("mCurrentNamingDevice: ").append(currentDeviceIndex).append(", mNumberOfDevices: ").append(devicesToRename.size())
					.append(", mCurrentDevice: ").append(((DeviceGroup) devicesToRename.get(currentDeviceIndex)).getPairedHostId())
					.append(", mFinalDevice: ").append(finalDevice).append("");
			if (currentDeviceIndex == (devicesToRename.size() - 1)) {
				finalDevice = true;
			}
			updateHeaderForDevice(currentDeviceIndex);
		}
	}
	
	/**
	 * Runs on the main looper, so dialog and zoneManager work from poll results happen on the UI
	 * thread. Messages carry no data; the flags are checked in order audioCueDue, then timedOut,
	 * and otherwise the message counts as a connection signal.
	 */
	final Handler pollHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			// A null pollingThread means onDestroy has run, so any late message is ignored.
			if (pollingThread == null) {
				return;
			}
			if (audioCueDue) {
				if (devicesToRename != null) {
					int deviceCount = devicesToRename.size();
					// The index is checked because advanceToNextDevice may already have moved past
					// the last entry.
					if (currentDeviceIndex < deviceCount) {
						zoneManager.dispatchCommand(4000000, "de23hn2207d99r74hkp169a3fyz035h633t65o94", devicesToRename.get(currentDeviceIndex));
					    
						audioCueDue = false;
					}								
				}
			} else if (timedOut) {
				
				timedOut = false;
				// hide rather than dismiss keeps the same dialog, so startPairingPoll can show it
				// again for the next device.
				progressDialog.hide();
				if (finalDevice) {
					showCompletionDialog();
				} else {
					advanceToNextDevice();
					startRenameForCurrentDevice();								
				}

			} else {
				// The dialog is hidden only if the connection still holds when the message
				// arrives.
				if (zoneManager.isConnected()) {
					progressDialog.hide();
				}
			}
		}
	};
	
	private void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}
	
	/*
	 * Audio Cue Task
	 */
	private class AudioCueTask extends PriorityAsyncTask<DeviceGroup, Void, Boolean> {
		
		@Override
		protected int getPriority() {
			return 4;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			handleAudioCueResult(result);
		}
		
		@Override
		protected Boolean doInBackground(DeviceGroup... params) {
			return performAudioCue(params);
		}
	}
	
	/**
	 * Uses only the first group passed in and plays the cue at level 50. A null group or a
	 * ControllerException gives false.
	 */
	protected Boolean performAudioCue(DeviceGroup... params) {
		
	    boolean audioCueStatus = false;
        DeviceGroup group = params[0];
		if (group != null) {
			new StringBuilder().append("AudioCueTask entered with ").append(group.getSelectedName());
			try {
	            audioCueStatus = zoneManager.playAudioCueOnDevice(group, 50);
	        } catch (DeviceGroup.ControllerException e) {}
		}
		return audioCueStatus;
	}
	
	protected void handleAudioCueResult(Boolean result) {
		new StringBuilder().append("AudioCueTask - onPostExecute: ").append(result);
	}
	
	/**
	 * Ticks about once per second while pollState is 1, and the connection is checked first on
	 * every tick. Trace with no connection: ticks 1–5 only count pollSeconds, tick 6 requests the
	 * audio cue (pollTicks goes 0 to 1), ticks 7–21 raise pollTicks to 16, and tick 22 times out.
	 * That is roughly 22 seconds in all.
	 */
	private class PollingThread extends Thread {
		/**
		 * volatile because stopPolling can be called from the main thread in onDestroy while run
		 * reads pollState.
		 */
		volatile int			pollState, pollTicks, pollSeconds;
		Handler					handler;
		
		PollingThread(Handler handler) {
			this.handler = handler;
			pollState = 1;
		}
		
		public void stopPolling() {
			pollState = 0;
		}
		
		public void run() {
			pollTicks = 0;
			pollSeconds = 0;
			
			// Cleared at the start so a timeout left over from an earlier device is not read
			// again.
			timedOut = false;
			while (pollState == 1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				
				if (zoneManager.isConnected()) {
					// connected
					Message m = handler.obtainMessage();
					handler.sendMessage(m);
					// Stopping and continuing ends the loop right after this single message.
					stopPolling();
					continue;
				}
				
				if (pollTicks > 15) {
					// timed out
					zoneManager.disconnect();
					zoneManager.resetConnection();
					// Set before the message is sent so the handler sees the timeout when it
					// processes the message.
					timedOut = true;
					
					Message m = handler.obtainMessage();
					handler.sendMessage(m);
					stopPolling();
					continue;
				}
				
				if (pollSeconds < 5) {
					pollSeconds++;
				} else {
					// pollTicks is 0 only on the first tick after the 5-second lead-in, so the cue
					// is requested once per poll.
					if (pollTicks == 0) {
						// Let the UI thread send the audio cue
						audioCueDue = true;
						Message m = handler.obtainMessage();
						handler.sendMessage(m);
					}
					pollTicks++;
				}
			}
			
		}
	}
	
	private void startPairingPoll() {
		// When the activity is finishing, neither the thread nor the dialog is started.
		if (!isFinishing()) {
			pollingThread = new PollingThread(pollHandler);
			pollingThread.start();
		
			progressDialog.show();
		}
	}
	
	/**
	 * Remote-rename devices get the cue through AudioCueTask, away from the click handler. Other
	 * devices get command 4000002 dispatched directly.
	 */
	public void audioCueButtonClicked(View view) {
		DeviceGroup currentDevice = (DeviceGroup) devicesToRename.get(currentDeviceIndex);
		boolean bRemoteRenameSupported = (Boolean)zoneManager.dispatchCommand(4000013, "de23hn2207d99r74hkp169a3fyz035h633t65o94", currentDevice);
		new StringBuilder().append(logTag3).append("audioCueButtonClicked() - device: ").append(currentDevice.getPairedHostId())
			.append(", bRemoteRenameSupported: ").append(bRemoteRenameSupported);
		
		if (bRemoteRenameSupported) {
			new AudioCueTask().execute(currentDevice);
		} else {
			zoneManager.dispatchCommand(4000002, "de23hn2207d99r74hkp169a3fyz035h633t65o94", currentDevice);
		}
	}
	
	/**
	 * Sends the current device's paired host id to SetupChooseNameActivity with request code 0.
	 * The result code that screen returns drives onActivityResult.
	 */
	public void nameDeviceButtonClicked(View view) {
		settings.setSetupInProgress(false);
		Intent nextScreen = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
		nextScreen.putExtra("renameSpeakersFromVolumePage", false);
		nextScreen.putExtra("theIDOfTheDeviceToRename", ((DeviceGroup) devicesToRename.get(currentDeviceIndex)).getPairedHostId());
		startActivityForResult(nextScreen, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		new StringBuilder().append(logTag3).append("onActivityResult called ").append(resultCode).append("");
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Return to main activity when finish is signaled
		if (resultCode == 4001) {
			setResult(4001);
			finish();
			
		} else if (resultCode == 4002) {
			// Handle next device in list
			setResult(4002);
			
			if (finalDevice) {
				finishToStartupPermission();
			} else {
				advanceToNextDevice();
				startRenameForCurrentDevice();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
		builder.setIcon(ResourceIds.exit_dialog_icon);
		builder.setTitle(StringResourceIds.exit_dialog_title);

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallows only the first press of the SEARCH key while the dialog is open.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true; // Pretend we processed it
				} else {
					return false; // Any other keys are still processed as normal
				}
			}
		});
		
		// Exit sits on the negative button and cancel on the positive one. Exit restarts setup in
		// the controller, restores the volume, and returns to the main menu with the reset flag.
		builder.setNegativeButton(StringResourceIds.exit_dialog_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deviceManager.restartSetup();
				zoneManager.setVolume(savedSetting);
				
				Bundle extras = new Bundle();				
				extras.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);				
				returnToMainMenu(extras);
				finish();
			}
		});
		// Configure the dialog properties
		builder.setPositiveButton(android.R.string.cancel, null);

		// Then show the popup
		builder.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		squareImageButton();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The NullPointerException is rethrown, so creation still fails after its message has been
		// read.
		try {
			super.onCreate(savedInstanceState);
		} catch (NullPointerException npe) {
			new StringBuilder().append(logTag3).append(npe.getMessage()).append("");
			throw npe;
		}
		setContentView(ResourceIdsSetOne.setup_name_device);
		setupToolbar();
		configureActionBar();
		appContext = this;
		settings = ApplicationSingleton.getInstance();
		deviceManager = WifiSetupController.getInstance();
		headerText = (TextView) findViewById(ViewIds.header_text);
		nameDeviceButton = (Button) findViewById(ViewIds.primary_button);
		
		// Built before startRenameForCurrentDevice, because pairing shows this dialog right away.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(StringResourceIds.pairing_progress_message));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		
		currentDeviceIndex = 0;
		devicesToRename = deviceManager.getSolroviaNetworks();
		finalDevice = false;
		timedOut = false;
		audioCueDue = false;
		if ((devicesToRename != null) && (devicesToRename.size() > 0)) {
			new StringBuilder().append(logTag3).append("mCurrentNamingDevice: ").append(currentDeviceIndex).append(", mNumberOfDevices: ").append(devicesToRename.size())
					.append(", mCurrentDevice: ").append(((DeviceGroup) devicesToRename.get(currentDeviceIndex)).getPairedHostId())
					.append(", mFinalDevice: ").append(finalDevice).append("");
			
			squareImageButton();

			savedSetting = zoneManager.getVolume();
			// 0x32 is 50, the same level performAudioCue passes for the cue.
			zoneManager.setVolume(0x32);			
			updateHeaderForDevice(currentDeviceIndex);
			// Set after the header update. With a single device, the first device is already the
			// final one.
			finalDevice = (devicesToRename.size() == 1);
			startRenameForCurrentDevice();
		} else {
			// Reached for a null or empty device list, which leaves nothing to name.
			showCompletionDialog(); 
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}		
		
		// Besides signalling the thread, the reference is cleared so that pollHandler drops
		// messages, and queued messages are removed. The thread may still finish its current
		// one-second sleep before it sees the stop.
		if (pollingThread != null) {
			pollingThread.stopPolling();
			pollingThread = null;
			pollHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
