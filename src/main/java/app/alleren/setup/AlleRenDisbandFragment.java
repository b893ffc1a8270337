/*
 * Runs the main disband step and reports its outcome as local broadcasts. onCreate reads the
 * SpeakerLayout from the arguments, registers this fragment and the setup with a fragment-scoped
 * view model, and starts pairing. The SetupCallbacks methods then drive the result: onDeviceAdded
 * sends the success action, onSetupCancelled sends the failure action, and onDeviceRemoved shows a
 * toast and sends the pairing-failure action tagged "Disband". While waiting, a progress bar
 * climbs linearly to 1000 over 90 seconds. The broadcaster set in onAttach must exist before any
 * of these sends.
 */
package app.alleren.setup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alleren.setup2.AlleRenSetupDisbandViewModel;
import app.setup3.SetupCallbacks;
import app.ui3.SoundbarUtils;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * Main Disband step during disband process
 */

public class AlleRenDisbandFragment extends AbsAlleRenSetupDisbandFragment implements SetupCallbacks {
    private static String fragmentTag = "AlleRenDisbandFragment";
    private LocalBroadcastManager broadcaster;

    private SpeakerLayout setup;

    private AlleRenSetupDisbandViewModel viewModel;

    /**
     * Kept across content view rebuilds, so a second call to startProgressAnimation reuses it
     * instead of building a new one.
     */
    private ObjectAnimator progressAnimator;
    private int progressStart = 0;
    /**
     * 90 seconds in milliseconds. With the target of 1000, progress rises by one unit about every
     * 90 ms.
     */
    private long durationMillis = 1000 * 90;

    @Override
    public void onSetupCancelled() {
        sendFailureIntent();
    }

    @Override
    public void onSpeakerFound() {
    }

    @Override
    public void onErrorReported(SpeakerLayout layout) {

    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.disbandTitle);
    }

    @Override
    protected String getStartAction() {
        return fragmentTag;
    }

    @Override
    protected View createContentView2(Context context, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = super.createContentView2(context, container, savedInstanceState);

        // startProgressAnimation uses progressBar, so it runs only after the base content view has
        // been created.
        startProgressAnimation();
        return view;
    }

    @Override
    protected int getAnimationResId() {
        // Returns 0 when the arguments held no setup, so no layout-specific animation is chosen.
        return setup != null ? SoundbarUtils.getSetupIconResIdForLayout(setup) : 0;
    }

    @Override
    protected String getMessage() {
        return getString(StringResourceIds.disbandMessage);
    }

    private void startProgressAnimation() {

        // Create the animator only once
        if (progressAnimator == null) {
            progressBar.setProgress(0);
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressStart, 1000);
            progressAnimator.setDuration(durationMillis);
            progressAnimator.setInterpolator(new LinearInterpolator());
        }

        // A running animation is left alone, so repeat calls do not restart it from progressStart.
        if (!progressAnimator.isStarted()) {
            progressAnimator.start();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // setup is null when the arguments lack "AlleRenSetup". getAnimationResId then
            // returns 0, and the outgoing intents carry null.
            setup = (SpeakerLayout) getArguments().get("AlleRenSetup");
        }

        // Scoped to this fragment. setView and setSetup run on every onCreate, so a recreated
        // fragment is registered again with the retained view model.
        viewModel = androidx.lifecycle.ViewModelProviders.of(this).get(AlleRenSetupDisbandViewModel.class);

        viewModel.setView(this);
        viewModel.setSetup(setup);

        // Starts the work whose outcome arrives through the callbacks below.
        viewModel.startPairing();
    }

    @Override
    public void onDeviceAdded() {
        sendSuccessIntent();
    }

    @Override
    public void onDeviceRemoved() {
        // The user sees the toast, and the following broadcast moves the flow to the
        // pairing-failure step.
        Toast.makeText(getContext(), getString(StringResourceIds.disbandFailedMessage), Toast.LENGTH_LONG).show();

        Intent mIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_paring_failure_fragment");

        Bundle bundle = new Bundle();
        bundle.putSerializable("AlleRenSetup", setup);
        // Marks that the failure came from the disband step rather than from another pairing step.
        bundle.putString("alleRenParingFailed", "Disband");

        mIntent.putExtras(bundle);
        broadcaster.sendBroadcast(mIntent);
    }

    @Override
    public void onSetupFailed() {
    }

    @Override
    public void onSetupComplete() {
        // Completion stops discovery and asks the paired setup's speakers to give it up. Moving to
        // the next step happens through onDeviceAdded.
        viewModel.stopDiscovery();
        GarraBexController.getInstance().deleteRearChannel();
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onStepChanged() {
        // makeText is given a string resource id directly, so the text is resolved from resources.
        Toast.makeText(getContext(), StringResourceIds.disbandNotice, Toast.LENGTH_LONG).show();
    }

    /**
     * The "AlleRenSetup" extra uses the same key that the failure fragment reads from its
     * arguments for its badge.
     */
    protected void sendFailureIntent() {
        Intent mIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_disband_failure");
        mIntent.putExtra("AlleRenSetup", setup);
        broadcaster.sendBroadcast(mIntent);
    }

    /**
     * Sent from onDeviceAdded, with the same setup extra as the failure intent.
     */
    protected void sendSuccessIntent() {
        Intent mIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_disband_success");
        mIntent.putExtra("AlleRenSetup", setup);
        broadcaster.sendBroadcast(mIntent);
    }
}
