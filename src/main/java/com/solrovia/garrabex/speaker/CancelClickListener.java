/*
 * Handles a dialog button click by acting on the zone's presenter view. With direct set it applies
 * a change for this module's name; otherwise it requests an update with the stored availability.
 */
package com.solrovia.garrabex.speaker;

import android.content.DialogInterface;

import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;

import app.update.state.UpdateAvailability;

class CancelClickListener implements DialogInterface.OnClickListener {

    final ZoneModule zoneModule;
    final boolean direct;
    final UpdateAvailability availability;

    CancelClickListener(ZoneModule zoneModule, boolean direct, UpdateAvailability availability) {
        this.zoneModule = zoneModule;
        this.direct = direct;
        this.availability = availability;
    }

    private void performAction(boolean direct, UpdateAvailability availability, SpeakerBrowserView view) {
        if(direct) {
            view.applyChange(zoneModule.getModuleName());
        }
        else {
            view.requestUpdate(availability, zoneModule.getModuleName());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Neither dialog nor which is read, so every button wired to this listener does the same
        // thing. The cast requires presenterRef to hold a SpeakerBrowserView.
        WeakReferenceHelper.invokeIfAlive(zoneModule.presenterRef, view -> performAction(direct, availability, (SpeakerBrowserView) view));
    }
}
