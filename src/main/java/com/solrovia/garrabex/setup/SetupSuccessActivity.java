package com.solrovia.garrabex.setup;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.alexa.ui.AlexaActivity;
import com.solrovia.garrabex.chromecast.ChromecastActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import alexa2.AlexaSetupUtils;

import app.permissions.PermissionChecker;
import app.permissions.StartupPermissionFragment;
import app.setup2.SetupSuccessFragment;
import app.ui.ActionCallbacks;
import app.ui.RuntimePermissionsHelper;
import app.update.state.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Shown after setup succeeds.  Routes the user to a firmware update, Chromecast setup, Alexa setup or the Chromecast
 * information screen, and shows the startup permission screen when it is needed.
 * </p>
 */
public class SetupSuccessActivity extends GarraBexAppCompatActivityWithOptions {

	/**
	 * The application package name.
	 */
	private final String packageName = "com.solrovia.garrabex";

	/**
	 * Log tag of this class.
	 */
	private final String logTag = "SetupSuccessActivity - ";

	/**
	 * Indicates whether the activity is paused.  No update flow is launched while paused.
	 */
	private boolean isPaused;

	/**
	 * The fragment manager associated with this activity.  Used to display the various fragments.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Reference to the instance of ApplicationSingleton.
	 */
	ApplicationSingleton garraBexManager;

	/**
	 * Receives the permission broadcasts for this page.
	 */
	private BroadcastReceiver actionReceiver;

	/**
	 * Broadcast dispatcher for triggering actions from activities.
	 */
	private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastDispatcher;

	/**
	 * Value of the permission dialog data extra from the last permission request broadcast.
	 */
	private boolean permissionDialogShown;

	/**
	 * Used for checking whether the startup permissions have to be shown.
	 */
	private PermissionChecker setupStateManager;

	/**
	 * The requester for read phone state permission.
	 */
	private RuntimePermissionsHelper permissionRequester;

	/**
	 * Intents that are sent through the broadcast dispatcher on resume.
	 */
	private final ArrayList pendingIntents = new ArrayList();

	/**
	 * Indicates whether the user entered this flow after a software update.
	 */
	private boolean enteredFromSoftwareUpdate;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel from the started activity is reported to this activity's caller as 4001.
		if (resultCode == RESULT_CANCELED) {
			setResult(4001);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);

			if ((resultCode == 4001) || (resultCode == 4003)) {
				setResult(4001);
				finish();
			}

