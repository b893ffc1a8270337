package com.solrovia.garrabex.setup;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.TransitionAnimRes;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetOne;

import app.setup2.SkinSetupPromptFragment;

/**
 * Activity that shows the setup prompt in a SkinSetupPromptFragment.
 */
public class SetupPromptActivity extends GarraBexAppCompatActivityWithOptions {

    private FragmentManager fragmentManager;

    @Override
    protected boolean showsAsDialog() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back plays the close animations instead of the default exit.
        finishAfterTransition();
        overridePendingTransition(TransitionAnimRes.closeEnterAnim, TransitionAnimRes.closeExitAnim);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.setupPromptLayout);

        setupToolbar();
        fragmentManager = getSupportFragmentManager();

        setupActionBar();

        // Falls back to false when there is no intent or no extra. The key must match the one
        // SetupPowerOnActivity puts.
        boolean showDishSetup = false;
        if (getIntent() != null) {
            showDishSetup = getIntent().getBooleanExtra("com.solrovia.garrabex.speaker.ui.startup.show_dish_setup", false);
        }

        if (savedInstanceState == null) {
            showDishSetupPrompt(showDishSetup);
        }
    }

    /**
     * Configure the action bar.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Display the provided Fragment in our parent container using Fragment transitions.
     *
     * @param fragment Fragment to show.
     * @param newFragmentTag Tag for the new Fragment. This is only used for Fragment management.
     * It will not be visible to the user.
     */
    private void showFragment(final Fragment fragment, final String newFragmentTag) {
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragmentContainer, fragment, newFragmentTag);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Show the setup prompt fragment.
     *
     * @param showDishSetup True to show the dish setup in the prompt.
     */
    private void showDishSetupPrompt(final boolean showDishSetup) {

        final Fragment newFragment = new SkinSetupPromptFragment();
        final Bundle startBundle = new Bundle();
        // Stored as a boxed Boolean under the same key the intent used, so the fragment reads it
        // from its own arguments.
        startBundle.putSerializable("com.solrovia.garrabex.speaker.ui.startup.show_dish_setup", showDishSetup);
        newFragment.setArguments(startBundle);
        showFragment(newFragment, "SkinSetupPromptFragment");
    }
}
