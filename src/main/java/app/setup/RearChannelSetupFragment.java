package app.setup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ActionBarFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;

public abstract class RearChannelSetupFragment extends ActionBarFragment implements ZoneEventListener,
                                                                           ContentListListener,
                                                                           PlayerEventListener,
                                                                           PlayerErrorListener,
                                                                           Toggleable {
    private final String sourceName = getSourceName();
    protected abstract String   getSourceName();
    protected abstract DeviceGroup   getDevice();
    protected abstract void     readArguments(Bundle arguments);
    /**
     * Names that must all be present for the zone to count as complete. The names are compared as
     * Strings.
     */
    protected abstract List     getRequiredSources();
    protected abstract void     onPaired(GarraBexController controller);
    protected abstract List     createSpeakerList();
    /**
     * Return -1 when no drawable exists for the type. The rear reset screen throws in that case.
     */
    protected abstract int      getSpeakerResource(SpeakerType type);
    protected abstract int      getFailTitleRes();
    protected abstract int      getTroubleTitleRes();
    protected abstract int      getCompleteTitleRes();
    /**
     * Frame drawables are looked up by name as this prefix plus a two-digit frame number, 00 to
     * 29.
     */
    protected abstract String   getFrameNamePrefix();
    protected abstract int      getDefaultIconRes();

    /** Pair task requests pairing of the specified device to the specified source, then checks once a second,
     * up to pairMaxCount times, whether the pairing finished.
     */
    private class PairingTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private int            pairCounter   = 0;
        private DeviceGroup pairDevice;
        private final InputSource       pairSource;
        private final int               pairMaxCount;

        PairingTask(DeviceGroup device, InputSource source, int maxCount) {
            pairDevice = device;
            pairSource = source;
            pairMaxCount = maxCount;
        }

        @Override
        protected void onPreExecute2() {
            RearChannelSetupFragment.this.busy = true;
            new StringBuilder().append("Pair request for Source [").append(pairSource).append("], Device [").append(pairDevice
                    .getSelectedName()).append("]");
            // A failed pair request is swallowed here. The polling in doInBackground then runs out
            // of checks and reports the failure.
            try {
                switch (pairSource) {
                    case REAR_CHANNEL:
                        device.pair(pairDevice,
                                                         InputSource.REAR_CHANNEL);
                        break;
                    case PLAY_FI:
                        device.pairToZone(pairDevice, ZoneId.ZONE_3, InputSource.PLAY_FI);
                        break;
                    default:
                        throw new UnsupportedOperationException("Source [" + pairSource + "not supported");
                }
            } catch (DeviceGroup.ControllerException e) {
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sleeps first and checks afterwards, so the first check happens about one second
            // after the pair request. With maxCount 25 the task polls for roughly 25 seconds, with
            // 6 for roughly 6 seconds. The loop ends early only through cancel, either on success
            // or from cancelPairingTask.
            while (!isCancelled() && pairCounter < pairMaxCount) {
                try {
                    new StringBuilder().append("PairingCounterTask - Source [").append(pairSource).append("] Counter [").append
                            (pairCounter).append("]");
                    Thread.sleep(1000);

                } catch (InterruptedException e) {

                }
                //Check if pairing finished
                boolean result = false;
                switch (pairSource) {
                    case REAR_CHANNEL:
                        result = device.isZonePaired(ZoneId.REAR_CHANNEL_ZONE);
                        break;
                    case PLAY_FI:
                        result = device.isZonePaired(ZoneId.ZONE_3);
                        break;
                }
                if (result) {
                    new StringBuilder().append("Paired to device [").append(pairDevice).append("] Source [").append(pairSource).append
                                               ("] Cancel PairingCounterTask");
                    cancel2(true);
                }
                pairCounter++;
            }

            return null;
        }

        /**
         * Reaching this point is always treated as a failure, so a successful pairing has to end
         * the task through cancel rather than by running out of checks.
         */
        @Override
        protected void onPostExecute(Void void_) {
            onPairingFailed(void_);
        }

        protected void onPairingFailed(Void void_) {
            new StringBuilder().append("Pairing failed [").append(this).append("]");
            pairCounter = 0;

            cancelPairingTask();

            //Pairing failed stop Zone and restore system state
            switch (pairSource) {
                // The rear channel pairing failed. The zone is stopped and the user is sent back
                // to the surround list, and stopTimers also clears busy so back navigation works
                // again.
                case REAR_CHANNEL:
                    Toast.makeText(context, StringResourceIds.pairingFailedToast,
                                   Toast.LENGTH_SHORT).show();
                    stopZone(ZoneId.REAR_CHANNEL_ZONE);
                    popToSurroundList();
                    stopTimers();
                    break;
                // A failed Play-Fi pairing still completes the setup, because the rear channel
                // part has already succeeded at this point.
                case PLAY_FI:
                    completeSetup();
                    break;
            }

        }
    }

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
     * Delays are in seconds and are multiplied by 1000 before posting. A value of -1 marks a state
     * that does not advance on a timer.
     */
    private static final Map STATE_DELAYS = new HashMap();
    /**
     * Timed order of the setup. States without an entry here (complete, abort/retry, troubleshoot)
     * end the timed chain.
     */
    private static final Map STATE_NEXT   = new HashMap();

    static {
        STATE_DELAYS.put(SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE, 60); //Initial set up state
        STATE_DELAYS.put(SetupState.SETUP_INITIAL_90_PROGRESS_STATE, 15);
        STATE_DELAYS.put(SetupState.SETUP_CONGESTED_STATE, 15);
        STATE_DELAYS.put(SetupState.SETUP_RETRY_STATE_0_90_STATE, 60);
        STATE_DELAYS.put(SetupState.SETUP_FAIL_REAR_RESET_STATE, 60);
        STATE_DELAYS.put(SetupState.SETUP_COMPLETE_STATE, -1);
        STATE_DELAYS.put(SetupState.SETUP_FAIL_ABORT_RETRY_STATE, -1);
        STATE_DELAYS.put(SetupState.SETUP_TROUBLESHOOT_STATE, -1);


        STATE_NEXT.put(SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE, SetupState.SETUP_INITIAL_90_PROGRESS_STATE);
        STATE_NEXT.put(SetupState.SETUP_INITIAL_90_PROGRESS_STATE, SetupState.SETUP_CONGESTED_STATE);
        STATE_NEXT.put(SetupState.SETUP_CONGESTED_STATE, SetupState.SETUP_RETRY_STATE_0_90_STATE);
        STATE_NEXT.put(SetupState.SETUP_RETRY_STATE_0_90_STATE, SetupState.SETUP_FAIL_REAR_RESET_STATE);
        STATE_NEXT.put(SetupState.SETUP_FAIL_REAR_RESET_STATE, SetupState.SETUP_TROUBLESHOOT_STATE);

    }

    /** The state of the setup, see SetupState for possible state */
    private       SetupState                state            = SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE;
    /** True while a pairing task is running, back navigation is blocked while busy */
    private       boolean                   busy;
    /** the actionbar view */
    private       ActionBar actionBar;
    /** Instance of the player controller */
    private PlayerFacade playerController;
    /** Device Controller instance */
    private GarraBexController device;
    /** Saved play time of the progress animation in MS, -1 if there is none */
    private       long                                          playAnimationTime;
    /** The animator for the Progress Circle, Updates the progress of the setup */
    private       ObjectAnimator                                progressAnimator;
    /** Holds the duration amount for the progress bar animator, allows us to adjust the animation over time */
    private       long                                          pendingDuration;
    /** The current progress that should be animated for the progress bar */
    private       int                                           progress;
    /** Accent Color resolved from Theme */
    private       int                                           accentColor;
    /** List of actions to be run when the app resumes, such as a dialog queued up while the app was paused */
    private       List pendingActions = new ArrayList();
    /** Holds the instance of pairing task, this exists while a pairing is in progress */
    private       PairingTask                                   pairingTask;
    /** The local broadcast manager used to communicate with the higher up fragments, mostly to pop the stack */
    private       LocalBroadcastManager fragmentNavigator;
    /** Handler for timed tasks in the setup process */
    private       Handler                                       handler          = new Handler(Looper.getMainLooper());
    /** The list of speakers that are being setup */
    private       List                                          speakers;
    /** A Map of speakers to transition drawables for displaying on the setup screen */
    private       Map                                           speakerDrawables = new HashMap();
    /** Array of icon drawables, 0 is the default icon, 1 is the current frame of the icon animation */
    private       Drawable[]                                    iconDrawables    = new Drawable[2];
    /** Holds the context for the setup screen */
    private       Context context;
    /** Is the confirm switch dialog shown */
    private       boolean                   switchWarningShown;
    /** Is the confirm switch dialog queued up to be shown */
    private       boolean                   switchWarningPending;
    /** Title at the top of the screen */
    private       TextView                                      titleText;
    private       TextView subtitleText;
    private       View progressContainer;
    /** The image in the middle of the progress bar */
    private       ImageView                                progressImage;
    private       ProgressBar                                   progressBar;
    /** Container view for displaying the two buttons */
    private       View                                          actionContainer;
    /** The primary action button */
    private       Button                                        actionButton;
    private       View secondaryButtonContainer;
    private SoftReference<Bitmap>                                 reusableBitmap   = new SoftReference<>(null);
    /** Runnable that plays the icon animation, each frame posts the next one and it loops after 30 frames */
    private final Runnable                                      pulseRunnable                                     = new
            Runnable() {
                /** Start at frame 0 of the animation */
                private int frame = 0;

                @Override
                public void run() {
                    // Frames loop over 0..29. The two-digit padding means frame 7 loads the
                    // drawable named prefix + "07" and frame 29 loads prefix + "29". A missing
                    // frame resource throws instead of silently showing nothing.
                    if (frame == 30) {
                        frame = 0;
                    }

                    String prefix = getFrameNamePrefix();
                    StringBuilder name = new StringBuilder(prefix);
                    if (frame < 10) {
                        name.append("0");
                    }
                    name.append(frame);

                    Resources resources = context.getResources();
                    String packageName = context.getPackageName();
                    int resId = resources.getIdentifier(name.toString(), "drawable", packageName);
                    if (resId == 0) {
                        throw new IllegalStateException("Resource [" + name.toString() + "] not found");
                    }
                    // Tinted with the theme accent colour. mutate keeps the tint on this drawable
                    // only, and the result is placed in layer 1 above the default icon in layer 0.
                    Drawable drawable = DrawableCompat.wrap(decodeBitmapDrawable(resId).mutate());
                    DrawableCompat.setTint(drawable, accentColor);
                    iconDrawables[1] = drawable;
                    progressImage.setImageDrawable(new LayerDrawable(iconDrawables));
                    frame++;
                    // 1000 / 30 is 33 ms in integer math, so one loop of 30 frames takes about one
                    // second.
                    progressImage.postDelayed(this, 1000 / 30);
                }
            };
    /** Runnable that cycles through the speaker transition drawables */
    private final Runnable                                      speakerTransitionRunnable                         = new
            Runnable() {

                @Override
                public void run() {
                    // The tag must already hold a Boolean. The rear reset branch of applyState
                    // sets it to false before this runnable is posted.
                    boolean startTransition = (boolean) progressImage.getTag();
                    if (startTransition) {
                        for (Object objectType : speakers) {
                            SpeakerType type = (SpeakerType) objectType;
                            Drawable drawable = (Drawable) speakerDrawables.get(type);
                            if (drawable instanceof TransitionDrawable) {
                                TransitionDrawable speakerDrawable = (TransitionDrawable) drawable;
                                speakerDrawable.reverseTransition(1000);
                            }
                        }
                    } else {
                        for (Object objectType : speakers) {
                            SpeakerType type = (SpeakerType) objectType;
                            Drawable drawable = (Drawable) speakerDrawables.get(type);
                            if (drawable instanceof TransitionDrawable) {
                                TransitionDrawable speakerDrawable = (TransitionDrawable) drawable;
                                speakerDrawable.startTransition(1000);
                            }
                        }
                    }
                    // The direction alternates each second, and each one-second transition fills
                    // the whole period, so the speakers fade back and forth continuously.
                    progressImage.setTag(!startTransition);
                    progressImage.postDelayed(this, 1000);
                }
            };

    /** Advances to the next state after the delay of the current one, and keeps going while there is a next state */
    private final Runnable                                      stateTransitionRunnable                           = new
            Runnable() {

                @Override
                public void run() {
                    // Runs once per scheduled step. Enter actions for the next state always run,
                    // even while paused. The UI is only updated when resumed, and onResume applies
                    // whatever state was reached. A true result from enterState means a status
                    // handler already moved the setup on, so the UI for nextState is skipped.
                    SetupState nextState = (SetupState) STATE_NEXT.get(state);
                    new StringBuilder().append("State Transition [").append(state).append("] Next State [").append(nextState)
                                       .append("]");
                    boolean isTransitionCompleted = enterState(nextState);
                    if (isResumed() && !isTransitionCompleted) {
                        applyState(nextState, -1, false);
                    }
                    state = nextState;

                    //Delay next transition
                    Object object = STATE_NEXT.get(nextState);
                    if (object != null) {
                        // Every state that appears as a key in STATE_NEXT needs an entry here,
                        // otherwise unboxing the missing value throws. Example: entering
                        // SETUP_CONGESTED_STATE gives 15 * 1000 = 15000 ms until the retry state.
                        int delay = (int) STATE_DELAYS.get(nextState);
                        delay *= 1000;
                        handler.postDelayed(this, delay);
                    }

                }
            };


    /**
     * Completes the setup, moves the state to Completed and stops the zone
     */
    private void completeSetup() {
        state = SetupState.SETUP_COMPLETE_STATE;
        if (isResumed()) {
            applyState(state, -1, false);
        }
        // Listeners are removed first, so later zone 3 player events no longer reach this
        // fragment.
        playerController.unregisterEventListener(this, ZoneId.ZONE_3);
        playerController.unregisterErrorListener(this, ZoneId.ZONE_3);
        stopZone(ZoneId.ZONE_3);
        stopTimers();
    }

    /**
     * Handles a zone state change while in setup, unless the zone turns out to be restored already
     * <p/>
     * INITIAL SETUP STATES - Request the zones again and remember a source switch for later
     * <p/>
     * FAILED and TROUBLESHOOTING STATES - Show the source switch warning dialog if needed and check if the rear channel restored
     *
     * @param stateChange the state of the zone that changed
     */
    private void handleZoneStateChange(ControllerEvent stateChange) {
        new StringBuilder().append("State change to [").append(stateChange).append("] during [").append(state).append("] ");
        // If the zone already holds every required source, checkSpeakers has already treated the
        // setup as a success, so the event is not handled any further.
        if (checkSpeakers(device.getZones())) {
            return;
        }

        // TAKEN_OVER_MCU is the only change that counts as a source switch and can lead to the
        // warning dialog.
        boolean switched = stateChange == ControllerEvent.TAKEN_OVER_MCU;
        switch (state) {
            case SETUP_FAIL_ABORT_RETRY_STATE:
            case SETUP_TROUBLESHOOT_STATE:
            case SETUP_FAIL_REAR_RESET_STATE:
                if (!switchWarningShown && switched) {
                    if( isResumed() ) {
                        showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                    }
                    else {
                        pendingActions.add(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                            }
                        });
                    }
                }
                checkRearChannelRestored();
                break;
            case SETUP_INITIAL_0_90_PROGRESS_STATE:
            case SETUP_INITIAL_90_PROGRESS_STATE:
            case SETUP_CONGESTED_STATE:
            case SETUP_RETRY_STATE_0_90_STATE:
                // During the progress states the warning is only remembered. enterState shows it
                // once the rear reset state is reached.
                if (switched) {
                    switchWarningPending = true;
                }
                // The zone list arrives through a listener callback and is checked by
                // checkSpeakers.
                device.requestZones(this);
                break;
        }
    }

    /**
     * Stops all timers for the fragment.  Stops the UI animations and state moves as well
     */
    private void stopTimers() {
        // busy is cleared here, which re-enables back navigation that isToggled blocks while a
        // pairing runs.
        busy = false;
        progressImage.removeCallbacks(pulseRunnable);
        handler.removeCallbacks(stateTransitionRunnable);
    }

    /**
     * Stops a zone with the specified zoneId, will also stop pairing tasks and search for devices again
     * when no zone remains.
     *
     * @param zoneId the id  of the zone
     */
    private void stopZone(ZoneId zoneId) {
        stopZoneAndUnpair(zoneId, true);
    }

    /**
     * Stops a zone with the specified zoneId, will also stop any pairing tasks that may exist
     *
     * @param zoneId the id  of the zone
     * @param unpair true if searching for devices should start again when no zone remains
     */
    private void stopZoneAndUnpair(ZoneId zoneId, boolean unpair) {
        device.stopZone(zoneId);
        cancelPairingTask();
        if (unpair) {
            // Device search restarts only when stopping this zone left no active zone.
            if (device.getActiveZoneCount() == 0) {
                new StringBuilder().append("Unpair request for [").append(zoneId).append("] startSearchingForGarraBexDevices");
                device.startSearchingForGarraBexDevices();
            }
        }
    }

    /**
     * Starts a pairing request between the two specified device and input source, the task checks the pairing until it
     * reached its max count.
     *
     * @param deviceA        the first device to pair
     * @param source         input source
     * @param maxRetryCount  the count of times to check the pairing
     */
    private void startPairing(DeviceGroup deviceA, InputSource source, int maxRetryCount) {
        // Only one pairing task exists at a time. A new request cancels the previous task first.
        cancelPairingTask();
        pairingTask = new PairingTask(deviceA, source, maxRetryCount);
        pairingTask.execute();
    }

    /**
     * Cancels a pairing task
     */
    private void cancelPairingTask() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    /**
     * Starts the setup process. The fragment starts pairing with the rear channel and schedules the move to the next state.
     */
    private void startSetup() {
        state = SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE;

        //Pair to rear channel
        startPairing(getDevice(), InputSource.REAR_CHANNEL, 25);

        int delay = (int) STATE_DELAYS.get(state);
        delay *= 1000;
        // The first timed step fires after 60 * 1000 = 60000 ms.
        handler.postDelayed(stateTransitionRunnable, delay);
    }

    /**
     * Based on the SetupState entered, perform any actions that should accompany the enter of the new setup state.
     *
     * @param newState  the new state to enter.
     * @return true is state transition was complete or if a higher state transition has been started.
     */
    private boolean enterState(SetupState newState) {
        switch (newState) {
            case SETUP_FAIL_ABORT_RETRY_STATE:
            case SETUP_TROUBLESHOOT_STATE:
                stopZone(ZoneId.REAR_CHANNEL_ZONE);
                stopTimers();
                break;
            case SETUP_RETRY_STATE_0_90_STATE:
                if (progressAnimator != null) {
                    // end jumps the running bar to its final value before resetProgress sets
                    // everything back to 0 for the retry.
                    progressAnimator.end();
                }
                resetProgress();
                break;
            case SETUP_FAIL_REAR_RESET_STATE:
                device.removeZonesListener(this);
                // Only when the rear channel is not paired does the fragment look for restored
                // speakers and deliver a source switch warning that was remembered during the
                // progress states.
                if (!device.isZonePaired(ZoneId.REAR_CHANNEL_ZONE)) {
                    boolean completed = checkRearChannelRestored();
                    if (switchWarningPending) {
                        if (!switchWarningShown) {
                            if( isResumed() ) {
                                showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                            }
                            else {
                                pendingActions.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                                    }
                                });
                            }
                            // Cleared only after the dialog is shown or queued, so the remembered
                            // switch produces exactly one warning.
                            switchWarningPending = false;
                        }
                    }
                    if (completed) {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Apply the specified state to the UI, set all visibilities, resources, images and what not to the fragment
     *
     * @param newState                the new state of the setup to apply
     * @param playAnimationTimeMS       the saved play time of the progress animation, -1 if there is none
     * @param checkIcon               true if the icon animation of the later progress states should be started again
     */
    private void applyState(SetupState newState, long playAnimationTimeMS, boolean checkIcon) {

        //Defaults
        int imageRes = -1;
        Runnable imageAnimation = null;
        int imageAnimationDelay = 0;
        int titleRes = -1;
        int actionTitleRes = -1;

        int subtitleRes = -1;

        int buttonTitleRes = -1;
        boolean showProgress = false;
        boolean animateProgress = false;
        boolean showActionButton = false;
        boolean showIcon = false;
        boolean showSecondaryButton = false;


        switch (newState) {
            case SETUP_INITIAL_0_90_PROGRESS_STATE:
                imageAnimation = pulseRunnable;
                titleRes = StringResourceIds.setupInProgressTitle;
                actionTitleRes = StringResourceIds.setupProgressActionBarTitle;
                showProgress = true;
                animateProgress = true;
                break;
            case SETUP_INITIAL_90_PROGRESS_STATE:
                titleRes = StringResourceIds.setupInProgressTitle;
                actionTitleRes = StringResourceIds.setupProgressActionBarTitle;
                if (checkIcon) {
                    imageAnimation = pulseRunnable;
                }
                showProgress = true;
                break;
            case SETUP_CONGESTED_STATE:
                titleRes = StringResourceIds.setupCongestedTitle;
                actionTitleRes = StringResourceIds.setupProgressActionBarTitle;
                if (checkIcon) {
                    imageAnimation = pulseRunnable;
                }
                break;
            case SETUP_RETRY_STATE_0_90_STATE:
                titleRes = StringResourceIds.setupRetryTitle;
                actionTitleRes = StringResourceIds.setupProgressActionBarTitle;
                if (checkIcon) {
                    imageAnimation = pulseRunnable;
                }
                showProgress = true;
                animateProgress = true;
                break;
            case SETUP_FAIL_ABORT_RETRY_STATE:
                progressImage.removeCallbacks(speakerTransitionRunnable);
                titleRes = getFailTitleRes();
                buttonTitleRes = StringResourceIds.retryButton;
                actionTitleRes = StringResourceIds.setupTitle;
                imageRes = getDefaultIconRes();
                showActionButton = true;
                showIcon = true;
                break;
            case SETUP_FAIL_REAR_RESET_STATE:
                progressImage.removeCallbacks(pulseRunnable);
                titleRes = StringResourceIds.rearResetTitle;
                subtitleRes = StringResourceIds.rearResetSubtitle;
                actionTitleRes = StringResourceIds.rearResetActionBarTitle;
                imageAnimation = speakerTransitionRunnable;
                imageAnimationDelay = 1000;
                for (Object objectType : speakers) {
                    SpeakerType type = (SpeakerType) objectType;
                    int drawable = getSpeakerResource(type);
                    // A speaker type with no drawable (-1) stops the setup screen here, so every
                    // type returned by createSpeakerList needs a resource.
                    if (drawable == -1) {
                        throw new IllegalStateException("Speaker Resource Needed for [" + type + "]");
                    }
                    Drawable transitionDrawable = SpeakerHelper.createTransitionDrawable(context, drawable);
                    speakerDrawables.put(type, transitionDrawable);
                }

                //Create the layer drawables, Animate a transition between them
                Drawable[] drawables = new Drawable[speakers.size() + 1];
                drawables[0] = ContextCompat.getDrawable(context, getDefaultIconRes());
                Collection<Drawable> values = speakerDrawables.values();
                int counter = 1;
                for (Drawable value : values) {
                    drawables[counter] = value;
                    counter++;
                }
                // Starts the speaker transition in the forward direction. The runnable is posted
                // with a one-second delay so the first frame shows the default icon layer.
                progressImage.setTag(false);
                progressImage.setImageDrawable(new LayerDrawable(drawables));
                break;
            case SETUP_TROUBLESHOOT_STATE:
                progressImage.removeCallbacks(speakerTransitionRunnable);
                titleRes = getTroubleTitleRes();
                buttonTitleRes = StringResourceIds.troubleshootButton;
                actionTitleRes = StringResourceIds.setupTitle;
                imageRes = getDefaultIconRes();
                showActionButton = true;
                showIcon = true;
                break;
            case SETUP_COMPLETE_STATE:
                progressImage.removeCallbacks(pulseRunnable);
                titleRes = StringResourceIds.setupCompleteTitle;
                buttonTitleRes = StringResourceIds.doneButton;
                actionTitleRes = StringResourceIds.setupCompleteActionBarTitle;
                imageRes = getCompleteTitleRes();
                showActionButton = true;
                showSecondaryButton = true;
                showIcon = true;
                break;
        }

        if (imageRes != -1) {
            progressImage.setImageResource(imageRes);
        }
        if (imageAnimation != null) {
            progressImage.postDelayed(imageAnimation, imageAnimationDelay);
        }

        titleText.setText(titleRes);
        actionBar.setTitle(actionTitleRes);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable bitmap;
        if (showIcon) {
            // Icon states use the combined home indicator drawable. The other states use the plain
            // icon, and both are tinted the same way.
            bitmap = ApplicationSingleton.combineResources(getResources(), ApplicationSingleton
                                    .resolveThemeResourceId(context, AttrIds2.homeIndicatorColorAttr),
                          ResourceIds.homeIndicatorIcon).mutate();
        }
        else {
            bitmap = ContextCompat.getDrawable(context, ResourceIds.homeIndicatorIcon).mutate();
        }
        
        bitmap = DrawableCompat.wrap(bitmap);
            
        int tintColor = getResources().getColor(StringIds.homeIndicatorTint);
        DrawableCompat.setTint(bitmap, tintColor);
        actionBar.setHomeAsUpIndicator(bitmap);

        if (showActionButton) {
            actionContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);

            actionButton.setText(buttonTitleRes);

            secondaryButtonContainer.setVisibility(showSecondaryButton ? View.VISIBLE : View.GONE);
            // Button states end any running animator so it no longer drives a bar that is hidden.
            if ((progressAnimator != null) && (progressAnimator.isRunning())) {
                progressAnimator.end();
            }

        }
        else {
            progressContainer.setVisibility(View.VISIBLE);
            actionContainer.setVisibility(View.GONE);

            // Only the rear reset state sets a subtitle. It shows the subtitle instead of the
            // progress bar.
            boolean isRestoreView = subtitleRes != -1;
            if (!isRestoreView) {

                progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                subtitleText.setVisibility(View.GONE);

                if (animateProgress) {
                    if (progressAnimator == null) {

                        // Animates from the saved or current progress to 900 over pendingDuration.
                        // It is created only once per run; resetProgress nulls it so the next
                        // retry builds a fresh animator starting from 0.
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress, 900);

                        // Keeps the bar time based across recreation. Example: 20000 ms played of
                        // a 60000 ms duration leaves 40000 ms for the rest of the animation.
                        if (playAnimationTimeMS != -1) {
                            //Remove the played time from the pending duration, so the animation remains time based
                            pendingDuration = pendingDuration - playAnimationTimeMS;
                        }
                        progressAnimator.setDuration(pendingDuration);

                        progressAnimator.setInterpolator(new LinearInterpolator());
                    }

                    if (!progressAnimator.isStarted()) {
                        progressAnimator.start();
                    }
                }
            } else {
                //Show Secondary Title
                subtitleText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                subtitleText.setText(subtitleRes);
            }

        }
    }


    /**
     * Resets the progress of all animated bars, progressAnimator and progress
     */
    private void resetProgress() {
        // With the animator set to null, the next progress state in applyState creates a new one
        // starting from 0.
        progressAnimator = null;
        progressBar.setProgress(0);
        progress = 0;
        playAnimationTime = -1;
        // A full minute (60000 ms) for the next progress animation.
        pendingDuration = DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Looks for the zone of the device being setup and checks that all required speakers are in it.
     * @param allZones all the zones on the system, including the zone being setup
     * @return true if restoration of the zone completed (all speakers are present and accounted for)
     */
    private boolean checkSpeakers(List allZones) {
        boolean complete = false;
        for (Object zoneobj : allZones) {
            SpeakerLayout zone = (SpeakerLayout) zoneobj;
            // Only the zone hosted by the device under setup is checked, and the loop stops after
            // the first match.
            boolean isCurrentZone = zone.getHostId().equals(getDevice().getPairedHostId());
            if( !isCurrentZone ) {
                continue;
            }

            List sourceNames = new ArrayList();
            List devices = zone.getDevices();
            for (Object deviceobj : devices) {
                ChannelInfo device = (ChannelInfo) deviceobj;
                sourceNames.add(device.getDisplayName());
            }
            // Success also removes the zones listener, so later zone lists cannot report success a
            // second time.
            if (containsAllSources(sourceNames)) {
                complete = true;
                device.removeZonesListener(this);
                handleRearChannelStatus(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_SUCCEED);
            }
            break;
        }
        return complete;
    }

    /**
     * Check to see if the rear channel speakers have restored
     * @return true is the speakers restored
     */
    private boolean checkRearChannelRestored() {
        List garraBexDevices = device.getDevices(InputSource.PLAY_FI);
        List paired = new ArrayList();
        for (Object deviceobj : garraBexDevices) {
            // For Play-Fi devices the selected names are compared against the required sources.
            DeviceGroup device = (DeviceGroup) deviceobj;
            paired.add(device.getSelectedName());
        }
        boolean complete = false;

        if (containsAllSources(paired)) {
            complete = true;
            handleRearChannelStatus(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED);
        }
        return complete;
    }

    /**
     * Handle the connection status of the rear channel while it's being setup.
     *
     * @param status the status of the rear channel connection, one of STATE_REAR_CHANNEL_CONNECT_SUCCEED,
     * STATE_REAR_CHANNEL_CONNECT_FAILED, STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED.
     */
    private void handleRearChannelStatus(ControllerEvent status) {
        switch (status) {
            case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                // Success stops the state timer first, so no failure state can follow the success.
                handler.removeCallbacks(stateTransitionRunnable);

                // unpair is false here, so device search is not restarted while the Play-Fi
                // pairing may still follow.
                stopZoneAndUnpair(ZoneId.REAR_CHANNEL_ZONE, false);

                // When hasAnySOrB is true the setup completes without the Play-Fi pairing.
                // Otherwise ZONE_3 is paired with 6 checks of one second each.
                if (getDevice().hasAnySOrB()) {
                    completeSetup();
                } else {
                    startPairing(getDevice(), InputSource.PLAY_FI, 6);
                }
                break;
            case STATE_REAR_CHANNEL_CONNECT_FAILED:
                new StringBuilder().append("RCN Connect Failed in State [").append(state).append("]");
                //While retrying, skip to the next state
                if (state == SetupState.SETUP_RETRY_STATE_0_90_STATE) {
                    handler.removeCallbacks(stateTransitionRunnable);
                    handler.post(stateTransitionRunnable);
                }
                break;
            case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                new StringBuilder().append("RCN Connect Restored in State [").append(state).append("]");
                handler.removeCallbacks(stateTransitionRunnable);
                // A restored rear channel ends in the abort/retry state, which shows the retry
                // button, and stops the rear zone and all timers.
                state = SetupState.SETUP_FAIL_ABORT_RETRY_STATE;
                if (isResumed()) {
                    applyState(state, -1, false);
                }

                stopZone(ZoneId.REAR_CHANNEL_ZONE);
                stopTimers();
                break;
        }
    }

    /**
     * Compares a list of source names to list of required sources.  All of the required source must exists in the list.
     * @param sourceNames a list of source names
     * @return true is all the names are in the list
     */
    private boolean containsAllSources(List sourceNames) {
        List requiredSources = getRequiredSources();
        int count = 0;
        // Each required name counts once per entry in the required list. Any name missing from
        // sourceNames makes the result false.
        for( Object requiredSourceObj : requiredSources ) {
            String name = (String) requiredSourceObj;
            if( sourceNames.contains(name) ) {
                count++;
            }
        }

        // An empty required list never counts as complete, because count must be above 0.
        if( (count > 0) && (count == requiredSources.size()) ) {
            return true;
        }
        return false;
    }

    /**
     * Abandons the setup and pops to the surround list fragment
     */
    private void abandonSetup() {
        stopZone(ZoneId.REAR_CHANNEL_ZONE);
        stopTimers();
        if( isResumed() ) {
            popToSurroundList();
        }
        else {
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    popToSurroundList();
                }
            });
        }
    }

    /**
     * Broadcasts a pop to specified tag Intent for the RenvoRoListFragment
     */
    private void popToSurroundList() {
        Intent intent = new Intent();
        // The receiver matches on this action and extra key, so both strings have to stay in step
        // with it.
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "RenvoRoListFragment");
        fragmentNavigator.sendBroadcast(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        new StringBuilder().append("onSaveInstanceState [").append(this).append("]");

        //Persist the progress of the setup
        outState.putLong("RearChannelSetupProgressPlayAnimationKey", (progressAnimator != null && progressAnimator.isRunning() ?
                progressAnimator.getCurrentPlayTime
                        () : -1));
        outState.putInt("RearChannelSetupProgressBarKey", progressBar.getProgress());
        outState.putLong("RearChannelSetupPendingDurationAnimationKey", pendingDuration);

        // Only saved when a dialog exists. Its type is restored in onViewStateRestored.
        if( dialog != null ) {
            outState.putBoolean("ActiveDialog", dialog.isShowing());
            outState.putSerializable("DialogType", dialogType);
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        new StringBuilder().append("onViewStateRestored [").append(this).append("]");

        if( savedInstanceState != null ) {
            // Re-shows a dialog that was visible when the state was saved, using the stored dialog
            // type.
            boolean showDialog = savedInstanceState.getBoolean("ActiveDialog", false);
            if( showDialog ) {
                dialogType = (SpeakerHelper.DialogType) savedInstanceState.getSerializable("DialogType");
                showDialog(dialogType);
            }
        }
    }

    /** The dialog shown for the setup */
    private AlertDialog dialog;

    /**
     * Show the setup dialog of the type
     * @param type  the setup dialog type
     */
    protected final void showDialog(SpeakerHelper.DialogType type) {
        String body = null;
        int yesTitleRes = -1;
        int noTitleRes = -1;
        DialogInterface.OnClickListener yesClickListener = null;
        DialogInterface.OnClickListener noClickListener = null;
        int titleRes = -1;
        switch (type) {
            case LEAVE_SETUP_DIALOG:
                titleRes = StringResourceIds.leaveSetupDialogTitle;
                body = getString(StringResourceIds.setupDialogMessage);
                yesTitleRes = StringResourceIds.leaveSetupPositive;
                yesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popToSurroundList();
                        dialog.dismiss();
                    }
                };
                noTitleRes = StringResourceIds.leaveSetupNegative;
                break;
            case SOURCE_SWITCH_WARNING_DIALOG:
                titleRes = StringResourceIds.setupTitle;
                body = getString(StringResourceIds.setupDialogMessage);
                yesTitleRes = StringResourceIds.switchWarningPositive;
                yesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // Marked as shown when requested, which stops handleZoneStateChange and enterState
                // from showing the warning again.
                switchWarningShown = true;
                break;
        }
        // Types not handled above leave titleRes at -1 and show no dialog.
        if (titleRes != -1) {
            showDialogInternal(type, titleRes, body, yesTitleRes, yesClickListener, noTitleRes, noClickListener);
        }
    }

    /** Holds the type of dialog currently being displayed */
    private SpeakerHelper.DialogType dialogType;

    /**
     * Shows the dialog, adds an on key listener to capture the search button and ignore it
     * @param type          The dialog Type to show
     * @param titleRes      the title of the dialog
     * @param message       the message to display
     * @param positiveTitleRes the positive button title, -1 for no positive button
     * @param positiveListener the on click listener for positive button
     * @param negativeTitleRes the negative button title, -1 for no negative button
     * @param negativeListener the on click listener for negative button
     */
    private void showDialogInternal(SpeakerHelper.DialogType type,
                                    int titleRes,
                                    CharSequence message,
                                    int positiveTitleRes,
                                    DialogInterface.OnClickListener positiveListener,
                                    int negativeTitleRes,
                                    DialogInterface.OnClickListener negativeListener) {

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

        builder.setTitle(titleRes);
        builder.setMessage(message);

        builder.setCancelable(true);

        //Ignore the search button
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first search key press is consumed so it does not reach the activity.
                // Repeats are not consumed.
                if( keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (event.getRepeatCount() == 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        if (positiveTitleRes != -1) {
            builder.setPositiveButton(positiveTitleRes, positiveListener);
        }
        if (negativeTitleRes != -1) {
            builder.setNegativeButton(negativeTitleRes, negativeListener);
        }
        // Only one setup dialog is shown at a time. A previous one is dismissed before the new one
        // replaces it.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialogType = type;
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        new StringBuilder().append("onPause [").append(this).append("]");

        // Only the image animations stop here. The state timer on handler keeps running while
        // paused and is stopped only by stopTimers or a status change.
        progressImage.removeCallbacks(pulseRunnable);
        progressImage.removeCallbacks(speakerTransitionRunnable);

    }

    @Override
    public void onResume() {
        super.onResume();

        new StringBuilder().append("onResume [").append(this).append("]");

        //Run any actions add while the app was paused, such as the switch warning dialog
        for( Object object : pendingActions ) {
            Runnable action = (Runnable) object;
            action.run();
        }
        pendingActions.clear();
        // Re-applies the current state because state moves that happen while paused skip the UI.
        // checkIcon is true so the pulse animation removed in onPause starts again for the later
        // progress states.
        applyState(state, playAnimationTime, true);
        // The saved play time is used for a single resume only. Later resumes must not subtract it
        // from pendingDuration a second time.
        playAnimationTime = -1;
    }

    @Override
    public void onZoneEvent(ControllerEvent stateChange, String zoneName, ZoneId zoneId) {
        switch (zoneId) {
            case REAR_CHANNEL_ZONE:
                switch (stateChange) {
                    case TAKEN_OVER_MCU:
                        DebugLogger.logException(new Throwable("Source switch during setup"));
                        break;
                    case TAKEN_OVER: {
                        //The master can't be taken over while it is being setup
                        DeviceGroup device = getDevice();
                        throw new IllegalStateException("Master while being setup can't be taken over, Caprica Version [" + device
                                .getLowestRankedName() + "] Redist Status [" + device.getAllTypeLabels() + "]");
                    }
                    // Pairing is confirmed by the zone event itself, so the polling task is
                    // cancelled before it can report a failure.
                    case STATE_PAIRED:
                        cancelPairingTask();
                        onPaired(device);
                        break;
                    case POWER_OFF:
                        //Device has been powered down, inform the user and exit without completing
                        Toast.makeText(context, StringResourceIds.powerOffToast, Toast.LENGTH_SHORT).show();
                        abandonSetup();
                        break;
                    case COMMUNICATION_LOST:
                    case STATE_UNPAIRED:
                        //Rear channel got removed, attempt to restore it
                        handleZoneStateChange(stateChange);
                        break;
                    case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                    case STATE_REAR_CHANNEL_CONNECT_FAILED:
                    case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                        new StringBuilder().append("RCN Connect Status [").append(stateChange).append("]");
                        handleRearChannelStatus(stateChange);
                        break;
                }
                break;
            case ZONE_3:
                switch (stateChange) {
                    // Once ZONE_3 pairs, a setup sound is played. Its end, or any loss of the
                    // zone, completes the setup.
                    case STATE_PAIRED:
                        startPlayback();
                        break;
                    case COMMUNICATION_LOST:
                    case STATE_UNPAIRED:
                    case TAKEN_OVER_MCU:
                    case TAKEN_OVER:
                    case POWER_OFF:
                        new StringBuilder().append("Zone3 - Connection lost [").append(stateChange).append("]");
                        completeSetup();
                        break;
                }
                break;
            default:
                switch (stateChange) {
                    case FOUND_DEVICES:
                    case NETWORK_HAS_CHANGED:
                        //While waiting for the rear reset, check if the rear channel restored
                        if (!device.isZonePaired(ZoneId.REAR_CHANNEL_ZONE)) {
                            if (state == SetupState.SETUP_FAIL_REAR_RESET_STATE) {
                                checkRearChannelRestored();
                            }
                        }
                        break;
                }
        }
    }

    @Override
    public void onPlayerEvent(ZoneId zoneId, MediaSource sourceTypeId, PlayerEvent event) {
        switch (zoneId) {
            case ZONE_3:
                new StringBuilder().append("onSystemStateChanged [").append(event).append("]");
                switch (event) {
                    case END_OF_TRACK:
                        completeSetup();
                        break;
                }
                break;
        }
    }

    @Override
    public void onPlayerError(ZoneId zoneId, MediaSource sourceId, MediaError errorId) {
        switch (zoneId) {
            case ZONE_3:
                new StringBuilder().append("Playback failed due to [").append(errorId).append("]");
                completeSetup();
                break;
        }
    }

    @Override
    public void onPlaylistsLoaded(List playlists) {

    }

    @Override
    public void onContainersLoaded(List containers) {

    }

    @Override
    public void onArtistsLoaded(List artists) {
        // Lists delivered here are treated as zone layouts and checked for the device under setup.
        checkSpeakers(artists);
    }

    @Override
    public void onSongsLoaded(List songs) {

    }


    /**
     * Starts playback to actually get some sound out of the device for a completed setup
     */
    private void startPlayback() {
        playerController.prepareZone(ZoneId.ZONE_3);
        playerController.registerEventListener(this, ZoneId.ZONE_3);
        playerController.registerErrorListener(this, ZoneId.ZONE_3);

        String name = getString(StringResourceIds.setupTitle);
        SongInfo songInfo = new SongInfo(name,
                null,
                "",
                null,
                "",
                null,
                null,
                1L,
                name,
                ApplicationSingleton.getInstance().getSetupSoundPath());

        //Playback start failed, complete without any playback
        PlaybackError results = playerController.play(songInfo, ZoneId.ZONE_3);
        // If playback cannot start, the setup completes without any sound.
        if (results != PlaybackError.NO_ERROR) {
            new StringBuilder().append("Playback failed due to [").append(results).append("]");
            completeSetup();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        new StringBuilder().append("onCreateView [").append(this).append("]");

        //Default states
        playAnimationTime = -1;
        progress = 0;
        pendingDuration = DateUtils.MINUTE_IN_MILLIS;

        // Restores the progress animation values saved in onSaveInstanceState. The defaults above
        // apply to a fresh start.
        if (savedInstanceState != null) {
            playAnimationTime = savedInstanceState.getLong("RearChannelSetupProgressPlayAnimationKey");
            progress = savedInstanceState.getInt("RearChannelSetupProgressBarKey");
            pendingDuration = savedInstanceState.getLong("RearChannelSetupPendingDurationAnimationKey");
        }

        // Views are inflated with the setup theme, and the accent colour and icons below are
        // resolved from that same themed context.
        context = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.setupTheme);
        LayoutInflater localInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = localInflater.inflate(ResourceIdsSetOne.rearChannelSetupLayout, container, false);

        progressImage = view.findViewById(ViewIds.setupProgressImage);
        titleText = view.findViewById(ViewIds.setupTitle);
        subtitleText = view.findViewById(ViewIds.setupSubtitle);

        progressContainer = view.findViewById(ViewIds.setupProgressContainer);
        progressBar = view.findViewById(ViewIds.setupProgressBar);

        actionButton = view.findViewById(ViewIds.setupActionButton);
        actionContainer = view.findViewById(ViewIds.setupActionContainer);
        secondaryButtonContainer = view.findViewById(ViewIds.setupSecondaryButtonContainer);

        Resources.Theme theme = context.getTheme();
        int accentAttr = AttrIds2.accentColorAttr;
        TypedValue accentValue = new TypedValue();
        theme.resolveAttribute(accentAttr, accentValue, true);
        accentColor = getResources().getColor(accentValue.resourceId);
        iconDrawables[0] = ContextCompat.getDrawable(context, getDefaultIconRes());

        FragmentActivity activity = getActivity();
        //Find the action bar
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            actionBar = appCompatActivity.getSupportActionBar();
        }

        // The screen sets titles and the home indicator on the action bar, so it cannot work
        // without one.
        if (actionBar == null) {
            throw new UnsupportedOperationException("Fragment not supported without ActionBar");
        }

        //Color the action bar title
        if (getBackgroundColorResId() != -1) {
            Spannable text = new SpannableString(actionBar.getTitle());
            text.setSpan(
                    new ForegroundColorSpan(getResources().getColor(getBackgroundColorResId())),
                    0,
                    text.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            actionBar.setTitle(text);
        }

        if( shouldShowSeparator() ) {
            actionBar.setBackgroundDrawable(getBackgroundDrawable());
        }

        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (state) {
                    case SETUP_COMPLETE_STATE:
                        popToSurroundList();
                        break;
                    case SETUP_TROUBLESHOOT_STATE:
                        Uri uri = Uri.parse("http://www.speakers.example/support/trouble_shooting.html");
                        ApplicationSingleton.openUri(view.getContext(), uri);
                        break;
                    case SETUP_FAIL_ABORT_RETRY_STATE:
                        resetProgress();
                        startSetup();
                        // Retry restarts pairing and the timer from the initial state. checkIcon
                        // is true so the pulse animation restarts.
                        applyState(state, -1, true);
                        break;
                    // The button is only visible in the complete, troubleshoot and abort/retry
                    // states, because applyState hides the action container in every other state.
                    default:
                        throw new IllegalStateException("Button shouldn't be seen in state [" + state +
                                                                "], Button [" + actionButton.getText() + "] Visibility [" +
                                                                actionButton.getVisibility() + "]");

                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {

        new StringBuilder().append("onDestroyView [").append(this).append("]");

        //Stop the progress animation
        if (progressAnimator != null) {
            // Only a running animator is cancelled and dropped. A stopped one is kept so its state
            // survives view recreation.
            if (progressAnimator.isRunning()) {

                progressAnimator.cancel();
                progressAnimator = null;
            }
        }

        if( dialog != null ) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {

        new StringBuilder().append("onAttach [").append(this).append("]");

        // Set before super.onAttach so the navigator exists before any broadcast is sent.
        fragmentNavigator = LocalBroadcastManager.getInstance(activity);

        super.onAttach(activity);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");

        super.onCreate(savedInstanceState);

        readArguments(getArguments());

        setHasOptionsMenu(true);
        playerController = PlayerFacade.getInstance();
        device = GarraBexController.getInstance();
        // Zone events are registered once per fragment instance and removed in onDestroy.
        device.addZoneEventListener(this);
        //Create Speaker list
        speakers = createSpeakerList();

        // Setup starts in onCreate, not in onCreateView, so recreating the view does not restart
        // pairing or the timer.
        startSetup();
    }

    /**
     * Decodes the bitmap drawable with the id and assign the bitmap to the reusableBitmap. The reusableBitmap is then used again in
     * conjunction with inBitmap to avoid re-allocations.
     *
     * @param id the id of the resource to pull the bitmap from
     * @return a bitmap representing the drawable resource with the id
     */
    private BitmapDrawable decodeBitmapDrawable(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap reusableBitmapReference = reusableBitmap.get();
        // Each frame is decoded into the previous frame's bitmap when possible, to avoid a new
        // allocation per frame. The SoftReference lets the bitmap be reclaimed under memory
        // pressure, in which case a new one is decoded.
        options.inBitmap = reusableBitmapReference;
        options.inMutable = true;

        Bitmap bitmap;
        try {
            // BitmapFactory throws IllegalArgumentException when the previous bitmap cannot be
            // reused, for example when it is too small. The decode is then retried without reuse.
            bitmap = BitmapFactory.decodeResource(getResources(), id, options);
        } catch (IllegalArgumentException excpetion) {
            //Fail to use previous bitmap, decode without it
            options.inBitmap = null;
            options.inMutable = true;
            bitmap = BitmapFactory.decodeResource(getResources(), id, options);
        }

        //Record the last bitmap
        reusableBitmap = new SoftReference<Bitmap>(bitmap);
        return new BitmapDrawable(bitmap);
    }

    @Override
    public final boolean isToggled() {
        new StringBuilder().append("onBackPressed [").append(this).append("]");
        // While busy the back press is swallowed with a message. In the abort/retry state it asks
        // first through the leave dialog. In every other state it leaves immediately and returns
        // true.
        if (busy) {
            Toast.makeText(context, StringResourceIds.setupBusyToast, Toast.LENGTH_SHORT).show();
        } else {
            if (state == SetupState.SETUP_FAIL_ABORT_RETRY_STATE) {
                showDialog(SpeakerHelper.DialogType.LEAVE_SETUP_DIALOG);
            } else {
                popToSurroundList();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        new StringBuilder().append("onDestroy [").append(this).append("]");
        super.onDestroy();

        cancelPairingTask();
        handler.removeCallbacks(stateTransitionRunnable);

        //Remove both restoration listeners
        device.removeZoneEventListener(this);
        // Both listeners are removed because either one can still be registered when the fragment
        // is destroyed.
        device.removeZonesListener(this);

        playerController.unregisterErrorListener(this, ZoneId.ZONE_3);
        playerController.unregisterEventListener(this, ZoneId.ZONE_3);
    }



}