			// Every other result also ends this activity. Only 4001 and 4003 are passed up, and
			// both are passed as 4001.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (fragmentManager.getBackStackEntryCount() > 1) {
			super.onBackPressed();
		} else {
			this.finish();
			this.overridePendingTransition(AttrIds.backEnter, AttrIds.backExit);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(ResourceIdsSetOne.activitySetupSuccess);

		// Setup toolbar
		this.setupToolbar();

		fragmentManager = this.getSupportFragmentManager();

		broadcastDispatcher = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);

		setupStateManager = PermissionChecker.getInstance();

		garraBexManager = ApplicationSingleton.getInstance();

		// This runs before the receiver is registered, so permissionRequester already exists when
		// a read phone state broadcast reaches applyPermissionState.
		setupPhonePermission(savedInstanceState);

		//Initialize the action listener
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrovia.garrabex.speaker.main.action.request_read_phone_state");
		filter.addAction("com.solrovia.garrabex.startup.permission.action_complete");
		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				switch (action) {
					case "com.solrovia.garrabex.speaker.main.action.request_read_phone_state": {
						permissionDialogShown = intent.getBooleanExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_data", false);
						boolean permissionDialogDisabled = intent.getBooleanExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_skip_rationale", false);
						applyPermissionState(permissionDialogShown, permissionDialogDisabled);

						break;
					}
					case "com.solrovia.garrabex.startup.permission.action_complete": {
						// The startup permission flow is complete, continue routing
						routeAfterSetup();
						break;
					}
				}
			}
		};
		// The receiver stays registered until onDestroy, so a permission complete broadcast can
		// start routing while the activity is paused.
		broadcastDispatcher.registerReceiver(actionReceiver, filter);

		// Get this from the intent
		Bundle extras = getIntent().getExtras();
		boolean isSetupSuccess = false;
		if (extras != null) {
			isSetupSuccess = extras.getBoolean("com.solrovia.garrabex.setup.launch_setup_success", false);
			enteredFromSoftwareUpdate = extras.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
		}
		// Only do this when being newly created, not when being restored from previously being on the stack
		if (savedInstanceState == null) {
			isPaused = false;

			// The setup success extra takes priority over the startup permission check. Routing
			// starts directly only when neither applies.
			if (isSetupSuccess) {
				showChromecastInfo();
			} else if (setupStateManager.shouldShowStartupPermissions()) {
				showStartupPermission();
			} else {
				routeAfterSetup();
			}
		}
	}

	/**
	 * Routes the user to the firmware update, Chromecast, Alexa or Chromecast information screen.
	 */
	private void routeAfterSetup() {
		ApplicationSingleton garraBexController = ApplicationSingleton.getInstance();
		List<DeviceGroup> devicesList = garraBexController.getDeviceList();

		if (devicesList.size() > 0) {
			// Find the first device that has an update available
			UpdateManager updateManager = UpdateManager.getInstance();

			UpdateAvailability highestPriorityAvailableUpdate = UpdateAvailability.NO_UPDATE;
			// The first device in list order that has any update decides. Later devices are not
			// checked once one is found.
			for (DeviceGroup dev : devicesList) {
				highestPriorityAvailableUpdate = updateManager.getUpdateSession(dev);

				if (highestPriorityAvailableUpdate != UpdateAvailability.NO_UPDATE) {
					break;
				}
			}

			if (highestPriorityAvailableUpdate != UpdateAvailability.NO_UPDATE) {
				// No update flow is launched while the activity is paused
				if (!isPaused) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("com.solrovia.garrabex.UpdateAvailable", true);
					startMainActivity(ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);

					setResult(4001);
					finishAfterTransition();
				} else {
					pendingIntents.add(new Intent("com.solrovia.garrabex.startup.permission.action_complete"));
				}
				return;
			}

			if (AlexaSetupUtils.hasCastDevices(devicesList)) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", true);
				bundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", enteredFromSoftwareUpdate);
				// The list is copied into an ArrayList because putSerializable needs a
				// Serializable, and the List returned by getDeviceList is not guaranteed to be
				// one.
				bundle.putSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", new ArrayList<>(devicesList));

				ActivityTransitions.startActivityWithExtras(SetupSuccessActivity.this, ChromecastActivity.class,
					ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
				finishAfterTransition();
				return;
			}

			// Alexa setup is offered only on unrestricted builds. The device list is cleared only
			// on the paths that end on the information screen. The Chromecast and Alexa paths pass
			// the devices on first.
			if (ApplicationSingleton.isUnrestrictedBuild()) {
				ArrayList avsArrayList = AlexaSetupUtils.getAlexaSetupDevices();

				if (avsArrayList.size() > 0) {
					launchAlexa(avsArrayList);
					finishAfterTransition();
					return;
				}
				garraBexController.clearDeviceList();
				showChromecastInfo();
				return;
			}
			garraBexController.clearDeviceList();
			showChromecastInfo();
			return;
		}
		// With no devices the list is left as it is and the information screen is shown.
		showChromecastInfo();
	}

	/**
	 * Sets up the permission for {@link Manifest.permission#READ_PHONE_STATE}.
	 *
	 * @param savedInstanceState The bundle containing saved values from the activity's prior state.
	 */
	private void setupPhonePermission(Bundle savedInstanceState) {
		//Setup permission for read phone
		String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

		ActionCallbacks permissionCallback = new ActionCallbacks() {
			@Override
			public void onBindActions() {
				// Both denial callbacks add one to the stored denial count, which starts from 0
				// when it has never been set.
				player.setPermissionGranted(false);

				int numberOfTimesDenied = ApplicationSingleton.getInstance().getIntPreference("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", 0);
				ApplicationSingleton.getInstance().setIntPreference("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", numberOfTimesDenied + 1);
			}

			@Override
			public void onUnbindActions() {
				player.setPermissionGranted(false);

				int numberOfTimesDenied = ApplicationSingleton.getInstance().getIntPreference("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", 0);
				ApplicationSingleton.getInstance().setIntPreference("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", numberOfTimesDenied + 1);
			}

			@Override
			public void onDataChanged() {
				// Only a grant starts the listener.
				player.setPermissionGranted(true);
				player.startCallMonitoring();
			}
		};

		permissionRequester = new RuntimePermissionsHelper(SetupSuccessActivity.this, permissions, permissionCallback,
			true, "com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state");
		// On recreation the helper picks up its saved request state instead of starting fresh.
		if (savedInstanceState != null) {
			permissionRequester.restoreState(savedInstanceState);
		}
	}

	/**
	 * Launches the {@link AlexaActivity} screen for the given devices.
	 *
	 * @param avsDeviceList The list of devices for Alexa setup.
	 */
	private void launchAlexa(ArrayList avsDeviceList) {
		Bundle avsExtras = new Bundle();
		avsExtras.putBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", true);
		avsExtras.putSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list", avsDeviceList);
		ActivityTransitions.startActivityWithExtras(this, AlexaActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, avsExtras);
	}

	/**
	 * Applies the state received with a read phone state request to the permission requester and picks the
	 * matching rationale text.
	 *
	 * @param isDialogShown  The permission dialog data flag of the request.
	 * @param isDialogActive Whether the rationale is skipped.
	 */
	private void applyPermissionState(boolean isDialogShown, boolean isDialogActive) {
		permissionRequester.setNewDialog(isDialogShown);
		permissionRequester.setRationaleDisabled(isDialogActive);
		// The rationale text that mentions data is used whenever the request carries the data
		// flag, whatever the skip flag says.
		permissionRequester.checkPermissions(isDialogShown ? StringResourceIds.readPhoneStateRationaleWithData : StringResourceIds.readPhoneStateRationale);
	}

	/**
	 * The helper method for displaying a fragment with the correct transitions
	 *
	 * @param fragment The Fragment to show
	 * @param tag      The fragment name tag
	 */
	private void showFragment(Fragment fragment, String tag) {
		// Set the transitions for the fragment we are pushing
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ActivityTransitions.setFragmentTransition(ft, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);

		// Replace the generic parent layout with the specific one
		ft.replace(ViewIds.fragmentContainer, fragment, tag);

		// Push the fragment to the stack and commit it
		ft.addToBackStack(tag);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.commit();
	}

	/**
	 * The method for displaying the Chromecast Information fragment
	 */
	private void showChromecastInfo() {
		SetupSuccessFragment fragment = new SetupSuccessFragment();
		showFragment(fragment, "ChromecastInformationFragment");
	}

	/**
	 * The method for displaying the startup permission fragment.
	 */
	private void showStartupPermission() {
		StartupPermissionFragment fragment = new StartupPermissionFragment();
		showFragment(fragment, "com.solrovia.garrabex.startup.StartupPermissionFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (broadcastDispatcher != null) {
			broadcastDispatcher.unregisterReceiver(actionReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;

		for (Object object : pendingIntents) {
			Intent intent = (Intent) object;

			broadcastDispatcher.sendBroadcast(intent);
		}

		// The list is cleared after the loop so that each pending intent is sent only once.
		pendingIntents.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();

		isPaused = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (permissionRequester != null) {
			// Results are forwarded only after setupPhonePermission has created the helper.
			permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
