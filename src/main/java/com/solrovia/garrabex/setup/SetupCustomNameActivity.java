/*
 * Lets the user enter a new name for a device group and applies it in one of two ways: a
 * loader-driven remote rename, or a command dispatched to the zone controller followed by polling
 * until the controller reports the new name. onCreate reads the target device id from the intent
 * extras, finds the matching DeviceGroup and asks the controller which way to use, storing the
 * answer in useRemoteRename. A name entered with the Enter key or the submit button reaches
 * renameDevice, which picks the path. Each path ends in onRenameFinished on success or
 * showErrorDialog on failure, and each path has its own progress dialog.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.device.RenameDeviceLoader;

import java.util.List;

import util.StringUtils;
import app.zone.control.IdentifierSymbols;

/**
 * This class encapsulates the functionality of allowing the user to rename a
 * speaker or zone to a custom name
 * 
 */
public class SetupCustomNameActivity extends GarraBexAppCompatActivityWithOptions 
implements LoaderManager.LoaderCallbacks<Boolean>{

	/**
	 * Application-wide instance, consulted only for whether setup is in progress, which decides
	 * how the activity exits.
	 */
	private ApplicationSingleton deviceManager;

	private ProgressDialog progressDialog;
	/**
	 * Built lazily by showProgressDialog for the remote rename and set back to null by
	 * dismissProgressDialog, so each later rename creates a fresh dialog.
	 */
	private ProgressDialog renameProgressDialog;

	/**
	 * The two ids must differ because both loaders live in the same LoaderManager.
	 */
	private static final int NAME_CHECK_LOADER_ID = 123;
	private static final int WAC_RENAME_LOADER_ID = 2022;
	private boolean renameFromVolumePage;
	/**
	 * Static, so the static NameCheckLoader can read it; every instance of this activity shares
	 * the value.
	 */
	private static String deviceId;
	/**
	 * Read by onCreateLoader, so it must be set before the name-check loader is started.
	 */
	private String pendingName;
	private String pendingRenameName;
	private boolean forwardToSpeakers = false;
	/**
	 * Flag indicating whether this activity is in the process of renaming a
	 * speaker.
	 */
	private boolean renamePending;
	private boolean useRemoteRename;
	/**
	 * Stays null when there are no extras or no group matches deviceId.
	 */
	private DeviceGroup device;
	private TextView errorView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    try {
		super.onCreate(savedInstanceState);
	    } catch (NullPointerException e) {
		e.getMessage();
		throw e;
	    }

		forwardToSpeakers = false;
		final int screenLayout = LayoutIds.screenlayout_setup_customname_one;
		setContentView(screenLayout);

		// Set up the action bar.
		setupToolbar();
		setupActionBar();
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			renameFromVolumePage = extras.getBoolean("renameSpeakersFromVolumePage");
			deviceId = extras.getString("theIDOfTheDeviceToRename");
			List<DeviceGroup> allDevices = zoneManager.getDeviceGroups();
			if(allDevices!=null){
				// A group matches when its first or its second id equals deviceId, and the first
				// matching group wins; for example, ids ["A", "B"] match deviceId "B" through the
				// second test.
				for(int i = 0; i < allDevices.size(); i++){
					List<String> groupIds = allDevices.get(i).getIds();
					if(groupIds.size() > 0  && groupIds.get(0).contentEquals(deviceId)){
						device = allDevices.get(i);
						break;
					}
					if(groupIds.size() > 1 && groupIds.get(1).contentEquals(deviceId)){
						device = allDevices.get(i);
						break;
					}
				}
			}
		}else{
			renameFromVolumePage = false;
		}
		deviceManager = ApplicationSingleton.getInstance();

		// The controller's reply, cast to Boolean, chooses between the remote rename and the
		// dispatched command in renameDevice.
		useRemoteRename = (Boolean) zoneManager.dispatchCommand(4000013, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device);

		// Setup input stripping filters and other edit text properties
		final EditText nameEditText = (EditText) findViewById(ViewIds.name_edit_text);
		errorView = (TextView) findViewById(ViewIds.error_text);
		nameEditText.setHint(StringResourceIds.name_hint);
		nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
	    nameEditText.setMaxLines(1);
	    nameEditText.setFilters(zoneManager.getNameFilters());
		// Replaces the input type set a few lines above, so only this combination takes effect.
		nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nameEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					// The Enter path trims the text before validating it, while the submit button
					// validates the text untrimmed.
					final String editTextString = nameEditText.getText().toString().trim();

					if (StringUtils.isValidName(editTextString)) {
						if(forwardToSpeakers){
							checkAndRename(editTextString);
						}else {
							renameDevice(editTextString);
						}
					}
					// Every Enter key-down is consumed, even when the name is invalid, so the
					// single-line field never receives it.
					return true;
				}
				return false;
			}
		});
		nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		nameEditText.requestFocus();
		// Monitor for any unwanted symbol entry
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = s.toString();
				int numberRemoved = 0;
				char[] chars = name.toCharArray();
				// Loops over the original characters; replace drops every copy of a symbol at
				// once, so for "a#b#" the first '#' removes both, the second finds nothing left,
				// and numberRemoved still ends at 2.
				for (char chr : chars) {
					if (IdentifierSymbols.SYMBOLS.contains(chr)) {
						name = name.replace(String.valueOf(chr), "");
						numberRemoved++;
					}
				}
				if (numberRemoved > 0) {
					// setText runs this watcher again synchronously; that pass finds no symbols
					// and hides errorView, so showNameError must come after it for the error to
					// stay visible.
					nameEditText.setText(name);
					nameEditText.setSelection(nameEditText.getText().length());
					showNameError(false);
				} else {
					errorView.setVisibility(View.GONE);
				}
			}
		});

		final Button submitButton = (Button) findViewById(ViewIds.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String editTextString = nameEditText.getText().toString();
				if (StringUtils.isValidName(editTextString)) {
					if(forwardToSpeakers){
						checkAndRename(editTextString);
					}else {
						renameDevice(editTextString);
					}
				}
			}
		});
		// Dialog for the name-check loader; it cannot be cancelled and is hidden only when that
		// check succeeds.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(StringResourceIds.progress_message));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// After recreation, a name check that is still running is reattached to this activity so
		// that its result is still delivered here.
		if (savedInstanceState != null) {
			// If the name check loader is still running, reattach to it and show
			// the progress dialog again
			Loader<Boolean> loader = getSupportLoaderManager().getLoader(NAME_CHECK_LOADER_ID);
			if (loader != null) {
				if (loader.isStarted()) {
					getSupportLoaderManager().initLoader(NAME_CHECK_LOADER_ID, null, this);
					progressDialog.show();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both progress dialogs are dismissed so that neither outlives the activity window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		dismissProgressDialog();
	}

  private void setupActionBar(){
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
	  actionBar.setHomeButtonEnabled(true);
    }
  }

	private void checkAndRename(final String name){
		PhilipsSdk mPhilipsSdk=new PhilipsSdk(this,"8.7.1.1491");
		// Names that fail isCheckableName are dropped without any message; the others go to the
		// compliance check, and a true result renames while a false one shows the forbidden-name
		// message.
		if(StringUtils.isCheckableName(name)){

			mPhilipsSdk.checkStringCompliance(name, new IPhilipsCallback() {
				@Override
				public void onSuccess(Object result) {
					if((Boolean)result == true){
						renameDevice(name);
					}else{
						showNameError(true);
					}

				}

				@Override
				public void onError(Exception err) {
					// A failed check only shows a short toast; no rename happens.
					showRenameFailure();
				}
			});
		}
	}

	/**
	 * Sends a local broadcast with a fixed action, then finishes the activity with its exit
	 * transition.
	 */
	private void returnToStartup(){
		Intent i = new Intent();
		i.setAction("com.solrovia.garrabex.startup.startup_permission_fragment");

		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
		finishAfterTransition();
	}

	/**
	 * A rename started from the volume page, or done outside setup, returns result 4002 and
	 * finishes; during setup, control returns to the startup flow instead.
	 */
	private void onRenameFinished() {
		if(this.renameFromVolumePage){
			this.setResult(4002);
			this.finish();
		}else if(this.deviceManager.isSetupInProgress()){
			this.returnToStartup();
		}else{
			this.setResult(4002);
			this.finish();
		}
	}

	private void dismissProgressDialog() {
		if (renameProgressDialog != null) {
			renameProgressDialog.dismiss();
			renameProgressDialog = null;
		}
	}

	private void renameDevice(String name) {
		if(this.useRemoteRename) this.renameDeviceRemote(name, this.device);
		else{
			pendingName = name;
			// Dispatches the rename to the controller. From the volume page the activity then
			// finishes at once without checking; otherwise NameCheckLoader polls for pendingName.
			zoneManager.dispatchCommand(4000001, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, name, deviceId);
		if(!this.renameFromVolumePage) {
			getSupportLoaderManager().initLoader(NAME_CHECK_LOADER_ID, null, this);
			progressDialog.show();
		}else{
			this.setResult(4002);
			this.finish();
		}
		}

	}

	private void renameDeviceRemote(final String name, final DeviceGroup device){
		//WAC rename is checked by the loader; a failed check shows the error dialog.
		pendingRenameName=name;
		new StringBuilder().append("renameDeviceRemote - name: ").append(name).append(", device: ").append(device.getSelectedName());
		// renamePending is true from here until the loader reports a result.
		renamePending=true;
		getSupportLoaderManager().initLoader(WAC_RENAME_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
			@Override
			public Loader<Boolean> onCreateLoader(int id, Bundle params) {
				new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", device: ").append(device.getSelectedName());
				showProgressDialog();
				return new RenameDeviceLoader(SetupCustomNameActivity.this,name,device,ZoneId.ZONE_0,true);
			}

			@Override
			public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
				dismissProgressDialog();
				renamePending=false;
				// Destroying the loader means the next remote rename builds a new
				// RenameDeviceLoader, because initLoader would otherwise reuse the finished one
				// and its result.
				getSupportLoaderManager().destroyLoader(WAC_RENAME_LOADER_ID);
				if (Boolean.TRUE.equals(data)) {
					onRenameFinished();
				} else {
					showErrorDialog();
				}
			}

			@Override
			public void onLoaderReset(Loader<Boolean> loader) {
			}
		});
	}

	private void showErrorDialog() {
		// The dialog cannot be cancelled, and its only button exits the same way as
		// onRenameFinished, except that the volume-page case is not considered.
		AlertDialog.Builder nameAlert = DialogHelper.createDialogBuilder(this);
		nameAlert.setCancelable(false);
		nameAlert.setIcon(DrawableIds.sky_alert);
		nameAlert.setTitle(StringResourceIds.rename_failed);
		nameAlert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(deviceManager.isSetupInProgress()){
							returnToStartup();
						}else{
							setResult(4002);
							finish();
						}
					}
				});
		nameAlert.show();
	}

	private void showNameError(boolean useNameForbiddenMessage){
		if(useNameForbiddenMessage){
			// The forbidden-name case shows a fixed literal message, while the other case uses a
			// string resource.
			errorView.setText("名称包含敏感词汇，请纠正");
		}else{
			errorView.setText(this.getString(StringResourceIds.invalid_name_error));
		}
		errorView.setVisibility(View.VISIBLE);
	}


	private void showProgressDialog() {
		// The first call builds the dialog, and later calls reuse it until dismissProgressDialog
		// clears it.
		if (renameProgressDialog == null) {
			renameProgressDialog = new ProgressDialog(this);
			renameProgressDialog.setIndeterminate(true);
			renameProgressDialog.setCancelable(false);
			renameProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Swallows the first press of the search key while the dialog is up; repeated
					// key events are passed on.
					if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			renameProgressDialog.setMessage(getString(StringResourceIds.progress_message));
		}
		renameProgressDialog.show();
	}

	private void showRenameFailure() {
		Toast.makeText(this, StringResourceIds.rename_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		// Ignores id, since only NAME_CHECK_LOADER_ID uses these callbacks; the remote rename
		// supplies its own.
		return new NameCheckLoader(this, pendingName, zoneManager);
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		onRenameResult(loader, data);
	}

	public void onRenameResult(Loader<Boolean> loader, Boolean data) {
		if (data) {
			progressDialog.hide();
			// On success the name-check dialog is hidden before the exit route is chosen.
			onRenameFinished();
		} else {
			showErrorDialog();
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}

	/**
	 * Polls the controller until the device group holding the device reports the new name,
	 * giving up after ten attempts.
	 */
	private static class NameCheckLoader extends AsyncTaskLoader<Boolean> {

		private final String name;
		private final GarraBexController controller;

		NameCheckLoader(Context context, String name, GarraBexController controller) {
			super(context);
			this.name = name;
			this.controller = controller;
		}

		@Override
		public Boolean loadInBackground() {
			// Each of up to 10 attempts waits about one second, then compares every non-null
			// group's name for deviceId against the requested name. The loop stops at the first
			// match, so the worst case is about ten seconds ending in false.
			boolean nameIsCorrect = false;
			int timesToAttempt = 10;
			for (int i = 0; i < timesToAttempt; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Do nothing
				}
				List<DeviceGroup> deviceGroups = controller.getDeviceGroups();
				if ((deviceGroups != null) && (deviceGroups.size() > 0)) {
					for (DeviceGroup dg : deviceGroups) {
					if (dg != null) {
						// Every device group is compared, using the static deviceId; a group
						// without that device reports an empty name.
						if (dg.getName(deviceId).contentEquals(name)) {
							nameIsCorrect = true;
							break;
						}
					}
					}
				}
				if (nameIsCorrect) {
					break;
				}
			}
			return nameIsCorrect;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// AsyncTaskLoader does not load on its own and keeps no cached result here, so every
			// start runs the full poll.
			forceLoad();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		new StringBuilder().append("onActivityResult called ").append(resultCode);
		// Every request code is handed to the superclass.
		switch(requestCode){
			default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
		}

		// Result 4001 or 4002 from a child activity is passed up and this activity finishes; any
		// other result leaves it open.
		if(resultCode == 4001){
			this.setResult(4001);
			this.finish();
		}else if(resultCode == 4002){
			this.setResult(4002);
			this.finish();
		}
	}

}
