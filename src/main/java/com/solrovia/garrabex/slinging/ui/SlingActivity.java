/*
 * Hosts the sling flow on a blurred background and steers it with local broadcasts. onCreate
 * inflates the layout, hides the toolbar, configures the blur, shows the transfer-playback
 * fragment on a fresh launch carrying sling data and a zone, and registers a receiver for the exit
 * action. Exit broadcasts that arrive while the activity is not resumed are held in
 * pendingIntents, kept across recreation through saved state, and re-sent in onResume. Exiting
 * fades the blur, starts MainActivity with a result extra and finishes after the transition.
 * onResumeFragments asks for the transfer dialog once login is reported done.
 */
package com.solrovia.garrabex.slinging.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import blur.BoxBlur;
import app.sling2.SlingData;
import app.ui.DismissibleToggle;
import app.sling.dialog.TransferPlaybackFragment;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.Iterator;

public class SlingActivity extends AppCompatActivity  {

    private LocalBroadcastManager localBroadcastManager;
    private FragmentManager fragmentManager;
    /**
     * True only between onResume and onPause; the exit receiver uses it to choose between acting
     * now and queueing.
     */
    private boolean resumed;
    /**
     * Intents received while paused; stored in the saved state as a parcelable list, which Intent
     * supports.
     */
    private ArrayList pendingIntents = new ArrayList();
    private BroadcastReceiver exitReceiver;
    /**
     * Assigned in showBlurBackground; fadeOutBlur checks for null in case it is called before
     * that.
     */
    private BlurView blurView;

    /**
     * Exits the sling flow and returns to the main activity.
     */
    private void exitSling() {
        fadeOutBlur();
        // MainActivity is started with the result value before this activity finishes, so the
        // fade-out transition has a target.
        returnToMain(-666);
        finishAfterTransition();
    }

    /**
     * Hides the blur view.
     */
    private void hideBlurView() {
        blurView.setVisibility(View.GONE);
    }

    /** sets new fragment to displayed.
     * @param newFragment New fragment to replace current fragment.
     * @param tag Tag of new fragment.
     */

    private void replaceFragment(Fragment newFragment, String tag) {
        // If the current fragment allows it, hide the action bar's custom view.
        int size = fragmentManager.getBackStackEntryCount();
        if (size > 0) {
            String currentStackEntry = fragmentManager.getBackStackEntryAt(size - 1).getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentStackEntry);
            if (currentFragment instanceof DismissibleToggle) {
                DismissibleToggle toggledFragment = (DismissibleToggle) currentFragment;

                if (toggledFragment.canDismiss()) {
                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        //  clear the search view focus and dismiss
                        View customView = getSupportActionBar().getCustomView();
                        if (customView instanceof SearchView) {
                            customView.clearFocus();
                        }
                        ab.setDisplayShowCustomEnabled(false);
                    }
                }
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(fragmentTransaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        // The new fragment replaces the container's content with slide animations and is pushed
        // under its tag, which lets the lookup above find it later.
        fragmentTransaction.replace(ViewIds.fragment_container, newFragment, tag);

        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();
    }

    private void showTransferPlayback(SlingData slingData, ZoneId zone) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_sling_data", slingData);
        bundle.putSerializable("extra_zone", zone);

        // An existing fragment with this tag is reused and given the new sling data and zone;
        // otherwise a fresh one is created.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TransferPlaybackFragment");
        if (fragment == null) {
            fragment = new TransferPlaybackFragment();
        }
        fragment.setArguments(bundle);

        replaceFragment(fragment, "TransferPlaybackFragment");
    }

    /**
     * Returns control to the main activity.
     * @param result Result of whether the sling was successful or not.
     */
    private void returnToMain(int result) {
        Bundle extras = new Bundle();
        // The caller-supplied result travels under the ActivityResultValue key in the extras
        // passed to MainActivity.
        extras.putInt("com.solrovia.garrabex.ActivityResultValue", result);
        ActivityTransitions.startActivityWithExtras(this, MainActivity.class, ActivityTransitions.TransitionType.FADE_OUT, extras);
    }

