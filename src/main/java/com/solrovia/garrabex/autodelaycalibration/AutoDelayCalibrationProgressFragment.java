/*
 * Drives the screen that walks the user through automatic delay calibration for one device group
 * taken from the fragment arguments. onCreate restores or sets up the screen state and subscribes
 * to the view model's result stream. Each result is passed to updateUiForState, which redraws the
 * icon, texts and buttons and records the committed state and whether a run is under way. Button
 * clicks move the flow on by asking the view model to unpair zones or, once the record-audio
 * permission is held, to start calibration. The state, the in-progress flag and the bar position
 * survive recreation through the saved bundle, and the screen is left by broadcasting a pop
 * request.
 */
package com.solrovia.garrabex.autodelaycalibration;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.ui.ActionCallbacks;
import app.ui.BaseFragment;
import app.ui.RuntimePermissionsHelper;
import app.ui.Toggleable;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public class AutoDelayCalibrationProgressFragment extends BaseFragment implements Toggleable, ActionCallbacks {
    private ImageView iconImage;
    private TextView titleText;
    private TextView subtitleText;
    private Button primaryButton;
    private Button secondaryButton;
    private ProgressBar progressBar;

    private AlertDialog alertDialog;
    private RuntimePermissionsHelper permissionHelper;

    /**
     * Last state committed by updateUiForState. It is saved in the bundle and used when the view
     * is created to redraw the same screen, and it is STATE_ENUM_NONE after a fresh start.
     */
    private AutoDelayCalibrationProgressViewModel.Result.StateEnum uiState;
    /**
     * True while a run is under way. isToggled refuses to leave while it is set, onResume leaves
     * if the permission is gone, and the bar position is saved only while it is true.
     */
    private boolean calibrationInProgress;
    /**
     * Position that the pairing progress animation starts from. It is restored from the bundle, is
     * 0 after a fresh start, and Retry resets it to 0.
     */
    private int progressValue;

    @Override
    protected String getStartAction() {
        return "AutoDelayCalibrationProgressFragement";
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.calibrationTheme;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.autoDelayCalibrationTitle);
    }

    @Override
    protected Drawable getBackgroundDrawable2() {
        return new ColorDrawable(ContextCompat.getColor(getDefaultLimit(), StringIds.backgroundColor));
    }

    @Override
    protected int getSavedResultSet() {
        return StringIds.accentColor;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.autoDelayCalibrationProgress, container, false);

        iconImage = (ImageView) rootView.findViewById(ViewIds.stateImage);
        titleText = (TextView) rootView.findViewById(ViewIds.titleText);
        subtitleText = (TextView) rootView.findViewById(ViewIds.subtitleText);
        primaryButton = (Button) rootView.findViewById(ViewIds.primaryButton);
        secondaryButton = (Button) rootView.findViewById(ViewIds.secondaryButton);
        progressBar = (ProgressBar) rootView.findViewById(ViewIds.progressBar);

        // ViewModelProviders keys the view model to this fragment, so this call and every later
        // one return the same instance that holds the flow.
        AutoDelayCalibrationProgressViewModel vm = ViewModelProviders.of(this).get(AutoDelayCalibrationProgressViewModel.class);

        // onCreate has already run, so uiState is set. After a fresh start the intro screen is
        // chosen by whether any zone is paired; after recreation the saved state is drawn again
        // instead.
        if (uiState == AutoDelayCalibrationProgressViewModel.Result.StateEnum.STATE_ENUM_NONE) {
            if (vm.isAnyZonePaired()) {
                updateUiForState(AutoDelayCalibrationProgressViewModel.Result.StateEnum.STATE_ENUM_ZONE_PAIRED);
            } else {
                updateUiForState(AutoDelayCalibrationProgressViewModel.Result.StateEnum.STATE_ENUM_ZONE_UNPAIRED);
            }
        } else {
            updateUiForState(uiState);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the device that newInstance stores under "device". Without arguments this line
        // throws, so create the fragment only through newInstance.
        DeviceGroup device = (DeviceGroup) getArguments().getSerializable("device");

        // Record-audio is the only permission the helper checks before calibration may start.
        final String[] requiredPermissions = new String[]{"android.permission.RECORD_AUDIO"};
        permissionHelper = new RuntimePermissionsHelper(this, requiredPermissions, this, false,
                "com.solrovia.garrabex.autodelaycalibration.AutoDelayCalibrationProgressFragment");

        // Uses the keys onSaveInstanceState writes. Progress reads 0 when it wasn't saved, which happens whenever
        // no run was in progress.
        if (savedInstanceState != null) {
            uiState = ((AutoDelayCalibrationProgressViewModel.Result.StateEnum) savedInstanceState.getParcelable("CalibrationUIStateKey"));
            calibrationInProgress = savedInstanceState.getBoolean("CalibrationInProgressKey");
            progressValue = savedInstanceState.getInt("CalibrationProgressBarKey");
            permissionHelper.restoreState(savedInstanceState);
        } else {
            uiState = AutoDelayCalibrationProgressViewModel.Result.StateEnum.STATE_ENUM_NONE;
            calibrationInProgress = false;
            progressValue = 0;
        }

        // Subscribes after the state fields are set, so the first result updates a screen state
        // that is already initialised.
        observeCalibration(device);
    }

    @Override
    protected boolean getResultAction() {
        return true;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    /**
     * Returns false while a run is marked in progress, after a short toast, and true otherwise.
     */
    @Override
    public boolean isToggled() {
        if (calibrationInProgress) {
            Toast.makeText(getActivity(), getText(StringResourceIds.calibrationInProgressMessage), Toast.LENGTH_SHORT).show();
        }

        return !calibrationInProgress;
    }

    /**
     * Starts the flow through the same permission check that the start and Retry buttons use.
     */
    @Override
    public void onDataChanged() {
        checkPermissionAndStart();
    }

    /**
     * Subscribes to calibration state updates for the given device.
     */
    void observeCalibration(DeviceGroup device) {
        AutoDelayCalibrationProgressViewModel vm = ViewModelProviders.of(this).get(AutoDelayCalibrationProgressViewModel.class);
        LiveData<AutoDelayCalibrationProgressViewModel.Result> liveData = vm.observeState(device);

        liveData.observe(this, resultObserver);
    }

    /**
     * Each state listed here is passed unchanged to updateUiForState, and any state not listed is
     * ignored. A null state from getState() would make the switch throw.
     */
    Observer<AutoDelayCalibrationProgressViewModel.Result> resultObserver = new Observer<AutoDelayCalibrationProgressViewModel.Result>() {
        @Override
        public void onChanged(AutoDelayCalibrationProgressViewModel.Result calibrationResult) {
            switch (calibrationResult.getState()) {
                case STATE_ENUM_ZONE_PAIRED:
                case STATE_ENUM_ZONE_UNPAIRED:
                    updateUiForState(calibrationResult.getState());
                    break;
                case STATE_ENUM_DSP_DELAY_PROGRESS:
                    updateUiForState(calibrationResult.getState());
                    break;
                case STATE_ENUM_DSP_DELAY_FAILED:
                case STATE_ENUM_DSP_DELAY_SUCCESS:
                case STATE_ENUM_PAIRING_FAILED:
                case STATE_ENUM_PLAYBACK_FAILED:
                case STATE_ENUM_RECORDING_FAILED:
                    updateUiForState(calibrationResult.getState());
                    break;
                case STATE_ENUM_SYNC_HELPER_READY:
                case STATE_ENUM_UNPAIR_ZONES_PROGRESS:
                case STATE_ENUM_PAIRING_PROGRESS:
                case STATE_ENUM_PAIRING_SUCCESS:
                case STATE_ENUM_CALIBRATION_PROGRESS:
                case STATE_ENUM_CALIBRATION_RESULT:
                case STATE_ENUM_PLAYBACK_PROGRESS:
                case STATE_ENUM_PLAYBACK_SUCCESS:
                case STATE_ENUM_RECORDING_START:
                case STATE_ENUM_RECORDING_STOP:
                    updateUiForState(calibrationResult.getState());
                    break;
            }
        }
    };

    /**
     * Redraws the screen for newState, and in most cases stores it as uiState and sets the
     * in-progress flag. PAIRING_SUCCESS only shows the bar, and CALIBRATION_RESULT commits only on
     * the failure value.
     */
    private void updateUiForState(AutoDelayCalibrationProgressViewModel.Result.StateEnum newState) {
        new StringBuilder().append("state = ").append(uiState.toString()).append(", new state = ").append(newState.toString());

        switch (newState) {
            case STATE_ENUM_ZONE_PAIRED:
                iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231420));
                titleText.setText(getText(StringResourceIds.calibrationIntroTitle));
                subtitleText.setText(getText(StringResourceIds.calibrationSubtitle));

                // The button disables itself so a second press cannot repeat the request, then
                // asks the view model to unpair all zones.
                primaryButton.setText(getText(StringResourceIds.unpairButtonText));
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        primaryButton.setEnabled(false);
                        startPairing();
                    }
                });

                // Besides hiding the bar, this re-enables the primary button, undoing the disable
                // left by an earlier click handler.
                setProgressVisible(false);

                uiState = newState;
                storeInProgress(false);

                break;

            case STATE_ENUM_ZONE_UNPAIRED:
                iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231420));
                titleText.setText(getText(StringResourceIds.calibrationIntroTitle));
                subtitleText.setText(getText(StringResourceIds.calibrationSubtitle));

                // Next switches to the sync-helper screen locally, without calling the view model.
                primaryButton.setText(getText(StringResourceIds.nextButtonText));
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateUiForState(AutoDelayCalibrationProgressViewModel.Result.StateEnum.STATE_ENUM_SYNC_HELPER_READY);
                    }
                });

                setProgressVisible(false);

                uiState = newState;
                storeInProgress(false);

                break;

            case STATE_ENUM_SYNC_HELPER_READY:
                iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231421));
                titleText.setText(getText(StringResourceIds.syncHelperTitle));
                subtitleText.setText(getText(StringResourceIds.syncHelperSubtitle));

                primaryButton.setText(getText(StringResourceIds.syncHelperButtonText));
                // On press the permission is checked and the flow is requested. The pairing look
                // is then shown at once and the run is marked in progress, before any result
                // arrives. The look changes even when checkPermissions returns false and nothing
                // is started.
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkPermissionAndStart();

                        primaryButton.setEnabled(false);
                        iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231430));
                        titleText.setText(getText(StringResourceIds.pairingTitle));
                        subtitleText.setText(getText(StringResourceIds.calibrationSubtitle));

                        progressBar.clearAnimation();
                        setProgressVisible(true);

                        storeInProgress(true);
                    }
                });

                setProgressVisible(false);

                uiState = newState;
                storeInProgress(false);

                break;

            case STATE_ENUM_PAIRING_PROGRESS: {
                iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231430));
                titleText.setText(getText(StringResourceIds.pairingTitle));
                subtitleText.setText(getText(StringResourceIds.calibrationSubtitle));

                progressBar.clearAnimation();
                // Animates from the saved position up to the maximum, so a recreated screen
                // continues the bar where it stood.
                ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, progressValue, progressBar.getMax());
                // the full bar takes 6 seconds; only the remaining part is animated
                int remMax = (progressBar.getMax() - progressValue) * 6000;
                // Multiplying before dividing keeps integer precision. With a maximum of 100 and
                // progressValue 40, (100 - 40) * 6000 / 100 gives 3600 ms.
                anim.setDuration(remMax / progressBar.getMax());
                progressBar.startAnimation(anim);

                setProgressVisible(true);

                uiState = newState;
                storeInProgress(true);

                break;
            }

            // Leaves uiState and the in-progress flag as they were; it only keeps the bar shown.
            case STATE_ENUM_PAIRING_SUCCESS: {
                setProgressVisible(true);

                break;
            }

            // The subtitle and the primary button stay hidden because the bar is visible, and the
            // subtitle text is left over from the previous screen.
            case STATE_ENUM_CALIBRATION_PROGRESS: {
                iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231431));
                titleText.setText(getText(StringResourceIds.calibratingTitle));

                setProgressVisible(true);

                uiState = newState;
                storeInProgress(true);

                break;
            }

            case STATE_ENUM_CALIBRATION_RESULT: {
                // The animation is stopped for every calibration result, including ones that do
                // not lead to failure.
                progressBar.clearAnimation();
                Double newDelay = (Double) newState.getValue();
                // The value is carried on the state and read as a Double. Only exactly -1000 shows
                // the failure screen; any other value, or null, leaves the screen, uiState and the
                // flag unchanged.
                if (newDelay != null && newDelay == -1000.) {
                    new StringBuilder().append("delay = ").append(newDelay);

                    storeInProgress(false);
                    showFailureState();

                    uiState = newState;
                }

                break;
            }

            case STATE_ENUM_PAIRING_FAILED:
            case STATE_ENUM_PLAYBACK_FAILED:
            case STATE_ENUM_RECORDING_FAILED:
            case STATE_ENUM_DSP_DELAY_FAILED:
                // All four failure states share one look. The animation is stopped first so the
                // bar no longer advances behind it.
                progressBar.clearAnimation();
                showFailureState();

                uiState = newState;
                storeInProgress(false);

                break;

            case STATE_ENUM_DSP_DELAY_SUCCESS: {
                // The title names the device that the view model holds as selected, not the one
                // from the arguments. getSelectedDevice must return non-null here or the next
                // lines throw.
                AutoDelayCalibrationProgressViewModel vm = ViewModelProviders.of(this).get(AutoDelayCalibrationProgressViewModel.class);
                DeviceGroup device = vm.getSelectedDevice();

                iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231432));
                titleText.setText(getString(StringResourceIds.calibrationSuccessTitle, device.getSelectedName()));

                primaryButton.setText(getText(StringResourceIds.doneButtonText));
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popToCalibrationScreen();
                    }
                });

                setProgressVisible(false);

                uiState = newState;
                storeInProgress(false);

                break;
            }

            // These results leave the screen, uiState and the in-progress flag untouched.
            case STATE_ENUM_PLAYBACK_PROGRESS:
            case STATE_ENUM_PLAYBACK_SUCCESS:
            case STATE_ENUM_RECORDING_START:
            case STATE_ENUM_RECORDING_STOP:
            case STATE_ENUM_DSP_DELAY_PROGRESS:
                break;
        }
    }

    /**
     * Draws the failure look with Retry and Back. The caller sets uiState and the in-progress
     * flag.
     */
    private void showFailureState() {
        iconImage.setImageDrawable(ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.resourceId2131231433));
        titleText.setText(getText(StringResourceIds.calibrationFailedTitle));

        primaryButton.setText(getText(StringResourceIds.retryButtonText));
        // Retry resets progressValue so the next pairing animation starts from empty. It then
        // clears the view model state, requests the flow again through the permission check, and
        // shows the bar, but it does not set the in-progress flag.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secondaryButton.setVisibility(View.GONE);
                progressValue = 0;
                AutoDelayCalibrationProgressViewModel vm = ViewModelProviders.of(AutoDelayCalibrationProgressFragment.this).get(AutoDelayCalibrationProgressViewModel.class);
                vm.clearState();
                checkPermissionAndStart();
                setProgressVisible(true);
            }
        });

        // The secondary button is shown only on this screen, and both of its click paths hide it
        // again.
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setEnabled(true);
        secondaryButton.setText(getText(StringResourceIds.backButtonText));
        // Back returns to the intro screen chosen by pairing, as after a fresh start. It clears
        // the view model state only after the screen has been redrawn.
        secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        secondaryButton.setVisibility(View.GONE);
                        AutoDelayCalibrationProgressViewModel vm = ViewModelProviders.of(AutoDelayCalibrationProgressFragment.this).get(AutoDelayCalibrationProgressViewModel.class);
                        if (vm.isAnyZonePaired()) {
                            updateUiForState(AutoDelayCalibrationProgressViewModel.Result.StateEnum.STATE_ENUM_ZONE_PAIRED);
                        } else {
                            updateUiForState(AutoDelayCalibrationProgressViewModel.Result.StateEnum.STATE_ENUM_ZONE_UNPAIRED);
                        }
                        vm.clearState();
                    }
                }
        );

        setProgressVisible(false);
    }

    /**
     * Only asks the view model to unpair all zones; the paired intro screen calls it.
     */
    void startPairing() {
        AutoDelayCalibrationProgressViewModel vm = ViewModelProviders.of(this).get(AutoDelayCalibrationProgressViewModel.class);
        vm.unpairAllZones();
    }

    /**
     * Fills the bar linearly in interpolatedTime from startValue to endValue, cutting the result
     * to an int. For example, start 40 and end 100 at time 0.5 sets 70.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float startValue;
        private float endValue;

        public ProgressBarAnimation(ProgressBar progressBar, float startValue, float endValue) {
            super();
            this.progressBar = progressBar;
            this.startValue = startValue;
            this.endValue = endValue;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            float value = startValue + (endValue - startValue) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }

    private void storeInProgress(boolean inProgress) {
        calibrationInProgress = inProgress;
    }

    /**
     * When visible, the button and subtitle become INVISIBLE, so they keep their layout space.
     * When hidden, the bar is GONE and the primary button is enabled again.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            primaryButton.setVisibility(View.INVISIBLE);
            subtitleText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            primaryButton.setEnabled(true);
            primaryButton.setVisibility(View.VISIBLE);
            subtitleText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the flow only when checkPermissions returns true; otherwise this call starts nothing.
     */
    private void checkPermissionAndStart() {
        if (permissionHelper.checkPermissions(StringResourceIds.recordAudioPermissionMessage)) {
            AutoDelayCalibrationProgressViewModel vm = ViewModelProviders.of(this).get(AutoDelayCalibrationProgressViewModel.class);
            vm.startCalibrationFlow();
        }
    }

    /**
     * Clears the flag first so that isToggled no longer blocks leaving. It then broadcasts a pop
     * request naming the tag "AutoDelayCalibrationFragment".
     */
    private void popToCalibrationScreen() {
        storeInProgress(false);

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "AutoDelayCalibrationFragment");
        getLastTaskReason().sendBroadcast(intent);
    }

    /**
     * Both permission callbacks show the permission-required toast and leave the screen.
     */
    @Override
    public void onBindActions() {
        Toast.makeText(getActivity(), StringResourceIds.permissionRequiredMessage, Toast.LENGTH_SHORT).show();
        popToCalibrationScreen();
    }

    @Override
    public void onUnbindActions() {
        Toast.makeText(getActivity(), StringResourceIds.permissionRequiredMessage, Toast.LENGTH_SHORT).show();
        popToCalibrationScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Forwards the grant results to the helper that made the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * If the permission is missing while a run is marked in progress, the screen is left on
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (calibrationInProgress && !permissionHelper.hasPermissions()) {
            popToCalibrationScreen();
        }
    }

    /**
     * uiState goes in as a Parcelable, so the state enum must implement it. The helper saves its
     * own state here, and only onCreate restores it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CalibrationUIStateKey", uiState);
        outState.putBoolean("CalibrationInProgressKey", calibrationInProgress);
        if (calibrationInProgress) {
            if (progressBar != null) {
                outState.putInt("CalibrationProgressBarKey", progressBar.getProgress());
            }
        }
        permissionHelper.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the same fields as onCreate does, but not the permission helper's state.
            uiState = ((AutoDelayCalibrationProgressViewModel.Result.StateEnum) savedInstanceState.getParcelable("CalibrationUIStateKey"));
            calibrationInProgress = savedInstanceState.getBoolean("CalibrationInProgressKey");
            progressValue = savedInstanceState.getInt("CalibrationProgressBarKey");
        }
    }

    /**
     * Stores the device under the "device" key that onCreate reads. Since putSerializable is used,
     * DeviceGroup must be Serializable.
     */
    public static AutoDelayCalibrationProgressFragment newInstance(DeviceGroup device) {
        AutoDelayCalibrationProgressFragment fragment = new AutoDelayCalibrationProgressFragment();
        Bundle args = new Bundle();
        args.putSerializable("device", device);
        fragment.setArguments(args);

        return fragment;
    }
}
