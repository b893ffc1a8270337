/*
 * Drives the rear-channel step of a stereo setup screen. It asks the controller to pair the rear
 * channel and polls for that pairing on a background task. It then requests the setup and waits
 * for the controller's zone events to report the result. A timed state machine moves the screen
 * through progress, congested, retry and failure states until an outcome event or the last state
 * stops it. stateTimeoutRunnable advances it on a main-thread handler using the stateDelays and
 * stateTransitions tables, and applyState maps each state onto the title, action bar text and
 * progress animation. Each move to another screen is a broadcast Intent, and the retained instance
 * keeps setup state, timers and queued UI actions while the view is rebuilt, with progress timing
 * and the open dialog saved in the instance state bundle.
 */
package app.speaker.stereo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.RawIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.tidal.state.ControllerState;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.ui.ActionBarFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fragment that pairs the rear channel and shows the progress of the stereo setup.
 */
public class StereoPairModeThreeSetupFragment extends ActionBarFragment implements ZoneEventListener, ContentListListener, Toggleable {

    private final String TAG = "StereoPairModeThreeSetupFragment";
    /**
     * Bundle keys under which onSaveInstanceState stores whether the dialog was showing and which
     * type it was; onViewStateRestored reads them to show the same dialog again.
     */
    private static final String ACTIVE_DIALOG_KEY = "ActiveDialog";
    private static final String DIALOG_TYPE_KEY = "DialogType";

    /**
     * Seconds each state lasts before stateTimeoutRunnable advances it. The value is read only for
     * states that have an entry in stateTransitions, so the -1 entries are never used as a delay.
     */
    static private final Map stateDelays = new HashMap();
    /**
     * Next state for each timed state. The chain runs initial 0-90, initial 90, congested, retry,
     * rear reset, troubleshoot, so a setup that gets no event reaches troubleshoot after 60 + 15 +
     * 15 + 60 + 60 = 210 seconds.
     */
    static private final Map stateTransitions = new HashMap();

    static {
        stateDelays.put(SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE, 60);
        stateDelays.put(SetupState.SETUP_INITIAL_90_PROGRESS_STATE, 15);
        stateDelays.put(SetupState.SETUP_CONGESTED_STATE, 15);
        stateDelays.put(SetupState.SETUP_RETRY_STATE_0_90_STATE, 60);
        stateDelays.put(SetupState.SETUP_FAIL_REAR_RESET_STATE, 60);
        stateDelays.put(SetupState.SETUP_COMPLETE_STATE, -1);
        stateDelays.put(SetupState.SETUP_FAIL_ABORT_RETRY_STATE, -1);
        stateDelays.put(SetupState.SETUP_TROUBLESHOOT_STATE, -1);

        stateTransitions.put(SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE, SetupState.SETUP_INITIAL_90_PROGRESS_STATE);
        stateTransitions.put(SetupState.SETUP_INITIAL_90_PROGRESS_STATE, SetupState.SETUP_CONGESTED_STATE);
        stateTransitions.put(SetupState.SETUP_CONGESTED_STATE, SetupState.SETUP_RETRY_STATE_0_90_STATE);
        stateTransitions.put(SetupState.SETUP_RETRY_STATE_0_90_STATE, SetupState.SETUP_FAIL_REAR_RESET_STATE);
        stateTransitions.put(SetupState.SETUP_FAIL_REAR_RESET_STATE, SetupState.SETUP_TROUBLESHOOT_STATE);
    }

    /**
     * The framework recreates fragments through this constructor; the setup devices arrive through
     * the argument bundle read in onAttach.
     */
    public StereoPairModeThreeSetupFragment() {
        // Required empty public constructor
    }

    /**
     * Screen states of the setup. The first six form the timed chain; applyState handles
     * SETUP_TROUBLESHOOT_STATE and SETUP_COMPLETE_STATE by navigating or showing a toast rather
     * than by updating the view.
     */
    private enum SetupState {
        SETUP_INITIAL_0_90_PROGRESS_STATE,
        SETUP_INITIAL_90_PROGRESS_STATE,
        SETUP_CONGESTED_STATE,
        SETUP_RETRY_STATE_0_90_STATE,
        SETUP_FAIL_REAR_RESET_STATE,
        SETUP_TROUBLESHOOT_STATE,
        SETUP_COMPLETE_STATE,
        SETUP_FAIL_ABORT_RETRY_STATE
    }

    /**
     * Themed wrapper built in onCreateView; toasts and transition drawables use it, so it is unset
     * until the first view has been created.
     */
    private Context context;
    /**
     * Process-wide controller singleton obtained in onCreate; this fragment stays registered for
     * zone events until onDestroy, and for content lists only while it waits for speaker layouts.
     */
    private GarraBexController controller;
    /**
     * Local broadcast manager set in onAttach; every screen change in this class is sent as a
     * broadcast through it.
     */
    private LocalBroadcastManager navigator;
    /**
     * Setup devices read from the fragment arguments: the zone, used as the rear-channel device,
     * the source, and an optional device and account. Most methods use the zone and source without
     * a null check, so the argument must be present before onCreate calls startSetup.
     */
    private ControllerState setupInfo;
    /**
     * The single dialog on screen; showDialog dismisses it before replacing it, and onDestroyView
     * dismisses and clears it.
     */
    private AlertDialog dialog;
    /**
     * Type of the current dialog, saved with the instance state so the same dialog can be rebuilt
     * after the view is recreated.
     */
    private SpeakerHelper.DialogType dialogType;