    /**
     * Shows a blur mask over the content.
     */
    public void showBlurBackground() {
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        blurView = findViewById(ViewIds.blur_view);
        // Blurs the content view with radius 10 and no automatic updates, then fades the mask in
        // to full opacity over 350 ms.
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new BoxBlur(this))
                .setBlurRadius(10f)
                .setBlurAutoUpdate(false).setHasFixedTransformationMatrix(false);
        blurView.setVisibility(View.VISIBLE);
        blurView.animate().alpha(1f).setDuration(350);
    }

    /**
     * Animate the blur view to be invisible
     */
    public void fadeOutBlur(){
        if(blurView != null){
            final SlingActivity slingActivity = this;
            // Fades out over 350 ms and sets the view to GONE at the end, so the mask stops taking
            // part in layout as well as drawing.
            blurView.animate().alpha(0f)
                    .setDuration(350)
                    .withEndAction(() -> slingActivity.hideBlurView());
        }
    }

    /**
     * Hides the toolbar and sets it as the support action bar.
     */
    protected final void hideToolbar() {
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        if(toolbar != null){
            toolbar.setVisibility(View.INVISIBLE);
            setSupportActionBar(toolbar);
        } else {
            // onCreate calls this right after setContentView, so a layout without the toolbar id
            // fails immediately.
            throw new IllegalArgumentException("R.id.toolbar is not defined in this layout");
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Intent intent = getIntent();
        // Login success arrives either as this intent extra or through the singleton. Once
        // handled, the extra is reset on the intent so it alone cannot trigger another
        // transfer-dialog broadcast on a later resume.
        boolean loginOk = intent.getBooleanExtra("slingCapricaServiceLoginRequestOk", false);

        ApplicationSingleton singleton = ApplicationSingleton.getInstance();
        if (loginOk || singleton.isSlingLoginDone()) {
            // The MCU setup flag is cleared before the transfer dialog is requested.
            singleton.setMcuSetupFlag(false);
            Intent showTransferDialogIntent = new Intent("com.solrovia.garrabex.slinging.ui.show_transfer_dialog");
            localBroadcastManager.sendBroadcast(showTransferDialogIntent);
            intent.putExtra("slingCapricaServiceLoginRequestOk", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.activity_sling);
        hideToolbar();

        showBlurBackground();

        fragmentManager = getSupportFragmentManager();

        Bundle extras = getIntent().getExtras();
        SlingData slingData = (SlingData) extras.getSerializable("extra_sling_data");
        ZoneId zone = (ZoneId) extras.getSerializable("extra_zone");

        View decorView = getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        ((BlurView) findViewById(ViewIds.blur_view)).setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new BoxBlur(this))
                .setBlurRadius(20f)
                .setHasFixedTransformationMatrix(true);

        // Only on first creation; after recreation the fragment manager restores the back stack,
        // so adding the fragment again would duplicate it.
        if (savedInstanceState == null && slingData != null && zone != null) {
            showTransferPlayback(slingData, zone);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.slinging.ui.exit_sling_activity");

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused, the exit intent is only queued; onResume re-broadcasts it, and
                // this receiver then acts on it.
                if (!resumed) {
                    pendingIntents.add(intent);
                } else {
                    switch (intent.getAction()) {
                        case "com.solrovia.garrabex.slinging.ui.exit_sling_activity":
                            exitSling();
                            break;
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(exitReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here, so no exit broadcast reaches a destroyed activity.
        fadeOutBlur();
        localBroadcastManager.unregisterReceiver(exitReceiver);
    }

    @Override
    // Back presses are ignored in this activity
    public void onBackPressed() {}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent in onResumeFragments then reads the latest intent's login extra rather than the launch
        // intent's.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, so the restored queue is re-sent in the
        // following onResume.
        pendingIntents = (ArrayList) savedInstanceState.get("pending_intent_key");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // resumed is set first, so the re-sent intents are acted on by the receiver instead of
        // being queued again.
        Iterator<Intent> intentIterator = pendingIntents.iterator();
        while(intentIterator.hasNext()) {
            Intent pendingIntent = intentIterator.next();
            localBroadcastManager.sendBroadcast(pendingIntent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Saves still-pending intents so an exit request received while paused survives recreation
        // of the activity.
        savedInstanceState.putParcelableArrayList("pending_intent_key", pendingIntents);
    }
}
