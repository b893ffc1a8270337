/*
 * Listener for a setup flow's events: step changes, updates, speaker found, devices added or
 * removed, completion, failure, cancellation and reported errors.
 */
package app.setup3;

import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * Callbacks from the setup flow.
 */
public interface SetupCallbacks {
    void onSetupComplete();

    void onSpeakerFound();

    void onSetupFailed();

    void onSetupCancelled();

    void onStepChanged();

    void onUpdate();

    void onDeviceAdded();

    void onDeviceRemoved();

    void onErrorReported(SpeakerLayout errorResponse);
}