    // UI Elements
    private LottieAnimationView animationView;
    /**
     * These views are looked up in onCreateView and belong to the current view, so they are
     * replaced each time the view is recreated.
     */
    private TextView titleView;
    private View progressContainer;
    private ProgressBar progressBar;
    private View footerView;
    /**
     * Support action bar of the hosting activity; onCreateView throws when there is none, so
     * applyState sets its title without a null check.
     */
    private ActionBar actionBar;

    // Setup Flags
    private boolean setupInProgress;
    /**
     * Set when the rear zone is taken over during a progress state; cleanupForState turns it into
     * the source-switch warning on entering the rear reset state, then clears it.
     */
    private boolean sourceSwitchPending;
    /**
     * Set by showSetupDialog whenever the source-switch warning is built; both code paths that
     * raise the warning check it first.
     */
    private boolean sourceSwitchWarningShown;

    /**
     * Background task polling for the rear-channel pairing. At most one exists, because
     * startPairingTask cancels the previous one and cancelPairingTask clears the field.
     */
    private PairingCounterTask pairingTask;
    /**
     * UI actions that arrived while the fragment was not added; onResume runs them in order and
     * then clears the list.
     */
    private List pendingActions = new ArrayList();
    /**
     * Speaker types whose transition drawables are built on entering the rear reset state; filled
     * by createSpeakerList in onCreate.
     */
    private List speakers;

    // used to measure lapsed time in case of orientation change
    private long playAnimationTime;
    /**
     * Restored in onCreateView. applyState animates the bar from progressValue to 900 over
     * pendingDuration milliseconds, after subtracting the saved play time when that is not -1.
     */
    private int progressValue;
    private long pendingDuration;
    /**
     * Progress animation for the current view; kept across state changes so a running animation is
     * not restarted, and dropped in resetProgress and onDestroyView.
     */
    private ObjectAnimator progressAnimator;

    /**
     * Current screen state; it lives in the retained instance, so it survives view recreation and
     * onResume applies it again.
     */
    private SetupState currentState = SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE;

    /**
     * Bound to the main looper, so stateTimeoutRunnable runs on the UI thread and can update views
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Transition drawables keyed by speaker type, filled when the rear reset state is applied.
     */
    private Map drawableCache = new HashMap();

    /**
     * Advances the timed state machine one step per run and schedules the next step with the delay
     * of the state it has just entered; stopStateTimeout and the success path remove it from the
     * handler.
     */
    private final Runnable stateTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // This runnable is posted only for states that have a transition, so a next state is
            // always found here.
            SetupState nextState = (SetupState) stateTransitions.get(currentState);

            // Before the final troubleshoot step, any setup device missing from the PLAY_FI device
            // list sends the user to the not-restored screen with those devices; the state is then
            // not advanced and no further step is posted.
            if (nextState == SetupState.SETUP_TROUBLESHOOT_STATE && !allDevicesOnGarraBex()) {
                returnToSetupStart();
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_device_not_restored_fragment");
                Bundle args = new Bundle();
                args.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.devices_list_not_restored_intent_extra", getMissingDevices());
                intent.putExtras(args);
                intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", setupInfo);
                navigator.sendBroadcast(intent);
                return;
            }

            new StringBuilder().append("State Transition [").append(currentState).append("] Next State [").append(nextState).append("]");

            // The new state's UI is applied only when isAdded() is true and cleanupForState did not
            // report every device on Play-Fi. currentState advances in every case.
            boolean allDevicesOnGarraBex = cleanupForState(nextState);
            if (isAdded() && !allDevicesOnGarraBex) {
                applyState(nextState, -1, false);
            }
            currentState = nextState;

