package com.solrovia.garrabex.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Partner hand-off: the partner screen for Tidal (partner 60001) opens the partner's
 * app, or its store page when it isn't installed, and closes; with the message hidden it does so
 * at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerActivityTest {

    private static final String STORE_PAGE = "market://details?id=com.aspiro.tidal";

    private ActivityController<PartnerActivity> controller;

    @After
    public void tearDown() {
        controller.pause().destroy();
        GarraBexController.getInstance().shutdown();
    }

    private Intent partnerIntent(Application app) {
        return new Intent(app, PartnerActivity.class).putExtra("com.solrovia.garrabex.partner.partner_id", 60001);
    }

    @Test
    public void openHandsOffToThePartnerApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The partner app starts this screen: the manifest lets other apps start it.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, PartnerActivity.class), 0).exported);
        controller = Robolectric.buildActivity(PartnerActivity.class, partnerIntent(app)).setup();
        PartnerActivity activity = controller.get();

        activity.findViewById(ViewIds.partnerOpenButton).performClick();

        assertEquals(STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenMessageSkipsThePartnerScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationSingleton.getInstance().putBooleanPref("com.solrovia.garrabex.partner.preference.hide_message_tidal", true);

        controller = Robolectric.buildActivity(PartnerActivity.class, partnerIntent(app)).setup();
        PartnerActivity activity = controller.get();

        assertEquals(STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
