/*
 * Second manual-setup slide that mirrors the connecting state of the activity-scoped
 * WifiSetupViewModel in the action bar and the loading indicator. The observer is registered once
 * the view exists and is tied to the view's lifecycle. Each change is posted to the UI thread
 * before updateInterface applies it. Continue is announced by a local broadcast.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

import wifi.setup.WifiSetupViewModel;

/**
 * ManualSlideTwoFragment is the second slide in the manual setup instructions.
 * The fragment follows the connecting state of the setup view model.
 */
public class ManualSlideTwoFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;
    private WifiSetupViewModel viewModel;

    /*===== PRIVATE METHODS =====*/
    private void updateInterface(final Boolean connecting) {

        updateActionBar(connecting, getActivity(), false, false);
        // The loading flag is the inverse of connecting: connecting true passes true to
        // updateActionBar and false to setLoading.
        setLoading(!connecting);
    }

    private void updateOnUiThread(final Boolean connecting) {

        // Posts the update to the UI thread, so calls from a background observer still touch views
        // on the main thread.
        getActivity().runOnUiThread(() -> updateInterface(connecting));
    }

    /*===== BASE DEFINITION METHODS =====*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            viewModel = ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class);
            // Using getViewLifecycleOwner ends the observation when the view is destroyed, so a
            // recreated view registers a fresh observer.
            viewModel.getConnectingState().observe(getViewLifecycleOwner(), this::updateOnUiThread);
            // Reset to false after registering, so the slide starts in the not-connecting state.
            viewModel.setConnecting(false);
        }
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    @Override
    protected int getIconRes() {
        return ResourceIds.iconManualSlideTwo;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleManualSlideTwo;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonManualSlideTwo;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected void onContinuePressed() {
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_two"));
    }
}
