package com.solrovia.garrabex.settings.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import settings.AboutFragment;
import settings.SettingsFragment;

/**
 * Settings: the settings screen opens on the settings list; its About row opens the About
 * screen, and back returns to the list, then leaves; a screen asked for while it is paused opens
 * when it resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static Fragment top(SettingsActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row whose payload is named so, as a user would. */
    private static void tap(ListView list, String payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            if (row instanceof ListItemConfig && payload.equals(String.valueOf(((ListItemConfig) row).getPayload()))) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + payload);
    }

    private ActivityController<SettingsActivity> controller;

    @After
    public void tearDown() {
        controller.pause().destroy();
        GarraBexController.getInstance().shutdown();
    }

    private ActivityController<SettingsActivity> start() {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        // started with extras, as ActivityTransitions.startActivityWithExtras starts every screen
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtras(new Bundle());
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return controller;
    }

    @Test
    public void aboutRowOpensAboutAndBackReturns() {
        SettingsActivity activity = start().get();

        Fragment settings = top(activity, "SettingsFragment");
        assertTrue(settings instanceof SettingsFragment);

        tap(ListScreens.findList(settings.getView()), "LIST_ITEM_ABOUT");
        assertTrue(top(activity, "AboutFragment") instanceof AboutFragment);

        activity.onBackPressed();
        assertNull(top(activity, "AboutFragment"));
        assertTrue(top(activity, "SettingsFragment").isVisible());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScreenAskedForWhilePausedOpensOnResume() {
        start().pause();
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("com.solrovia.garrabex.settings.about_fragment"));
        assertNull(top(controller.get(), "AboutFragment"));

        controller.resume();
        assertTrue(top(controller.get(), "AboutFragment") instanceof AboutFragment);
    }
}