            // set a timer to advance
            if (stateTransitions.get(nextState) != null) {
                // Example: entering the congested state posts this runnable again after 15 * 1000
                // = 15000 ms.
                int ticks = (int) stateDelays.get(nextState);
                handler.postDelayed(this, ticks * 1000);
            }

        }
    };

    /**
     * Pops the back stack to the tag SettingsFragment and then asks for the stereo setup fragment;
     * the pop is broadcast first so the setup fragment is added after it, as a fresh setup start.
     */
    private void returnToSetupStart() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "SettingsFragment");
        navigator.sendBroadcast(intent);
        Intent startSetupIntent = new Intent();
        startSetupIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
        navigator.sendBroadcast(startSetupIntent);
    }

    /**
     * Success route: resets the stack to the setup start, then opens the choose-name screen with
     * the zone from setupInfo.
     */
    private void navigateToChooseName() {
        returnToSetupStart();

        Intent chooseNameIntent = new Intent();
        chooseNameIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment");
        chooseNameIntent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra", setupInfo.getZone());
        navigator.sendBroadcast(chooseNameIntent);
    }

    /**
     * Puts progress back to zero with the full 60000 ms duration and no saved play time. Callers
     * end any running animator first, because this only drops the reference.
     */
    private void resetProgress() {
        progressAnimator = null;
        progressBar.setProgress(0);
        progressValue = 0;
        // -1 means the animation had not started yet
        playAnimationTime = -1;
        pendingDuration = 60000L;
    }

    // this is called once the rear channel reports it is paired
    private void sendSetupRequest() {
        // the third and fourth devices are optional
        if (setupInfo.getDevice() == null) {
            // Ids go in the order zone, source, device, account, with null for a missing one, and
            // the last argument is always 3. The account id is sent only when a device is present
            // too.
            controller.requestSetup(
                    setupInfo.getZone().getPairedHostId(),
                    setupInfo.getSource().getPairedHostId(),
                    null,
                    null,
                    3
            );
        } else {
            if (setupInfo.getAccount() != null) {
                controller.requestSetup(
                        setupInfo.getZone().getPairedHostId(),
                        setupInfo.getSource().getPairedHostId(),
                        setupInfo.getDevice().getPairedHostId(),
                        setupInfo.getAccount().getPairedHostId(),
                        3
                );
            } else {
                controller.requestSetup(
                        setupInfo.getZone().getPairedHostId(),
                        setupInfo.getSource().getPairedHostId(),
                        setupInfo.getDevice().getPairedHostId(),
                        null,
                        3
                );
            }
        }
    }

    /**
     * Shows one alert dialog, replacing any current one, and records its type so
     * onSaveInstanceState can save it. A button resource id of -1 leaves that button out.
     */
    private void showDialog(SpeakerHelper.DialogType dialogType,
                            int titleId, CharSequence messageText, int positiveResId, DialogInterface.OnClickListener positiveListener, int negativeResIdI, DialogInterface.OnClickListener negativeListener)
    {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

        builder.setTitle(titleId);
        builder.setMessage(messageText);
        builder.setCancelable(true);

        // Only the first press (repeat count 0) of the search key is consumed. Every other key gets
        // the dialog's default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogI, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH &&
                        event.getRepeatCount() == 0;
            }
        });

        if (positiveResId != -1)
            builder.setPositiveButton(positiveResId, positiveListener);

        if (negativeResIdI != -1)
            builder.setNegativeButton(negativeResIdI, negativeListener);

        // Dismissing the previous dialog first keeps only one dialog on screen and in the field.
        if (dialog != null)
            dialog.dismiss();

        this.dialogType = dialogType;
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Cancels any running pairing task before starting a new one. The task's onPreExecute2 sends
     * the pair request, and its background loop polls for the result.
     */
    private void startPairingTask(DeviceGroup device, InputSource source, int maxCount) {
        cancelPairingTask();

        pairingTask = new PairingCounterTask(device, source, maxCount);
        pairingTask.execute(new Void[0]);
    }

    /**
     * Starts rear-channel pairing with up to 25 one-second polls and schedules the first state
     * step 60 seconds out. It is called once from onCreate, so it relies on setupInfo having been
     * read in onAttach.
     */
    private void startSetup() {
        currentState = SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE;
        startPairingTask(getRearChannelDevice(), InputSource.REAR_CHANNEL, 25);

        // set a timer to advance
        int ticks = (int) stateDelays.get(currentState);
        handler.postDelayed(stateTimeoutRunnable, ticks * 1000);
    }

    /**
     * Cancels the task and clears the field, so a repeated call does nothing and startPairingTask
     * can create a new task.
     */
    private void cancelPairingTask() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    /**
     * Marks setup as no longer in progress, which lets isToggled navigate back, and removes any
     * pending state step.
     */
    private void stopStateTimeout() {
        setupInProgress = false;
        handler.removeCallbacks(stateTimeoutRunnable);
    }

    private void unpairRearChannel(ZoneId rearChannelZone) {
        unpairZone(rearChannelZone, true);
    }

    /**
     * Unpairs the zone and stops the pairing polls; with scan true, a device search is started
     * unless one is already running.
     */
    private void unpairZone(ZoneId zoneId, boolean scan) {
        controller.unpair(zoneId);
        cancelPairingTask();

        // A device search is started only when no search is active.
        if (scan && !controller.isSearchActive()) {
            new StringBuilder().append("Unpair request for [").append(zoneId).append("] startSearchingForGarraBexDevices");
            controller.startSearchingForGarraBexDevices();
        }
    }

    /**
     * Maps a state onto the view: title text, action bar text in the title colour, progress bar
     * visibility and the progress animation. The troubleshoot state instead navigates to the
     * try-again screen, and the complete state shows a toast; both return before any view is
     * touched.
     */
    private void applyState(SetupState newState, long playAnimationTime, boolean onResume) {

        int messageResId;
        int titleResId;
        boolean progressVisible;
        boolean proressAnimating;
        switch (newState) {
            case SETUP_INITIAL_0_90_PROGRESS_STATE:
                titleResId = StringIds.stereo_setup_in_progress_title;
                messageResId = StringIds.stereo_setup_action_bar_title;
                progressVisible = true;
                proressAnimating = true;
                break;
            case SETUP_INITIAL_90_PROGRESS_STATE:
                titleResId = StringIds.stereo_setup_in_progress_title;
                messageResId = StringIds.stereo_setup_action_bar_title;
                progressVisible = true;
                proressAnimating = false;
                break;
            case SETUP_CONGESTED_STATE:
                titleResId = StringIds.stereo_setup_congested_title;
                messageResId = StringIds.stereo_setup_action_bar_title;
                progressVisible = false;
                proressAnimating = false;
                break;
            case SETUP_RETRY_STATE_0_90_STATE:
                titleResId = StringIds.stereo_setup_retry_title;
                messageResId = StringIds.stereo_setup_action_bar_title;
                progressVisible = true;
                proressAnimating = true;
                break;
            case SETUP_FAIL_REAR_RESET_STATE:
                titleResId = StringIds.stereo_setup_reset_title;
                messageResId = StringIds.stereo_setup_reset_action_bar_title;
                // Each speaker type needs a drawable resource id other than -1, otherwise an
                // IllegalStateException is thrown.
                for (Iterator i = speakers.iterator(); i.hasNext(); ) {
                    SpeakerType type = (SpeakerType) i.next();
                    int resId = getSpeakerResourceId(type);
                    if (resId == -1) {
                        throw new IllegalStateException((new StringBuilder()).append("Speaker Resource Needed for [").append(type).append("]").toString());
                    }
                    TransitionDrawable drawable = SpeakerHelper.createTransitionDrawable(context, resId);
                    drawableCache.put(type, drawable);
                }

                progressVisible = true;
                proressAnimating = true;
                break;
            case SETUP_TROUBLESHOOT_STATE:
                // Navigates back to the setup start, then to the try-again screen with the
                // master-pairing-failed flag false.
                returnToSetupStart();

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_try_again_fragment");
                intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", setupInfo);
                intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", false);
                navigator.sendBroadcast(intent);
                return;
            case SETUP_COMPLETE_STATE:
                Toast.makeText(context, "Setup Created Successfully", Toast.LENGTH_LONG).show();
                return;
            default:
                titleResId = -1;
                messageResId = -1;
                progressVisible = false;
                proressAnimating = false;
                break;
        }

        // A title id of -1 keeps the title already shown.
        if (titleResId != -1)
            titleView.setText(titleResId);

        SpannableString messageText = new SpannableString(getString(messageResId));
        // A colour id of -1 from getTitleColorResId leaves the action bar text without a colour
        // span.
        if (getTitleColorResId() != -1) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(getTitleColorResId()));
            messageText.setSpan(fcs, 0, messageText.length(), 18);
        }
        actionBar.setTitle(messageText);

        // The container is shown in every state that reaches here; only the bar inside it is
        // hidden when progressVisible is false.
        progressContainer.setVisibility(View.VISIBLE);

        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        // A new animator is built only when none exists, so a non-animating state leaves a running
        // one going and an animating state continues it. Example: a view torn down 20000 ms into a
        // fresh 60000 ms run resumes with 60000 - 20000 = 40000 ms. pendingDuration keeps that
        // reduced value, so another rotation 10000 ms later leaves 30000 ms.
        if (proressAnimating) {
            if (progressAnimator == null) {
                // The property name "progress" makes the animator drive setProgress on the bar,
                // from the saved value up to 900.
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressValue, 900);
                if (playAnimationTime != -1)
                    pendingDuration -= playAnimationTime;
                progressAnimator.setDuration(pendingDuration);
                progressAnimator.setInterpolator(new LinearInterpolator());
            }

            if (!progressAnimator.isStarted()) {
                progressAnimator.start();
            }
        }
    }

    /**
     * Looks for the speaker layout whose host id is the rear-channel zone's and checks its
     * channels' display names against the setup device ids. On a full match it stops listening for
     * content lists and runs the success path, which navigates away. Only the first layout with
     * that host id is checked.
     */
    private boolean isRearChannelConnected(List channels) {
        for (Iterator i = channels.iterator(); i.hasNext(); ) {
            SpeakerLayout speakerLayout = (SpeakerLayout) i.next();
            if (!speakerLayout.getPairedHostId().equals(getRearChannelDevice().getPairedHostId()))
                continue;
            List partnerSpeakerNames = new ArrayList();
            for (Iterator j = speakerLayout.getDevices().iterator(); j.hasNext(); ) {
                ChannelInfo speakerChannelInfo = (ChannelInfo) j.next();
                partnerSpeakerNames.add(speakerChannelInfo.getDisplayName());
            }

            if (allSetupDevicesIn(partnerSpeakerNames)) {
                controller.removeContentListListener(this);
                handleRearChannelConnectState(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_SUCCEED);
                return true;
            }
            break;
        }

        return false;
    }

    /**
     * True when every setup device id is among the host ids of the controller's PLAY_FI devices;
     * false when setupInfo is absent, since there are then no ids to match.
     */
    private boolean allDevicesOnGarraBex() {
        List garraBexDevicesIds = new ArrayList();
        List garraBexDevices = controller.getDevices(InputSource.PLAY_FI);
        for (Iterator i = garraBexDevices.iterator(); i.hasNext(); ) {
            DeviceGroup garraBexDevice = (DeviceGroup) i.next();
            garraBexDevicesIds.add(garraBexDevice.getPairedHostId());
        }

        return allSetupDevicesIn(garraBexDevicesIds);
    }

    /**
     * Picks the Lottie animation for setup modes 0 to 2; any other mode, or a missing setupInfo,
     * gives 0.
     */
    private int getSetupAnimation() {
        if (setupInfo != null) {
            int mode = setupInfo.getMode();
            if (mode == 0)
                return RawIds.stereo_setup_mode_0_animation;
            if (mode == 1)
                return RawIds.stereo_setup_mode_1_animation;
            if (mode == 2)
                return RawIds.stereo_setup_mode_2_animation;
        }
        
        return 0;
    }

    /**
     * Lists the setup devices whose ids are absent from the PLAY_FI device list, mapping each id
     * back to its DeviceGroup by checking zone, source, device and account in that order. Example:
     * setup ids for zone, source and device with only the source found give the zone and the
     * device.
     */
    private ArrayList getMissingDevices() {
        List garraBexDevicesIds = new ArrayList();
        ArrayList result = new ArrayList();

        List garraBexDevices = controller.getDevices(InputSource.PLAY_FI);
        for (Iterator i = garraBexDevices.iterator(); i.hasNext(); ) {
            DeviceGroup garraBexDevice = (DeviceGroup) i.next();
            garraBexDevicesIds.add(garraBexDevice.getPairedHostId());
        }

        for (Iterator iterator = getSetupDeviceIds().iterator(); iterator.hasNext(); ) {
            String id = (String) iterator.next();
            if (garraBexDevicesIds.contains(id))
                continue;

            if (setupInfo.getZone().getPairedHostId().equals(id)) {
                result.add(setupInfo.getZone());
            } else if (setupInfo.getSource().getPairedHostId().equals(id)) {
                result.add(setupInfo.getSource());
            } else if (setupInfo.getDevice() != null && setupInfo.getDevice().getPairedHostId().equals(id)) {
                result.add(setupInfo.getDevice());
            } else if (setupInfo.getAccount() != null && setupInfo.getAccount().getPairedHostId().equals(id)) {
                result.add(setupInfo.getAccount());
            }
        }

        return result;
    }

    /**
     * The zone stored in setupInfo serves as the rear-channel device for pairing and layout
     * matching.
     */
    private DeviceGroup getRearChannelDevice() {
        return setupInfo.getZone();
    }

    /**
     * Host ids of the setup devices: zone and source always, then device and account when present;
     * empty when setupInfo is null.
     */
    private List getSetupDeviceIds() {
        List result = new ArrayList();
        if (setupInfo != null) {
            result.add(setupInfo.getZone().getPairedHostId());
            result.add(setupInfo.getSource().getPairedHostId());

            if (setupInfo.getDevice() != null)
                result.add(setupInfo.getDevice().getPairedHostId());

            if (setupInfo.getAccount() != null)
                result.add(setupInfo.getAccount().getPairedHostId());
        }

        return result;
    }

    private int getSpeakerResourceId(SpeakerType type) {
        return -1;
    }

    private List createSpeakerList() {
        return new ArrayList();
    }

    /**
     * Handles loss of communication with the rear zone, or its unpairing. If the rear channel is
     * already connected, the method returns at once, because that check has already run the
     * success path. In the progress states it starts listening for content lists so
     * onArtistsLoaded can check the layouts again, and a takeover marks the source-switch warning
     * as pending.
     */
    private void handleStateChange(ControllerEvent event) {
        new StringBuilder().append("State change to [").append(event).append("] during [").append(currentState).append("] ");

        // If rear channel is connected, no need to do anything
        if (isRearChannelConnected(controller.getSpeakerLayouts()))
            return;

        boolean takenOver = event == ControllerEvent.TAKEN_OVER_MCU;

        switch (currentState) {
            case SETUP_INITIAL_0_90_PROGRESS_STATE:
            case SETUP_INITIAL_90_PROGRESS_STATE:
            case SETUP_CONGESTED_STATE:
            case SETUP_RETRY_STATE_0_90_STATE:
                if (takenOver)
                    sourceSwitchPending = true;

                controller.addContentListListener(this);
                break;

            case SETUP_FAIL_REAR_RESET_STATE:
            case SETUP_FAIL_ABORT_RETRY_STATE:
            case SETUP_TROUBLESHOOT_STATE:
                // In failure states the warning is shown at once, or queued for onResume when isAdded()
                // is false. sourceSwitchWarningShown is never reset in this class, so it appears
                // at most once per instance.
                if (!sourceSwitchWarningShown && takenOver) {
                    if (StereoPairModeThreeSetupFragment.this.isAdded()) {
                        showSetupDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                    } else {
                        pendingActions.add(new Runnable() {
                            @Override
                            public void run() {
                                showSetupDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                            }
                        });
                    }
                }

                allDevicesOnGarraBex();
                break;
        }

    }

    /**
     * Ends the timed chain on each outcome. Success goes to naming, failure shows the rear reset
     * state, and a restore shows it only when the layouts do not show the rear channel connected.
     * Each path unpairs the rear zone and calls stopStateTimeout, so no further step follows.
     */
    private void handleRearChannelConnectState(ControllerEvent event) {
        switch (event) {
            case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                handler.removeCallbacks(stateTimeoutRunnable);
                unpairRearChannel(ZoneId.REAR_CHANNEL_ZONE);
                stopStateTimeout();
                navigateToChooseName();
                break;
            case STATE_REAR_CHANNEL_CONNECT_FAILED:
                new StringBuilder().append("#### RCN Connect Failed in State [").append(currentState).append("]");
                // Set before applyState so onResume shows the reset state if the fragment is not
                // added now.
                currentState = SetupState.SETUP_FAIL_REAR_RESET_STATE;

                if (isAdded())
                    applyState(currentState, -1, false);

                unpairRearChannel(ZoneId.REAR_CHANNEL_ZONE);
                stopStateTimeout();
                break;
            case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                new StringBuilder().append("#### RCN Connect Restored in State [").append(currentState).append("]");
                handler.removeCallbacks(stateTimeoutRunnable);
                if (!isRearChannelConnected(controller.getSpeakerLayouts())) {
                    currentState = SetupState.SETUP_FAIL_REAR_RESET_STATE;
                    if (isAdded())
                        applyState(currentState, -1, false);
                }

                unpairRearChannel(ZoneId.REAR_CHANNEL_ZONE);
                stopStateTimeout();
                break;
        }
    }

    /**
     * Unpairs, stops the timer and returns to the setup start, deferring the navigation to
     * onResume when the fragment is not added.
     */
    private void abortSetupOnPowerOff() {
        unpairRearChannel(ZoneId.REAR_CHANNEL_ZONE);
        stopStateTimeout();
        if (isAdded()) {
            returnToSetupStart();
        } else {
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    returnToSetupStart();
                }
            });
        }
    }

    /**
     * @param newState the new state
     * @return true if all devices are on GarraBex
     */
    private boolean cleanupForState(SetupState newState) {
        // Only the rear reset case can return true; the other cases return false after their side
        // effects.
        boolean allDevicesOnGarraBex = false;
        switch (newState) {
            // Entering retry ends the old animation and resets progress, so the retry state
            // animates from 0 to 900 over a fresh 60000 ms.
            case SETUP_RETRY_STATE_0_90_STATE:
                if (progressAnimator != null)
                    progressAnimator.end();
                resetProgress();

                return false;

            case SETUP_FAIL_REAR_RESET_STATE:
                if (progressAnimator != null)
                    progressAnimator.end();
                resetProgress();

                controller.removeContentListListener(this);

                // While the rear zone is still paired, the device check and the warning are
                // skipped and false is returned, so the runnable applies the reset state.
                if (controller.isZonePaired(ZoneId.REAR_CHANNEL_ZONE))
                    return false;

                allDevicesOnGarraBex = allDevicesOnGarraBex();
                // A takeover seen during the progress states becomes the warning here, at most
                // once; the pending flag is cleared whether the warning is shown now or queued.
                if (sourceSwitchPending && !sourceSwitchWarningShown) {
                    if (isAdded()) {
                        showSetupDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                    } else {
                        pendingActions.add(new Runnable() {
                            @Override
                            public void run() {
                                showSetupDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                            }
                        });
                    }
                    sourceSwitchPending = false;
                }

                return allDevicesOnGarraBex;

            // These states stop pairing and the timer; the troubleshoot navigation itself happens
            // in applyState.
            case SETUP_FAIL_ABORT_RETRY_STATE:
            case SETUP_TROUBLESHOOT_STATE:
                unpairRearChannel(ZoneId.REAR_CHANNEL_ZONE);
                stopStateTimeout();
        }

        return allDevicesOnGarraBex;
    }

    /**
     * Counts how many setup ids appear in deviceIds and requires at least one match and a match
     * for every setup id. Example: setup ids A, B, C against A, C, X give 2 matches of 3, so
     * false; with no setup ids the result is false too.
     */
    private boolean allSetupDevicesIn(List deviceIds) {
        List setupDeviceIds = getSetupDeviceIds();
        int matches = 0;
        for (Iterator iterator = setupDeviceIds.iterator(); iterator.hasNext(); ) {
            String id = (String) iterator.next();
            if (deviceIds.contains(id))
                matches++;
        }

        return matches > 0 && matches == setupDeviceIds.size();
    }

    @Override
    public void onPlaylistsLoaded(List playlists) {
    }

    /**
     * Builds one of two dialogs from its type. The leave-setup dialog's positive button returns to
     * the setup start. The source-switch warning has a single acknowledge button and marks the
     * warning as shown. Any other type sets no title, so no dialog is shown.
     */
    protected final void showSetupDialog(SpeakerHelper.DialogType dialogType) {
        int negativeResId;
        int positiveResId;
        CharSequence message = null;
        int titleResId = -1;
        DialogInterface.OnClickListener positiveAction = null;

        switch (dialogType) {
            case LEAVE_SETUP_DIALOG:
                titleResId = StringIds.leave_setup_dialog_title;
                message = getString(StringIds.setup_dialog_message);
                negativeResId = StringIds.leave_setup_dialog_negative;
                positiveResId = StringIds.leave_setup_dialog_positive;
                positiveAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToSetupStart();
                        dialog.dismiss();
                    }
                };
                break;
            case SOURCE_SWITCH_WARNING_DIALOG: {
                titleResId = StringIds.source_switch_dialog_title;
                message = getString(StringIds.setup_dialog_message);
                negativeResId = -1;
                positiveResId = StringIds.source_switch_dialog_button;
                positiveAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                sourceSwitchWarningShown = true;
                break;
            }
            default:
                negativeResId = -1;
                positiveResId = -1;

        }

        if (titleResId != -1)
            showDialog(dialogType, titleResId, message, positiveResId, positiveAction, negativeResId, null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        new StringBuilder().append("onResume [").append(this).append("]");

        // run the actions that were queued while the UI could not be updated
        for (Iterator iter = pendingActions.iterator(); iter.hasNext();) {
            ((Runnable) iter.next()).run();
        }
        // Clearing after the loop rather than during it avoids changing the list while it is being
        // iterated.
        pendingActions.clear();

        // Applies the current state to the new or resumed view; a saved play time shortens the
        // rebuilt progress animation.
        applyState(currentState, playAnimationTime, true);

        // Reset so a later resume without a new saved state does not subtract the same play time
        // again.
        playAnimationTime = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        new StringBuilder().append("onSaveInstanceState [").append(this).append("]");

        // -1 is saved when no animator is running, which tells applyState not to shorten the
        // duration.
        outState.putLong("RearChannelSetupProgressPlayAnimationKey", (progressAnimator != null) && progressAnimator.isRunning()
                ? progressAnimator.getCurrentPlayTime()
                : -1);
        outState.putInt("RearChannelSetupProgressBarKey", progressBar.getProgress());
        outState.putLong("RearChannelSetupPendingDurationAnimationKey", pendingDuration);

        // Only an existing dialog is recorded; onViewStateRestored shows it again only if it was
        // showing.
        if (dialog != null) {
            outState.putBoolean(ACTIVE_DIALOG_KEY, dialog.isShowing());
            outState.putSerializable(DIALOG_TYPE_KEY, dialogType);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        new StringBuilder().append("onViewStateRestored [").append(this).append("]");

        // restore dialog with its previous state
        if ((savedInstanceState != null) && savedInstanceState.getBoolean(ACTIVE_DIALOG_KEY, false)) {
            dialogType = (SpeakerHelper.DialogType) savedInstanceState.getSerializable(DIALOG_TYPE_KEY);
            showSetupDialog(dialogType);
        }
    }

    @Override
    public void onSongsLoaded(List songs) {
    }

    @Override
    public void onAttach(Activity activity)
    {
        new StringBuilder().append("onAttach [").append(this).append("]");
        // Set before super.onAttach; every broadcast in this class goes through it.
        navigator = LocalBroadcastManager.getInstance(activity);
        super.onAttach(activity);

        Bundle extras = getArguments();
        // setupInfo keeps its current value when the argument is missing.
        if(extras != null && extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra") != null)
            setupInfo = (ControllerState) extras.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
    }

    @Override
    public void onContainersLoaded(List containers) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the controller registration, timer, pairing task and state
        // across configuration changes; onCreate, and with it startSetup, does not run again for
        // the retained instance.
        setRetainInstance(true);

        controller = GarraBexController.getInstance();
        controller.addZoneEventListener(this);
        speakers = createSpeakerList();
        startSetup();
    }

    @Override
    public void onArtistsLoaded(List artists)
    {
        // This content-list callback receives speaker layouts, which are checked for a connected
        // rear channel.
        isRearChannelConnected(artists);
    }

    /**
     * Back handling. While setupInProgress is set, which the pairing task does and
     * stopStateTimeout undoes, it shows a toast and returns false; otherwise it returns to the
     * setup start and returns true.
     */
    @Override
    public final boolean isToggled()
    {
        new StringBuilder().append("onBackPressed [").append(this).append("]");

        if(setupInProgress) {
            Toast.makeText(context, StringIds.setup_in_progress_message, Toast.LENGTH_SHORT).show();
            return false;
        }

        returnToSetupStart();

        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        new StringBuilder().append("onCreateView [").append(this).append("]");

        // Defaults for a fresh view are no saved play time, progress 0 and the full 60000 ms; a
        // saved state overrides all three.
        playAnimationTime = -1;
        progressValue = 0;
        pendingDuration = 60000L;

        if (savedInstanceState != null) {
            playAnimationTime = savedInstanceState.getLong("RearChannelSetupProgressPlayAnimationKey");
            progressValue = savedInstanceState.getInt("RearChannelSetupProgressBarKey");
            pendingDuration = savedInstanceState.getLong("RearChannelSetupPendingDurationAnimationKey");
        }

        // The inflater is taken from the themed wrapper so the inflated view uses the stereo setup
        // theme.
        context = new ContextThemeWrapper(inflater.getContext(), StyleIds.stereo_setup_theme);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutIds.stereo_mode_three_setup_fragment, container, false);
        animationView = (LottieAnimationView) view.findViewById(ViewIds.setup_animation_view);
        animationView.setAnimation(getSetupAnimation());
        titleView = (TextView) view.findViewById(ViewIds.setup_title);
        progressContainer = view.findViewById(ViewIds.setup_progress_container);
        progressBar = (ProgressBar) view.findViewById(ViewIds.setup_progress_bar);

        footerView = view.findViewById(ViewIds.setup_footer);
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(AttrIds.setup_theme_attribute, tv, true);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(false);

            if (getTitleColorResId() != -1) {
                SpannableString ss = new SpannableString(actionBar.getTitle());
                ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(getTitleColorResId()));
                ss.setSpan(fcs, 0, ss.length(), 18);
                actionBar.setTitle(ss);
            }
        } else {
            // The fragment needs the support action bar, since applyState sets its title on every
            // state change.
            throw new UnsupportedOperationException("Fragment not supported without ActionBar");
        }

        if (shouldShowSeparator()) {
            actionBar.setBackgroundDrawable(getBackgroundDrawable());
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        new StringBuilder().append("onDestroy [").append(this).append("]");
        super.onDestroy();
        // Removes both listener registrations, the pending state step and the pairing task.
        controller.removeZoneEventListener(this);
        controller.removeContentListListener(this);
        stopStateTimeout();
        cancelPairingTask();
    }

    @Override
    public void onZoneEvent(ControllerEvent controllerEvent, String zoneName, ZoneId zone)
    {
        // Rear-zone events drive the setup. Events from other zones matter only for network
        // changes or new devices while in the rear reset state with the rear zone unpaired.
        switch (zone) {
            case REAR_CHANNEL_ZONE:
                new StringBuilder().append("#### Received REAR_CHANNEL_ZONE state = ").append(controllerEvent);

                switch (controllerEvent) {
                    case COMMUNICATION_LOST:
                    case STATE_UNPAIRED:
                        handleStateChange(controllerEvent);
                        break;
                    case STATE_PAIRED:
                        // Cancels the polling task so its loop ends instead of running to its
                        // count, then asks the controller for the setup with the collected
                        // devices.
                        cancelPairingTask();
                        sendSetupRequest();
                        break;
                    case TAKEN_OVER:
                        final DeviceGroup master = getRearChannelDevice();
                        // A plain takeover of the rear zone during setup raises
                        // IllegalStateException; TAKEN_OVER_MCU is only logged.
                        throw new IllegalStateException((new StringBuilder()).append("Master while being setup can't be taken over, Caprica Version [").append(master.getLowestRankedName()).append("] Redist Status [").append(master.getAllTypeLabels()).append("]").toString());
                    case TAKEN_OVER_MCU:
                        DebugLogger.logException(new Throwable("Source switch during setup"));
                        break;
                    case POWER_OFF:
                        Toast.makeText(context, StringIds.speaker_powered_off_message, Toast.LENGTH_SHORT).show();
                        abortSetupOnPowerOff();
                        break;
                    case STATE_REAR_CHANNEL_SOFT_AP_FAILURE:
                        // The zone listener is removed first, so this screen handles no further
                        // rear-zone events. The zone is then unpaired without a new device search,
                        // and the try-again screen opens with the master-pairing-failed flag true.
                        controller.removeZoneEventListener(this);
                        unpairZone(ZoneId.REAR_CHANNEL_ZONE, false);
                        stopStateTimeout();
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_try_again_fragment");
                        intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", setupInfo);
                        intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", true);
                        navigator.sendBroadcast(intent);
                        break;
                    case STATE_REAR_CHANNEL_CONNECT_FAILED:
                    case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                    case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                        new StringBuilder().append("#### RCN Connect Status [").append(controllerEvent).append("]");
                        handleRearChannelConnectState(controllerEvent);
                        break;
                }
                break;
            default:

                switch (controllerEvent) {
                    case NETWORK_HAS_CHANGED:
                    case FOUND_DEVICES:
                        if (!controller.isZonePaired(ZoneId.REAR_CHANNEL_ZONE) && currentState == SetupState.SETUP_FAIL_REAR_RESET_STATE) {
                            allDevicesOnGarraBex();
                        }
                        break;
                }
        }
    }

    @Override
    public void onDestroyView()
    {
        new StringBuilder().append("onDestroyView [").append(this).append("]");

        // The animator is dropped, running or finished, so applyState rebuilds it against the new
        // view's progress bar.
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }

        // The dialog is dismissed with the view; onViewStateRestored shows it again from the saved
        // type when it was showing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroyView();
    }

    /**
     * Sends the rear-channel pair request before the background work, then polls once a second, up
     * to maxCount times, for the rear zone to report paired. Each call of onPostExecute is handled
     * as a pairing failure; the paired case is handled by onZoneEvent, which cancels this task.
     */
    private class PairingCounterTask extends MediumPriorityAsyncTask {

        PairingCounterTask(DeviceGroup device, InputSource source, int maxCount) {
            this.counter = 0;
            this.device = device;
            this.source = source;
            this.maxCount = maxCount;
        }

        @Override
        protected Object doInBackground(Object aobj[]) {
            return runPairingCounter((Void[]) aobj);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onPairingFailed((Void) obj);
        }

        @Override
        protected void onPreExecute2() {
            // Marks setup in progress, which blocks back navigation in isToggled until
            // stopStateTimeout runs.
            setupInProgress = true;
            new StringBuilder().append("Pair request for Source [").append(source).append("], Device [").append(device.getSelectedName()).append("]");
            try {
                switch (source) {
                    case REAR_CHANNEL:
                        controller.pair(device, InputSource.REAR_CHANNEL);
                        break;
                    default:
                        // Only the rear-channel source is supported; any other source throws.
                        throw new UnsupportedOperationException("Source [" + source + "not supported");
                }
            }
            catch (DeviceGroup.DeviceException e) {
            }
        }

        protected Void runPairingCounter(Void... avoid) {
            boolean paired = false;
            // Example: maxCount 25 gives at most 25 one-second sleeps, about 25 seconds, ending
            // early once the task is cancelled.
            for (; !isCancelled() && counter < maxCount; counter++) {
                try {
                    new StringBuilder().append("PairingCounterTask - Source [").append(source).append("] Counter [").append(counter).append("]");
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e) {
                }
                switch (source) {
                    case REAR_CHANNEL:
                        paired = controller.isZonePaired(ZoneId.REAR_CHANNEL_ZONE);
                        break;
                    default:
                        paired = false;
                        break;
                }

                // On pairing the task cancels itself with cancel2, the same call cancelPairingTask
                // uses.
                if (paired) {
                    new StringBuilder().append("Paired to device [").append(device).append("] Source [").append(source).append("] ").append("Cancel PairingCounterTask");
                    cancel2(true);
                }
            }

            return null;
        }

        /**
         * Failure route: resets the counter, drops this task and shows a toast. It then unpairs
         * the rear zone, returns to the setup start, opens the try-again screen with the
         * master-pairing-failed flag true and stops the timer.
         */
        protected void onPairingFailed(Void result) {
            new StringBuilder().append("Pairing failed [").append(this).append("]");
            counter = 0;
            cancelPairingTask();
            switch (source) {
                case REAR_CHANNEL:
                    Toast.makeText(context, StringIds.pairing_failed_message, Toast.LENGTH_SHORT).show();
                    unpairRearChannel(ZoneId.REAR_CHANNEL_ZONE);
                    returnToSetupStart();
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_try_again_fragment");
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", setupInfo);
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", true);
                    navigator.sendBroadcast(intent);
                    stopStateTimeout();
                    break;
            }
        }

        /**
         * Number of polls done so far; reset to 0 on failure.
         */
        private int counter;
        private final InputSource source;
        private final int maxCount;
        private DeviceGroup device;
    }

}
