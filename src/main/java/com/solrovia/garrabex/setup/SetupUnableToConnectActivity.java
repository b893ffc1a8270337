package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.lang.ref.WeakReference;

import garrabex.setup.RouterInformation;
import garrabex.setup.TestStatus;
import garrabex.setup.WifiBand;
import garrabex.setup.WifiSetupController;

/**
 * <p>
 * This class handles the unable to connect to your network screen
 * </p>
 */

public class SetupUnableToConnectActivity extends GarraBexAppCompatActivityWithOptions {
	/**
	 * The application package name.
	 */
	private final String packageName = "com.solrovia.garrabex";

	/**
	 * Log tag of this class.
	 */
	private final String logTag = "SetupUnableToConnectActivity - ";

	/**
	 * This activity, used as the context of the started intents.
	 */
	private Context context;

	/*
	 * This is the reference to the application manager for this app.
	 */
	private ApplicationSingleton garraBexManager;

	/**
	 * The message view
	 */
	private TextView messageView;

	/**
	 * The retry button
	 */
	private Button retryButton;

	/**
	 * The select network button
	 */
	private Button selectNetworkButton;

	/**
	 * The color resource resolved from the accent color attribute of the theme.
	 */
	private int accentColorRes;

	/**
	 * The connection manager for this activity.  This is used to monitor the state of the speaker
	 * connection.
	 */
	private WifiSetupController connectionManager;

	/**
	 * The connection handler for this activity. Receives the result of the connection check thread.
	 */
	private ConnectionHandler handler;

