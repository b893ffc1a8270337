/*
 * Dialog click listener that holds a fixed update type. On click, it reaches the module's browser
 * view through the presenter reference and either reports that an update is already running or
 * requests an update of that type under the module's name.
 */
package com.solrovia.garrabex.speaker;

import android.content.DialogInterface;

import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;
import com.solrovia.garrabex.sdk.update.UpdateManager;

/**
 * Click listener that sends the given update type to the browser view.
 */
class ZoneClickListener implements DialogInterface.OnClickListener {
	
	final SessionModule module;
	final UpdateAvailability mode;
	
	ZoneClickListener(SessionModule module, UpdateAvailability command) {
		this.module = module;
		this.mode = command;
	}
	
	private void sendModeCommand(UpdateAvailability command, SpeakerBrowserView menu) {
		// Checked at click time, not at construction, so an update started after the dialog opened
		// still blocks the new request.
		if(UpdateManager.getInstance().isUpdateRunning()) {
			menu.showUpdateRunning(this.module.getModuleName());
		}
		else {
			menu.requestUpdate(command, this.module.getModuleName());
		}
	}
	
	@Override
	public void onClick (DialogInterface dialog, int which) {
		WeakReferenceHelper.invokeIfAlive(module.presenterRef, menu -> sendModeCommand(mode, (SpeakerBrowserView) menu));
	}
}
