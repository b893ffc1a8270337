/*
 * Follows the same flow as CancelClickListener: a click is routed, through the zone module's
 * presenter reference, to applyChange or requestUpdate keyed by this module's name.
 */
package com.solrovia.garrabex.speaker;

import android.content.DialogInterface;

import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;

import app.update.state.UpdateAvailability;

/**
 * Dialog confirm handler. With direct set it calls applyChange; otherwise it calls requestUpdate
 * with the stored availability.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    final ZoneModule zoneModule;
    final boolean direct;
    final UpdateAvailability availability;

    ConfirmClickListener(ZoneModule zoneModule, boolean direct, UpdateAvailability availability) {
        this.zoneModule = zoneModule;
        this.direct = direct;
        this.availability = availability;
    }

    /**
     * Receives the direct and availability fields as arguments from onClick, and in both branches
     * passes the module's name as the last argument to the view.
     */
    private void performAction(boolean direct, UpdateAvailability availability, SpeakerBrowserView presenter) {
        if(direct) {
            presenter.applyChange(zoneModule.getModuleName());
        }
        else {
            presenter.requestUpdate(availability, zoneModule.getModuleName());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The click's dialog and which are ignored, so any button using this listener takes the
        // same branch.
        WeakReferenceHelper.invokeIfAlive(zoneModule.presenterRef, presenter -> performAction(direct, availability, (SpeakerBrowserView) presenter));
    }
};
