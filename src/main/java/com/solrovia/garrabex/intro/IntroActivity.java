/*
 * Runs the introduction screen. onCreate builds the layout, hides three views, installs the
 * toolbar, adds IntroListFragment only on a fresh start, and then sets the title. The fragment
 * reports back through two callbacks: one opens a web page, and the other completes the intro.
 * Completing stores a finished flag in private preferences, starts MainActivity with an int extra
 * and no animation, and finishes this activity.
 */
package com.solrovia.garrabex.intro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity class to display the View for introducing the user into the application.  This activity is responsible for
 * displaying {@link IntroListFragment} and handling the callbacks from the Fragment.  Once the user has completed the
 * Intro "List" {@link MainActivity} will be launched.
 */
public class IntroActivity extends AppCompatActivity implements IntroListFragment.IntroListFragmentListener {

    // Logging variables
    private final String packageName = "com.solrovia.garrabex";
    private final String logTag = "IntroActivity - ";

    private String title;
    private int status = 0;
    private List items = new ArrayList();

    /**
     * Must run after setContentView, because the toolbar is looked up in the inflated layout. It
     * throws rather than continue without it, since onCreate later sets the title through the
     * support action bar this toolbar becomes.
     */
    protected final void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(ViewIds.L8);
        if (toolbar == null) {
            throw new IllegalArgumentException("toolbar is not declared in this layout");
        }
        setSupportActionBar(toolbar);
    }

    @Override
    public void onIntroFinished() {
        completeIntro();
    }

    @Override
    public void onWhatsNewClicked() {
        ApplicationSingleton.openUri(this, Uri.parse("https://audio-vendor.example/whats_new/index.html"));
    }

    /**
     * The fragment sits on the back stack, so the default back handling would pop it and leave an
     * empty container. Moving the whole task to the background keeps the intro in place until it
     * is completed.
     */
    @Override
    public void onBackPressed() {
        new StringBuilder().append(logTag).append("onBackPressed() [").append(this).append("]");
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append(logTag).append("onCreate() [").append(this).append("]");

        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.Y);

        findViewById(ViewIds.h5).setVisibility(View.GONE);
        findViewById(ViewIds.H7).setVisibility(View.GONE);
        findViewById(ViewIds.j0).setVisibility(View.GONE);
        setupToolbar();

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second copy on the stack.
        if (savedInstanceState == null) {
            final FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            final IntroListFragment oldFrag = new IntroListFragment();
            fragmentManager.replace(ViewIds.i3, oldFrag, "IntroListContentFragmentTag");
            fragmentManager.addToBackStack("IntroListContentFragmentTag");
            fragmentManager.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentManager.commit();
        }

        hideSystemUi();

        title = getString(StringResourceIds.fu);

        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onDestroy() {
        new StringBuilder().append(logTag).append("onDestroy() [").append(this).append("]");

        super.onDestroy();
    }

    private void completeIntro() {

        // Stores the flag asynchronously through apply before MainActivity is started.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("userIntroFinished", true);
        editor.apply();

        // 679 reaches MainActivity in the ActivityResultValue extra of the bundle.
        launchMainActivity(679);

        // Finishing removes the intro from the task, so back from MainActivity does not return
        // here.
        finish();
    }

    private void launchMainActivity(int resultValue) {
        final Bundle extras = new Bundle();
        extras.putInt("com.solrovia.garrabex.ActivityResultValue", resultValue);
        ActivityTransitions.startActivityWithExtras(this, MainActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION, extras);
    }

    private void hideSystemUi() {
        // Passing 0 clears every system UI visibility flag set on the decor view.
        getWindow().getDecorView().setSystemUiVisibility(0);
    }
}
