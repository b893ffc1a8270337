/*
 * Moves a setup screen through a timed chain of progress states while the view model pairs
 * devices, and sends the user to the next screen by local broadcast. Two static tables give each
 * state its length in seconds and the state that follows it. mStateTimer walks that chain,
 * applyStateEffects resets the bar where a state needs it, and showState sets the message,
 * subtitle and bar visibility and animates the bar toward 900. Setup callbacks from the view model
 * can cut in: a failure jumps straight to the rear-reset state, and several other callbacks show a
 * toast and broadcast a different screen. onCreate posts the first tick and starts pairing;
 * onDestroy removes the timer and cancels a running animator.
 */
package app.alleren.setup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import app.setup3.SetupCallbacks;
import app.ui3.SoundbarUtils;
import app.alleren.setup2.AlleRenSetupDisbandViewModel;

public class AlleRenSettingUpFragment extends AbsAlleRenSetupDisbandFragment implements SetupCallbacks {

    /**
     * Static but not final; getStartAction returns it.
     */
    private static String TAG = "AlleRenSettingUpFragment";
    private androidx.localbroadcastmanager.content.LocalBroadcastManager mNavigator;
    private AlleRenSetupDisbandViewModel mViewModel;
    private List<Runnable> mPendingRunnables = new ArrayList<>();
    private int mProgressStart;
    /**
     * Bound to the main looper, so timer ticks always run on the UI thread, whichever thread posts
     * them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts in the first state of the chain, which matches the first tick that onCreate posts.
     */
    private ProgressState mCurrentState = ProgressState.SETUP_INITIAL_0_90_PROGRESS_STATE;
    /**
     * Holds each state's length in seconds. The timer never reads the -1 entries, because those
     * states have no next state.
     */
    private static final Map<ProgressState, Integer> mStateDurations = new HashMap<>();
    /**
     * Maps each state to the state that follows it; a state missing from this map ends the chain.
     */
    private static final Map<ProgressState, ProgressState> mStateTransitions = new HashMap<>();
    private ObjectAnimator mProgressAnimator;
    private ActionBar mActionBar;
    /**
     * Length of the current animator in ms. resetProgress puts it back to 60000, and showState
     * subtracts any remaining time passed to it.
     */
    private long mStateDuration;
    /**
     * A value of -1 means no remaining time. onResume passes it to showState once and then clears
     * it.
     */
    private long mRemainingTimeout;
    private boolean running;

    static {
        // Lengths are in seconds; the timer multiplies them by 1000, so the first tick comes after
        // 60 * 1000 = 60000 ms.
        mStateDurations.put(ProgressState.SETUP_INITIAL_0_90_PROGRESS_STATE, 60);
        mStateDurations.put(ProgressState.SETUP_INITIAL_90_PROGRESS_STATE, 15);
        mStateDurations.put(ProgressState.SETUP_CONGESTED_STATE, 15);

        mStateDurations.put(ProgressState.SETUP_RETRY_STATE_0_90_STATE, 60);
        mStateDurations.put(ProgressState.SETUP_FAIL_REAR_RESET_STATE, 60);
        mStateDurations.put(ProgressState.SETUP_COMPLETE_STATE, -1);
        mStateDurations.put(ProgressState.SETUP_FAIL_ABORT_RETRY_STATE, -1);
        mStateDurations.put(ProgressState.SETUP_TROUBLESHOOT_STATE, -1);

        // Starting from the initial state, ticks fire at 60, 75, 90, 150 and 210 seconds in total,
        // and the chain stops at the troubleshoot state.
        mStateTransitions.put(ProgressState.SETUP_INITIAL_0_90_PROGRESS_STATE, ProgressState.SETUP_INITIAL_90_PROGRESS_STATE);
        mStateTransitions.put(ProgressState.SETUP_INITIAL_90_PROGRESS_STATE, ProgressState.SETUP_CONGESTED_STATE);
        mStateTransitions.put(ProgressState.SETUP_CONGESTED_STATE, ProgressState.SETUP_RETRY_STATE_0_90_STATE);
        mStateTransitions.put(ProgressState.SETUP_RETRY_STATE_0_90_STATE, ProgressState.SETUP_FAIL_REAR_RESET_STATE);
        mStateTransitions.put(ProgressState.SETUP_FAIL_REAR_RESET_STATE, ProgressState.SETUP_TROUBLESHOOT_STATE);
    }

    /**
     * The timer chain never reaches the last two states.
     */
    private enum ProgressState {SETUP_INITIAL_0_90_PROGRESS_STATE ,
        SETUP_INITIAL_90_PROGRESS_STATE,
        SETUP_CONGESTED_STATE,

        SETUP_RETRY_STATE_0_90_STATE,
        SETUP_FAIL_REAR_RESET_STATE,
        SETUP_TROUBLESHOOT_STATE,

