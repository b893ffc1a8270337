/*
 * Dialog click listener that, on any button, reaches the module's browser view through its
 * presenter reference and requests an UPDATE-type update under the module's name.
 */
package com.solrovia.garrabex.speaker;

import android.content.DialogInterface;

import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;

/**
 * Click listener that requests an update from the browser view.
 */
class UpdateClickListener implements DialogInterface.OnClickListener {
	
	final SessionModule module;

	UpdateClickListener(SessionModule module) {
		this.module = module;
	}
	
	private void sendUpdateCommand (SpeakerBrowserView menu) {
		menu.requestUpdate(UpdateAvailability.UPDATE, this.module.getModuleName());
	}
	
	@Override
	public void onClick (DialogInterface dialog, int which) {
		// The button index is ignored; the view passed to the lambda is cast to SpeakerBrowserView
		// before the request is made.
		WeakReferenceHelper.invokeIfAlive(module.presenterRef, view -> sendUpdateCommand((SpeakerBrowserView) view));
	}
}