	/**
	 * Used to identify if connection was successful.
	 */
	private static boolean connectionSucceeded;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A 4001 result from a later screen is passed up, and this screen ends as well.
		if (resultCode == 4001) {
			this.setResult(4001);
			this.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (NullPointerException exception) {
			throw exception;
		}

		this.setContentView(ResourceIdsSetOne.activitySetupUnableToConnect);

		// Setup toolbar
		this.setupToolbar();

		configureActionBar();

		resolveAccentColor();

		garraBexManager = ApplicationSingleton.getInstance();
		connectionManager = WifiSetupController.getInstance();
		context = this;
		// The handler is created on the main thread, so its messages are handled on the main
		// looper, where UI changes are allowed.
		handler = new ConnectionHandler(this);

		messageView = findViewById(ViewIds.unableToConnectMessage);
		String deviceName = "";
		// Outside device selection the name is empty, and the message shows an empty colored span.
		if (garraBexManager.isSelectingDevice()) {
			deviceName = (String) garraBexManager.getSelectedDeviceList().get(1);
		}

		// The resource string needs exactly one %s for the device name. Newlines are turned into
		// <br /> because Html.fromHtml treats raw newlines as plain whitespace.
		String message = String.format(getString(StringResourceIds.unableToConnectMessage).replace("\n", "<br />"), "<font color=\"" + getResources().getColor(accentColorRes) + "\">"+Html.escapeHtml(deviceName)+"</font>");

		messageView.setText(Html.fromHtml(message));

		retryButton = (Button) findViewById(ViewIds.retryButton);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startConnectionCheck();
			}
		});
		selectNetworkButton = (Button) findViewById(ViewIds.selectNetworkButton);
		selectNetworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(v.getContext(), SetupSelectNetworkActivity.class);
				// FORWARD_RESULT hands this activity's result target to the network selection
				// screen, since this activity finishes right away.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(mainIntent);
				finish();
			}
		});

		// This flag is static so that the static ConnectionHandler can read it. The check thread
		// sets it before sending its empty message, and the handler chooses the next screen from
		// the flag alone.
		connectionSucceeded = false;

		// The message and buttons stay hidden until a check fails. A successful check leaves this
		// screen without ever showing them.
		hideContent();

		startConnectionCheck();
	}

	/**
	 * Start the attempt to connect to network
	 */
	private void startConnectionCheck() {
		// Each retry starts a new network test and a new check thread. Entries 0 and 1 of the
		// selected device list must be present.
		connectionManager.connectWithCredentials((String) garraBexManager.getSelectedDeviceList().get(0), (String) garraBexManager.getSelectedDeviceList().get(1),garraBexManager.getSelectedDeviceName());
		// The dialog is indeterminate and not cancelable, so the screen stays blocked until the
		// check thread dismisses it on one of its three exits.
		final ProgressDialog progressDialog = ProgressDialog.show(SetupUnableToConnectActivity.this, "", getString(StringResourceIds.checkingConnection), true, false);
		new Thread(new Runnable() {
			int numberOfTimesChecked;

			@Override
			public void run() {
				numberOfTimesChecked = 0;

				// Try the connection for 60 seconds
				while (numberOfTimesChecked < 60) {
					try {
						Thread.sleep(1000);
						numberOfTimesChecked++;
					} catch (InterruptedException e) {
					}

					if (isConnectionSuccess()) {
						progressDialog.dismiss();
						connectionSucceeded = true;
						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);

						return;
					} else if (isConnectionFailure()) {
						progressDialog.dismiss();
						connectionSucceeded = false;
						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);

						return;
					}
				}

				progressDialog.dismiss();
				connectionSucceeded = false;

				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Returns whether or not the connection manager successfully connected to the router.
	 *
	 * @return Whether the connection manager successfully connected to the router.
	 */
	private boolean isConnectionSuccess() {
		return (connectionManager.getTestStatus() == TestStatus.SUCCESS);
	}

	/**
	 * Returns whether or not the connection manager failed to connect to the router.
	 *
	 * @return Whether the connection manager failed to connect to the router.
	 */
	private boolean isConnectionFailure() {
		return (connectionManager.getTestStatus() == TestStatus.FAILURE);
	}

	/**
	 * Navigates the user to the next screen.
	 */
	private void navigateToNextScreen() {
		// Every target is started with FORWARD_RESULT so that its result goes to this activity's
		// caller, and this activity then finishes.
		Intent mainIntent;
		ApplicationSingleton.WifiBandType bandType = garraBexManager.getBandState();
		RouterInformation routerInfo = garraBexManager.findSelectedSpeaker(connectionManager.getBroadcastDevices());
		// On 5 GHz, a single or mixed band goes to the 5 GHz notice, a dual band goes straight to
		// connecting, and any other band type returns to network selection. On 2.4 GHz the flow
		// always goes to connecting. Any other band returns to network selection.
		if (routerInfo.getBand() == WifiBand.GHZ_5) {
			if ((bandType == ApplicationSingleton.WifiBandType.SINGLE_BAND) || (bandType == ApplicationSingleton.WifiBandType.MIXED_BAND)) {
				mainIntent = new Intent(context, Setup5GHzDetectedActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(mainIntent);
				finish();
			} else if (bandType == ApplicationSingleton.WifiBandType.DUAL_BAND) {
				mainIntent = new Intent(context, SetupConnectingActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(mainIntent);
				finish();
			} else {
				mainIntent = new Intent(context, SetupSelectNetworkActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(mainIntent);
				finish();
			}
		} else if (routerInfo.getBand() == WifiBand.GHZ_2_4) {
			mainIntent = new Intent(context, SetupConnectingActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(mainIntent);
			finish();
		} else {
			mainIntent = new Intent(context, SetupSelectNetworkActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(mainIntent);
			finish();
		}
	}

	/**
	 * Hide the content
	 */
	private void hideContent() {
		getSupportActionBar().hide();
		messageView.setVisibility(View.INVISIBLE);
		retryButton.setVisibility(View.INVISIBLE);
		selectNetworkButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Configure the action bar.
	 */
	private void configureActionBar() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Resolve the accent color attribute to its color resource.
	 */
	private void resolveAccentColor() {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = getTheme();
		theme.resolveAttribute(AttrIds2.accentColor, typedValue, true);
		accentColorRes = typedValue.resourceId;
	}

	/**
	 * Show the content
	 */
	private void showContent() {
		getSupportActionBar().show();
		messageView.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		selectNetworkButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles the result of the connection check on the main thread.
	 */
	private static class ConnectionHandler extends Handler {
		private final WeakReference activityRef;

		private ConnectionHandler(SetupUnableToConnectActivity activity) {
			// The activity is held weakly so that a pending message does not keep a finished
			// activity alive. Once the activity is gone, the message is dropped.
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			SetupUnableToConnectActivity activity = (SetupUnableToConnectActivity) activityRef.get();
			if (activity != null) {
				// UI operations
				if (connectionSucceeded) {
					activity.navigateToNextScreen();
				} else {
					activity.showContent();
				}
			}
		}

	}
}