        SETUP_COMPLETE_STATE,
        SETUP_FAIL_ABORT_RETRY_STATE
    }


    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.settingUpTitle);
    }

    @Override
    protected String getMessage() {
        return getString(StringResourceIds.settingUpMessage);
    }

    @Override
    protected String getStartAction() {
        return TAG;
    }

    @Override
    protected int getAnimationResId() {
        // Which icon is shown depends on the setup type held by the inherited setupViewModel.
        return SoundbarUtils.getSetupIconResId(setupViewModel.getSetupType());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mNavigator = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are reset so that a recreated fragment begins a fresh 60-second pass from
        // 0.
        mRemainingTimeout = -1;
        mProgressStart = 0;
        mStateDuration = 60 * 1000;
        mViewModel = ViewModelProviders.of(this).get(AlleRenSetupDisbandViewModel.class);
        // The fragment registers itself with the view model; the class implements SetupCallbacks.
        mViewModel.setView(this);
        mViewModel.setAlleRen(setupViewModel);
        int timeout = mStateDurations.get(ProgressState.SETUP_INITIAL_0_90_PROGRESS_STATE);
        // The first tick is posted before pairing starts and fires after 60 s unless onDestroy
        // removes it.
        mHandler.postDelayed(mStateTimer, timeout * 1000);
        mViewModel.startPairing();

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            mActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops later state changes, redraws and broadcasts after the
        // fragment is destroyed.
        stopTimer();
        // The animator is cancelled and cleared only while it is running.
        if (mProgressAnimator != null && mProgressAnimator.isRunning()) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
    }

    /**
     * Queued work runs once and the list is emptied so it is not repeated. Then mCurrentState is
     * redrawn, which covers transitions that happened while isAdded() was false.
     */
    @Override
    public void onResume() {
        super.onResume();
        for(Runnable runnable : mPendingRunnables) {
            runnable.run();
        }
        mPendingRunnables.clear();
        // If mCurrentState is the troubleshoot state, this redraw sends its navigation broadcast
        // again.
        showState(mCurrentState, mRemainingTimeout);
        mRemainingTimeout = -1;
    }



    protected void onSetupSucceeded() {
        // Reached from onErrorReported; it broadcasts the success action with setupViewModel
        // attached.
        Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_setup_success");
        // "alleRenSetup" is the same key AlleRenConnectingFragment reads setupViewModel
        // back from.
        intent.putExtra("alleRenSetup", setupViewModel);
        mNavigator.sendBroadcast(intent);
    }

    @Override
    public void onSetupComplete() {
        // The view model does the work of sending the setup info.
        mViewModel.sendSetupInfo();
    }

    /**
     * Only mCurrentState and the progress change here. A pending timer tick is not removed, so when it fires it
     * advances from SETUP_FAIL_REAR_RESET_STATE to SETUP_TROUBLESHOOT_STATE. When isAdded() is false,
     * the state is drawn later from onResume.
     */
    protected void onSetupFailed2() {
        // The effects are applied before mCurrentState changes, the same order the timer tick
        // uses.
        applyStateEffects(ProgressState.SETUP_FAIL_REAR_RESET_STATE);
        mCurrentState = ProgressState.SETUP_FAIL_REAR_RESET_STATE;
        if (isAdded()) {
            showState(mCurrentState, -1);
        }
        mViewModel.unpair(false);
    }

    @Override
    public void onSetupFailed() {
        onSetupFailed2();
    }

    @Override
    public void onErrorReported(SpeakerLayout layout) {
        // An error report leads to the success broadcast through onSetupSucceeded.
        onSetupSucceeded();
    }

    @Override
    public void onUpdate() {
        // The toast text is written directly in code; the flow then returns to the intro screen.
        Toast.makeText(getActivity(), "One or more devices have not selected", Toast.LENGTH_LONG).show();
        mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro"));
    }

    @Override
    public void onDeviceAdded() {

    }

    @Override
    public void onSetupCancelled() {

    }

    @Override
    public void onStepChanged() {
        // Takes the same route back to the intro screen as onUpdate, but the toast text comes from
        // a string resource.
        Toast.makeText(getActivity(), StringResourceIds.connectionFailedToast, Toast.LENGTH_LONG).show();
        mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro"));
    }

    @Override
    public void onDeviceRemoved() {
        Toast.makeText(getActivity(), getString(StringResourceIds.pairingFailedToast), Toast.LENGTH_LONG).show();
        Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_paring_failure_fragment");
        Bundle args = new Bundle();
        // Marks the sender as SettingUp under the alleRenParingFailed key.
        args.putString("alleRenParingFailed", "SettingUp");
        intent.putExtras(args);
        mNavigator.sendBroadcast(intent);
    }

    @Override
    public void onSpeakerFound() {
        // Sends the broadcast with no extras.
        Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_softap_failure_fragment");
        mNavigator.sendBroadcast(intent);
    }

    /**
     * Only the retry and rear reset states have side effects: the earlier animation is stopped and
     * progress is cleared, so the bar starts again from 0. This runs even when the state is not drawn.
     */
    private void applyStateEffects(ProgressState newState) {
        switch (newState) {
            case SETUP_RETRY_STATE_0_90_STATE:
                if (mProgressAnimator != null) {
                    // end() moves the bar to its final value of 900 and cancel() stops it where it
                    // is; in both cases resetProgress then sets it back to 0.
                    mProgressAnimator.end();
                }
                resetProgress();
                break;
            case SETUP_FAIL_REAR_RESET_STATE:
                if (mProgressAnimator != null) {
                    mProgressAnimator.cancel();
                }
                resetProgress();
                break;
        }
    }

    private void resetProgress() {
        // Clearing the animator makes the next animating showState build a new one from 0 lasting
        // the full 60000 ms.
        mProgressAnimator = null;
        progressBar.setProgress(0);
        mProgressStart = 0;
        mRemainingTimeout = -1;
        mStateDuration = 60 * 1000;
    }

    private void stopTimer() {
        running = false;
        // Drops any pending tick, so the chain does not move on after this call.
        mHandler.removeCallbacks(mStateTimer);
    }

    /**
     * Maps each state to a message, a subtitle, bar visibility and whether to animate; a value of
     * -1 for the message or subtitle leaves the current text as it is.
     */
    private void showState(ProgressState state, long timeRemaining) {
        boolean displayProgressBar = true;
        boolean animate = false;
        int mainText = -1;
        int actionBar = -1;

        switch (state) {
            case SETUP_CONGESTED_STATE: {
                mainText = StringResourceIds.congestedMessage;
                // The congested state hides the bar and starts no animation.
                displayProgressBar = false;
                break;
            }
            case SETUP_RETRY_STATE_0_90_STATE: {
                mainText = StringResourceIds.retryMessage;
                animate = true;
                break;
            }
            case SETUP_FAIL_REAR_RESET_STATE: {
                mainText = StringResourceIds.rearResetMessage;
                actionBar = StringResourceIds.rearResetSubtitle;
                animate = true;
                break;
            }
            case SETUP_TROUBLESHOOT_STATE: {
                // The troubleshoot state sends the try-again screen when every device is found,
                // and otherwise the troubleshooting screen carrying setupViewModel. It returns
                // early without drawing anything.
                if(mViewModel.areAllDevicesFound()) {
                    mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_try_again_fragment"));
                } else {
                    Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_fragment");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("alleRenSetup", setupViewModel);
                    intent.putExtras(bundle);
                    mNavigator.sendBroadcast(intent);
                }
                return;
            }
            // The bar stays visible but no new animation starts, so an animator already heading
            // for 900 keeps running.
            case SETUP_INITIAL_90_PROGRESS_STATE:
                break;
            case SETUP_INITIAL_0_90_PROGRESS_STATE:
                animate = true;
                break;
            default:
                // The complete and abort-retry states fall here: the bar is hidden and the text is
                // left as it is.
                displayProgressBar = false;
                break;
        }


        if (mainText != -1) {
            messageText.setText(mainText);
        }
        // The subtitle is tinted only when the state has one and a saved colour exists.
        if (actionBar != -1 && getSavedResultSet() != -1) {
            SpannableString colorSubTitle = new SpannableString(getString(actionBar));
            colorSubTitle.setSpan(new ForegroundColorSpan(getResources().getColor(getSavedResultSet())), 0, colorSubTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mActionBar.setTitle(colorSubTitle);
        }
        progressBar.setVisibility(displayProgressBar == true ? View.VISIBLE : View.GONE);
        if (animate) {
            if (mProgressAnimator == null) {
                // Aims for 900 over mStateDuration. With 60000 ms that is 15 units per second, so
                // in a 60-second state the bar reaches 900 as the next tick fires.
                mProgressAnimator = ObjectAnimator.ofInt(progressBar, "progress", mProgressStart, 900);
                if (timeRemaining != -1) {
                    // For example, 60000 - 20000 gives a 40000 ms animator; when the value is -1
                    // the full duration is kept.
                    mStateDuration -= timeRemaining;
                }
                mProgressAnimator.setDuration(mStateDuration);
                mProgressAnimator.setInterpolator(new LinearInterpolator());
            }
            // A started animator is not restarted, so redrawing the same state does not reset the
            // bar.
            if (!mProgressAnimator.isStarted()) {
                mProgressAnimator.start();
            }
        }
    }

    /**
     * One tick per state. The effects and mCurrentState always advance, but the view is only drawn
     * when isAdded() is true and otherwise catches up in onResume. The next tick is posted with the new
     * state's own duration.
     */
    private Runnable mStateTimer = new Runnable() {
        @Override
        public void run() {
            ProgressState nextState = mStateTransitions.get(mCurrentState);
            applyStateEffects(nextState);
            if (isAdded()) {
                showState(nextState, -1);
            }
            mCurrentState = nextState;
            // The next tick is posted only if the new state has a state after it, so the chain
            // ends at the troubleshoot state.
            if (mStateTransitions.get(nextState) != null) {
                int timeout = mStateDurations.get(nextState);
                //start next timeout;
                mHandler.postDelayed(this, timeout * 1000);
            }
        }
    };
}
