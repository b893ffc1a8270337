/*
 * Shows a connecting screen whose progress bar fills in a straight line over ten seconds, then
 * decides where to go once those same ten seconds have passed. onAttach gets the local broadcast
 * manager used for navigation, onCreate binds the view model and the host's action bar, and
 * createContentView2 starts the bar and posts the timeout. When the timeout fires, the view
 * model's areAllDevicesFound result chooses between broadcasting the try-again action and pressing
 * back on the host activity.
 */
package app.alleren.setup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.solrovia.garrabex.StringResourceIds;
import app.setup3.SetupState;
import app.alleren.setup2.AlleRenSetupDisbandViewModel;

public class AlleRenConnectingFragment extends AbsAlleRenSetupDisbandFragment {

    /**
     * Returned by getStartAction and used exactly as written.
     */
    private static final String TAG = "p0";
    /**
     * Sends navigation action intents within the app; it is assigned in onAttach, before the view
     * is built and the timeout is posted.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager mNavigator;
    private AlleRenSetupDisbandViewModel mViewModel;
    private ActionBar mActionBar;
    /**
     * Built once and then reused, so a second call to startProgressAnimation cannot restart a bar
     * that is already moving.
     */
    private ObjectAnimator mProgressAnimator;
    /**
     * This field is never assigned in this class, so the animation always starts from 0.
     */
    private int mProgressStart;

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.settingUpTitle);
    }

    @Override
    protected String getMessage() {
        return getString(StringResourceIds.connectingMessage);
    }

    @Override
    protected String getStartAction() {
        return TAG;
    }

    @Override
    protected int getAnimationResId() {
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mNavigator = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    /**
     * setupViewModel is replaced from the arguments only when getArguments() is not null. Otherwise the
     * inherited value stays and the view model is not given one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(AlleRenSetupDisbandViewModel.class);
        if (getArguments() != null)
        {
            setupViewModel = (SetupState) getArguments().getSerializable("alleRenSetup");
            mViewModel.setAlleRen(setupViewModel);
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            mActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }

    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView2(context, container, savedInstanceState);
        // This runs on every view creation, so each recreated view posts its own ten-second check.
        showConnectingAndScheduleTimeout();
        return view;
    }

    private void showConnectingAndScheduleTimeout() {
        progressBar.setVisibility(View.VISIBLE);
        startProgressAnimation();
        // A value of -1 means no saved colour; any other value is used as a colour resource to
        // tint the action bar subtitle.
        if (getSavedResultSet() != -1) {
            SpannableString colorSubTitle = new SpannableString(getString(StringResourceIds.connectingSubtitle));
            // The span runs from 0 to the string's length, so the whole subtitle is tinted.
            colorSubTitle.setSpan(new ForegroundColorSpan(getResources().getColor(getSavedResultSet())), 0, colorSubTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mActionBar.setTitle(colorSubTitle);
        }
        // The 10000 ms delay equals the animator's duration, so the check runs just as the bar
        // reaches 1000.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If every device is found, the flow goes to the try-again screen; otherwise it
                // steps back, but only while an activity is still attached.
                if(mViewModel.areAllDevicesFound()) {
                    mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_try_again_fragment"));
                } else if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        }, 10000);
    }

    private void startProgressAnimation() {
        if (mProgressAnimator == null) {
            progressBar.setProgress(0);
            // The bar goes from mProgressStart (0) to 1000 over 10000 ms with linear timing, which
            // is 100 units per second; after 4 s, for example, the bar reads 400.
            mProgressAnimator = ObjectAnimator.ofInt(progressBar, "progress", mProgressStart, 1000);
            mProgressAnimator.setDuration(10000);
            mProgressAnimator.setInterpolator(new LinearInterpolator());
        }
        if (!mProgressAnimator.isStarted()) {
            mProgressAnimator.start();
        }
    }
}
